/*
 * Keeps dynamically injected form item definitions for each form and splices them into a form's
 * live model. Each definition becomes a FormItem XML tree, is checked against the form's existing
 * item ids and names, is inserted into the form's entity XML, and is then parsed into the form
 * design's item list. The constructor registers five listeners that share the formItemsByFormId
 * map. Form, solution and global initialization replay stored definitions onto freshly initialized
 * forms, while solution load and unload reinitialize or prune forms whose definitions belong to
 * that solution. registerFormItem attaches a definition once right away, then stores it for later
 * replays.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.SolutionLoadedEvent;
import dravedor.erp.framework.event.SolutionUnLoadedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.event.InitializeFormEvent;
import dravedor.erp.gotmodel.event.InitializeGlobalEvent;
import dravedor.erp.gotmodel.event.InitializeSolutionEvent;
import dravedor.erp.gotmodel.gotnode.dynamic.FormItemRegistry;
import dravedor.erp.gotmodel.gotnode.dynamic.GOTProperty;
import dravedor.erp.gotmodel.gotnode.dynamic.form.FormItemDefinition;
import dravedor.erp.gotmodel.services.GOTService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Each instance subscribes its own five listeners in the constructor, so every instance created
 * replays and prunes only its own map.
 */
public class FormItemRegistryImpl implements FormItemRegistry {
    private static Logger log = Logger.getLogger(FormItemRegistryImpl.class);
    /**
     * key为formId
     */
    private Map<String, List<FormItemDefinition>> formItemsByFormId = new HashMap<String, List<FormItemDefinition>>();

    /**
     * Turns each injected FormItem element back into a FormDesign.FormItem object once it sits in
     * the form XML.
     */
    private Dom4jFormParser formXmlParser = new Dom4jFormParser();

    public FormItemRegistryImpl() {
        ApplicationEventHelper.addApplicationListener(new ApplicationListener() {
            // Replays the stored definitions in registration order onto the form being
            // initialized. attachFormItem throws if the form already holds an item with a stored
            // id or name, so the replay relies on the form having been rebuilt without the
            // injected items.
            public void onInitializeForm(InitializeFormEvent event) {
                GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(event.getFormId());
                if (formItemsByFormId.containsKey(event.getFormId())) {
                    formItemsByFormId.get(event.getFormId()).forEach(formItemDefinition -> attachFormItem(formEntity, formItemDefinition));
                }
            }

            @Override
            public void onApplicationEvent(ApplicationEvent event) {
                // The unchecked cast assumes the helper delivers only InitializeFormEvent
                // instances to this listener; the same holds for the casts in the other four
                // listeners.
                onInitializeForm((InitializeFormEvent) event);
            }
        });
        ApplicationEventHelper.addApplicationListener(new ApplicationListener() {
            public void onInitializeSolution(InitializeSolutionEvent event) {
                ObjectContainer.getInstance(GOTManager.class).getEntitys(EntityType.Form).forEach(formEntity -> {
                    // Only forms created in the "app" layer are replayed here; forms from other
                    // layers are left to the per-form initialization event.
                    if ("app".equals(formEntity.getCreatedLayer())) {
                        // The solution name is the form id up to its last dot, so a form id of
                        // "sales.OrderForm" belongs to solution "sales".
                        String entitySolutionName = formEntity.getId().substring(0, formEntity.getId().lastIndexOf("."));
                        if (event.getSolutionName().equals(entitySolutionName)) {
                            if (formItemsByFormId.containsKey(formEntity.getId())) {
                                formItemsByFormId.get(formEntity.getId()).forEach(formItemDefinition -> attachFormItem((GOT_Form) formEntity, formItemDefinition));
                            }
                        }
                    }
                });
            }

            @Override
            public void onApplicationEvent(ApplicationEvent event) {
                onInitializeSolution((InitializeSolutionEvent) event);
            }
        });
        ApplicationEventHelper.addApplicationListener(new ApplicationListener() {
            public void onInitializeGlobal(InitializeGlobalEvent event) {
                // Unlike the solution handler, this replays onto every "app" layer form regardless
                // of which solution its id falls in.
                ObjectContainer.getInstance(GOTManager.class).getEntitys(EntityType.Form).forEach(formEntity -> {
                    if ("app".equals(formEntity.getCreatedLayer())) {
                        if (formItemsByFormId.containsKey(formEntity.getId())) {
                            formItemsByFormId.get(formEntity.getId()).forEach(formItemDefinition -> attachFormItem((GOT_Form) formEntity, formItemDefinition));
                        }
                    }
                });
            }

            @Override
            public void onApplicationEvent(ApplicationEvent event) {
                onInitializeGlobal((InitializeGlobalEvent) event);
            }
        });
        ApplicationEventHelper.addApplicationListener(new ApplicationListener() {
            public void onSolutionLoaded(SolutionLoadedEvent event) {
                // Walks every form that has stored definitions. A form id that no longer resolves
                // to a form is skipped and keeps its entry.
                for (Iterator<Map.Entry<String, List<FormItemDefinition>>> iterator = formItemsByFormId.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, List<FormItemDefinition>> entry = iterator.next();
                    String formId = entry.getKey();
                    GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
                    if (formEntity != null) {
                        boolean initForm = false;
                        for (ListIterator<FormItemDefinition> formItemDefinitionIterator = formItemsByFormId.get(formId).listIterator(); formItemDefinitionIterator
                                .hasNext(); ) {
                            FormItemDefinition formItemDefinition = formItemDefinitionIterator.next();
                            // The flag becomes true if at least one definition was registered by
                            // the loaded solution.
                            if (event.getSolutinName().equals(formItemDefinition.getSolutionName())) {
                                initForm = true;
                            }
                        }
                        if (initForm) {
                            // Reinitializes the form at most once, however many of its definitions
                            // matched.
                            ObjectContainer.getInstance(GOTService.class).reInitForm(formId);
                        }
                    }
                }
            }

            @Override
            public void onApplicationEvent(ApplicationEvent event) {
                onSolutionLoaded((SolutionLoadedEvent) event);
            }
        });
        ApplicationEventHelper.addApplicationListener(new ApplicationListener() {
            public void onSolutionUnLoaded(SolutionUnLoadedEvent event) {
                // An explicit iterator is used so whole entries can be dropped with
                // iterator.remove while the map is being walked.
                for (Iterator<Map.Entry<String, List<FormItemDefinition>>> iterator = formItemsByFormId.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, List<FormItemDefinition>> entry = iterator.next();
                    String formId = entry.getKey();
                    GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
                    if (formEntity == null) {
                        // Form no longer exists: drop the entry if it lies in the unloaded solution's namespace
                        if (formId.lastIndexOf(".") != -1) {
                            String namespace = formId.substring(0, formId.lastIndexOf("."));
                            if (event.getSolutinName().equals(namespace)) {
                                iterator.remove();
                            }
                        }
                    } else if ("app".equals(formEntity.getCreatedLayer())) {
                        // An "app" layer form inside the unloaded solution loses all of its stored
                        // definitions, whichever solution each definition names.
                        String solutionName = formId.substring(0, formId.lastIndexOf("."));
                        if (event.getSolutinName().equals(solutionName)) {
                            iterator.remove();
                        }
                    } else {
                        // For any other form, only the definitions registered by the unloaded
                        // solution are removed through the list iterator. The entry stays in the
                        // map even when its list ends up empty.
                        boolean initForm = false;
                        for (ListIterator<FormItemDefinition> formItemDefinitionIterator = formItemsByFormId.get(formId).listIterator(); formItemDefinitionIterator
                                .hasNext(); ) {
                            FormItemDefinition formItemDefinition = formItemDefinitionIterator.next();
                            if (event.getSolutinName().equals(formItemDefinition.getSolutionName())) {
                                formItemDefinitionIterator.remove();
                                initForm = true;
                            }
                        }
                        if (initForm) {
                            // Reinitializes once after pruning, so the form is rebuilt from the
                            // definitions that remain.
                            ObjectContainer.getInstance(GOTService.class).reInitForm(formId);
                        }
                    }
                }
            }

            @Override
            public void onApplicationEvent(ApplicationEvent event) {
                onSolutionUnLoaded((SolutionUnLoadedEvent) event);
            }
        });
    }

    @Override
    public void registerFormItem(FormItemDefinition formItemDefinition) {
        // A null definition is rejected before any lookup or map change.
        Objects.requireNonNull(formItemDefinition, "注入FormItem失败，FormItemDefinition参数不允许为空");
        // The target form must already be loaded; definitions for unknown forms are refused with
        // an exception rather than kept for later.
        GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formItemDefinition.getFormId());
        if (formEntity == null) {
            throw new ERPException(ERPExceptionType.ERROR,
                    String.format("注入FormItem错误，Form【id=%s】不存在", formItemDefinition.getFormId()));
        }
        // Breadth-first search over the stored definitions and all their descendants, run on a
        // copy so the stored list is not touched. For example, if definition A with child B is
        // stored and a new definition named B arrives for the same form, the search meets B and
        // returns after a warning. A match needs both the form id and the name to be equal.
        if (formItemsByFormId.containsKey(formItemDefinition.getFormId())) {
            LinkedList<FormItemDefinition> queue = new LinkedList<FormItemDefinition>(
                    formItemsByFormId.get(formItemDefinition.getFormId()));
            while (true) {
                FormItemDefinition definition = queue.poll();
                if (definition == null) {
                    break;
                }
                if (definition.getFormId().equals(formItemDefinition.getFormId())
                        && definition.getName().equals(formItemDefinition.getName())) {
                    log.warn(String.format("注册【%s】类型FormItem失败，Form【%s】已注册相同名称的FormItem【%s】",
                            formItemDefinition.getFormItemType().name(), formItemDefinition.getFormId(),
                            formItemDefinition.getName()));
                    return;
                }
                queue.addAll(definition.getChildFormItemDefinitions());
            }
        }
        // The list is put in the map before attaching, so a failed attach leaves an empty list for
        // this form. getFormItems reports that the same as having no entry.
        List<FormItemDefinition> formItemDefinitionList = formItemsByFormId.get(formItemDefinition.getFormId());
        if (formItemDefinitionList == null) {
            formItemDefinitionList = new ArrayList<FormItemDefinition>();
            formItemsByFormId.put(formItemDefinition.getFormId(), formItemDefinitionList);
        }
        // 先注入（校验不通过时抛出异常），再保存定义，以免无效定义在Form重新初始化时再次注入
        attachFormItem(formEntity, formItemDefinition);
        formItemDefinitionList.add(formItemDefinition);
    }

    /**
     * Validates the whole new item tree, then inserts it into the form XML, then adds the parsed
     * items to the design. Any exception in the validation loop is thrown before the XML or the
     * design is changed.
     */
    private void attachFormItem(GOT_Form formEntity, FormItemDefinition formItemDefinition) {
        // A null parent makes the root a detached element, so it can be placed into the form XML
        // afterwards.
        Element formItemElement = buildFormItemElement(formItemDefinition, null);
        // 检查是否有相同ID或相同名称的FormItem
        List<Element> formItemElements = new ArrayList<Element>();
        formItemElements.addAll((List) formItemElement.selectNodes(".//FormItem"));
        // The root goes first, followed by its descendants in document order. The final loop
        // therefore parses and adds parents before their children.
        formItemElements.add(0, formItemElement);
        for (Element element : formItemElements) {
            String formItemId = element.attributeValue("id");
            String formItemName = element.attributeValue("name");
            // Every element of the new tree, root and descendants alike, is checked by id and by
            // name against the items the form design already holds.
            if (formEntity.getFormDesign().getFormItem(formItemId) != null) {
                throw new ERPException(ERPExceptionType.ERROR,
                        String.format("注入FormItem【%s %s】错误，存在相同@id的FormItem", element.attributeValue("type"), formItemId));
            }
            if (formEntity.getFormDesign().getFormItemByName(formItemName) != null) {
                throw new ERPException(ERPExceptionType.ERROR,
                        String.format("注入FormItem【%s %s】错误，存在相同@name的FormItem", element.attributeValue("type"), formItemName));
            }
        }
        // 把新注入的FormItem插入到Form XML正确位置上
        try {
            // Reparses the form's full entity XML on each attach; the changes made to this copy
            // are serialized back below.
            Element entityElement = DocumentHelper.parseText(formEntity.getEntityXml()).getRootElement();
            // If the parent id names an existing item, the new tree goes under it. It is placed
            // after the previous sibling when that id also exists, otherwise it is appended as the
            // last child.
            if (formEntity.getFormDesign().getFormItem(formItemDefinition.getParentId()) != null) {
                Element parentFormItemElement = (Element) entityElement.selectSingleNode(
                        String.format("./FormDesign//FormItem[@id='%s']", formItemDefinition.getParentId()));
                List<Element> siblinFormItemElements = parentFormItemElement.elements();
                int index = siblinFormItemElements.size();
                if (formEntity.getFormDesign().getFormItem(formItemDefinition.getPrevSiblingId()) != null) {
                    Element prevSiblinFormItemgElement = (Element) parentFormItemElement
                            .selectSingleNode(String.format("./FormItem[@id='%s']", formItemDefinition.getPrevSiblingId()));
                    // If the sibling id exists elsewhere in the design but not directly under this
                    // parent, selectSingleNode yields null. indexOf then returns -1, the index
                    // becomes 0, and the item is inserted first.
                    index = siblinFormItemElements.indexOf(prevSiblinFormItemgElement) + 1;
                }
                siblinFormItemElements.add(index, formItemElement);
            } else if (formEntity.getFormDesign().getFormItem(formItemDefinition.getPrevSiblingId()) != null) {
                Element prevSiblinFormItemElement = (Element) entityElement
                        .selectSingleNode(String.format("./FormDesign//FormItem[@id='%s']", formItemDefinition.getPrevSiblingId()));
                List<Element> siblinFormItemgElements = prevSiblinFormItemElement.getParent().elements();
                int index = siblinFormItemgElements.indexOf(prevSiblinFormItemElement) + 1;
                siblinFormItemgElements.add(index, formItemElement);
            } else {
                // With neither id known, the item is appended at the end of the FormDesign
                // element.
                Element formDesignRlement = entityElement.element("FormDesign");
                formDesignRlement.elements().add(formItemElement);
            }
            // Stores the serialized XML on the entity's xmlText field; the in-memory design is
            // updated separately in the loop below.
            formEntity.xmlText = entityElement.asXML();
        } catch (DocumentException e) {
            // A form whose XML cannot be parsed is reported as a WARN-level ERPException carrying
            // the form id.
            throw new ERPException(ERPExceptionType.WARN, String.format("解析Form XML错误：%s", formEntity.getId()), e);
        }
        // 把新注入的FormItem添加到FormDesign.formItems
        for (Element element : formItemElements) {
            // The parser is chosen per element, so each nested item is parsed with the parser that
            // fits its element.
            GOT_Form.FormDesign.FormItem formItem = formXmlParser.findItemParser(element).parseItem(element,
                    formEntity.getFormDesign());
            // By now the root sits inside the form XML, so its parent is the FormItem or
            // FormDesign element it was inserted under. Nested items take their own FormItem
            // parent's id.
            String parentFormItemId = element.getParent().attributeValue("id");
            formItem.parentFormItem_refId = parentFormItemId;
            formEntity.getFormDesign().formItems.add(formItem);
        }
    }

    /**
     * Builds the element tree depth first. Children are added in the order the definition lists
     * them, each under its parent's element.
     */
    private Element buildFormItemElement(FormItemDefinition formItemDefinition, Element parentElement) {
        Element formItemElement = parentElement == null ? DocumentHelper.createElement("FormItem")
                : parentElement.addElement("FormItem");
        formItemElement.addAttribute("id", formItemDefinition.getId());
        formItemElement.addAttribute("name", formItemDefinition.getName());
        // Marks injected items with the "plg" layer for both creation and modification, and with
        // dynamic="true".
        formItemElement.addAttribute("createdLayer", "plg");
        formItemElement.addAttribute("modifiedLayer", "plg");
        formItemElement.addAttribute("type", formItemDefinition.getFormItemType().name());
        formItemElement.addAttribute("dynamic", "true");
        Element propertiesElement = formItemElement.addElement("Properties");
        List<GOTProperty> formItemProperties = formItemDefinition.getProperties();
        for (GOTProperty formItemProperty : formItemProperties) {
            Element propertyElement = propertiesElement.addElement("Property");
            propertyElement.addElement("Name").setText(formItemProperty.getName());
            // A Value element is always written; it is left empty when the property value is null.
            Element valueElement = propertyElement.addElement("Value");
            if (formItemProperty.getValue() != null) {
                valueElement.setText(formItemProperty.getValue());
            }
            // The three reference attributes are written only when their values are not blank, so
            // empty or whitespace-only ids leave no attribute.
            if (StringUtils.isNotBlank(formItemProperty.getInnerId())) {
                propertyElement.addAttribute("innerid", formItemProperty.getInnerId());
            }
            if (StringUtils.isNotBlank(formItemProperty.getRefEntitytId())) {
                propertyElement.addAttribute("refentityid", formItemProperty.getRefEntitytId());
            }
            if (StringUtils.isNotBlank(formItemProperty.getRefInnerId())) {
                propertyElement.addAttribute("refinnerid", formItemProperty.getRefInnerId());
            }
        }
        List<FormItemDefinition> childFormItemDefinitions = formItemDefinition.getChildFormItemDefinitions();
        for (FormItemDefinition childFormItemDefinition : childFormItemDefinitions) {
            buildFormItemElement(childFormItemDefinition, formItemElement);
        }
        return formItemElement;
    }

    @Override
    public List<FormItemDefinition> getFormItems(String formId) {
        if (formItemsByFormId.containsKey(formId)) {
            // Returns a read-only view of the stored list, so later registrations and prunes show
            // through it.
            return Collections.unmodifiableList(formItemsByFormId.get(formId));
        }
        // Unknown form ids get the shared immutable empty list.
        return Collections.EMPTY_LIST;
    }
}
