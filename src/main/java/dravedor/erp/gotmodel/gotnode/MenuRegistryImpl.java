/*
 * Keeps a registry of menu node definitions grouped by menu id and injects them into menu entities
 * fetched from GOTManager. register checks and applies a definition, then stores it, and event
 * listeners replay the stored definitions when the global model or an app solution initializes.
 * Applying a definition changes two views of the same menu: the entity's XML text and its parsed
 * node tree. Both are placed by the definition's parent, previous-sibling and replaceTo ids. Each
 * apply then refreshes the global compressed GOT cache, and definitions are dropped again when
 * their solution is unloaded.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.cache.CacheHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.SolutionUnLoadedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.ExecutorServiceUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.event.InitializeEventListener;
import dravedor.erp.gotmodel.event.InitializeGlobalEvent;
import dravedor.erp.gotmodel.event.InitializeSolutionEvent;
import dravedor.erp.gotmodel.gotnode.dynamic.GOTProperty;
import dravedor.erp.gotmodel.gotnode.dynamic.MenuRegistry;
import dravedor.erp.gotmodel.gotnode.dynamic.menu.MenuNodeDefinition;
import dravedor.erp.gotmodel.gotnode.dynamic.menu.MenuNodeType;
import dravedor.erp.gotmodel.gotnode.dynamic.menu.MenuSubDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MenuRegistryImpl implements MenuRegistry {

    private static final Logger logger = Logger.getLogger(MenuRegistryImpl.class);

    /**
     * Menu id maps to the definitions injected into that menu, in registration order. Lists are
     * mutated in place by register and the unload listener. Within a menu, a name should appear
     * once among the stored top-level definitions and their MenuSub descendants.
     */
    private Map<String, List<MenuNodeDefinition>> menuNodeDefinitions;

    private Dom4jMenuParser menuParser;

    public MenuRegistryImpl() {
        menuNodeDefinitions = new ConcurrentHashMap<>();
        menuParser = new Dom4jMenuParser();

        // 系统缺省菜单加载完成后更新菜单
        ApplicationEventHelper.addApplicationListener(new InitializeEventListener() {

            @Override
            protected void onInitializeGlobalEvent(InitializeGlobalEvent event) {
                // On global initialization every stored definition is applied again, in
                // registration order, to the menu whose id keys it. Menus with no stored
                // definitions are skipped.
                ObjectContainer.getInstance(GOTManager.class).getEntitys(EntityType.Menu).forEach(menuEntity -> {
                    if (menuNodeDefinitions.containsKey(menuEntity.getId())) {
                        menuNodeDefinitions.get(menuEntity.getId()).forEach(menuNodeDefinition -> {
                            applyMenuNode((GOT_Menu) menuEntity, menuNodeDefinition);
                        });
                    }
                });
            }

            @Override
            public void onInitializeSolutionEvent(InitializeSolutionEvent event) {
                ObjectContainer.getInstance(GOTManager.class).getEntitys(EntityType.Menu).forEach(menuEntity -> {
                    // On a solution's initialization only app-layer menus are considered. The
                    // solution name is the id text before the last dot, so "sales.MainMenu" is
                    // replayed only for solution "sales".
                    if ("app".equals(menuEntity.getCreatedLayer())) {
                        String entitySolutionName = menuEntity.getId().substring(0, menuEntity.getId().lastIndexOf("."));
                        if (event.getSolutionName().equals(entitySolutionName)) {
                            if (menuNodeDefinitions.containsKey(menuEntity.getId())) {
                                menuNodeDefinitions.get(menuEntity.getId()).forEach(menuNodeDefinition -> {
                                    applyMenuNode((GOT_Menu) menuEntity, menuNodeDefinition);
                                });
                            }
                        }
                    }
                });
            }
        });

        // 系统缺省菜单卸载完成后删除菜单定义
        ApplicationEventHelper.addApplicationListener(new ApplicationListener() {

            // Walks every registered menu id. Removing keys during the loop is allowed because
            // ConcurrentHashMap key-set iterators are weakly consistent and do not throw on
            // concurrent change.
            public void onSolutionUnLoaded(SolutionUnLoadedEvent event) {
                // app层传入时删除菜单项
                for (String menuId : menuNodeDefinitions.keySet()) {
                    GOT_Menu menuEntity = ObjectContainer.getInstance(GOTManager.class).getMenu(menuId);
                    if (menuEntity == null) {
                        // 菜单已不存在：菜单id属于被卸载应用的命名空间时删除菜单定义
                        if (menuId.lastIndexOf(".") != -1) {
                            String namespace = menuId.substring(0, menuId.lastIndexOf("."));
                            if (event.getSolutinName().equals(namespace)) {
                                menuNodeDefinitions.remove(menuId);
                            }
                        }
                    } else if ("app".equals(menuEntity.getCreatedLayer())) {
                        // An app-layer menu belongs entirely to its solution, so all of its
                        // definitions go when that solution unloads.
                        String solutionName = menuId.substring(0, menuId.lastIndexOf("."));
                        if (event.getSolutinName().equals(solutionName)) {
                            menuNodeDefinitions.remove(menuId);
                        }
                    } else {
                        // Menus from other layers keep their key. Only the definitions contributed
                        // by the unloaded solution are removed, and the list may end up empty.
                        ListIterator<MenuNodeDefinition> iterator = menuNodeDefinitions.get(menuId).listIterator();
                        while (iterator.hasNext()) {
                            MenuNodeDefinition menuNodeDefinition = iterator.next();
                            if (event.getSolutinName().equals(menuNodeDefinition.getSolutionName())) {
                                iterator.remove();
                            }
                        }
                    }
                }
            }

            @Override
            public void onApplicationEvent(ApplicationEvent event) {
                // Every event delivered to this listener is treated as a solution-unloaded event.
                onSolutionUnLoaded((SolutionUnLoadedEvent) event);
            }
        });
    }

    @Override
    public void register(MenuNodeDefinition menuNodeDefinition) {
        Objects.requireNonNull(menuNodeDefinition, "注入菜单项错误，菜单项定义不允许为空");
        logger.info(String.format("菜单%s注入%s类型菜单项【id=%s，name=%s，label=%s】", menuNodeDefinition.getMenuId(), menuNodeDefinition.getMenuNodeType(), menuNodeDefinition.getId(), menuNodeDefinition.getName(), menuNodeDefinition.getLabel()));
        GOT_Menu menuEntity = ObjectContainer.getInstance(GOTManager.class).getMenu(menuNodeDefinition.getMenuId());
        if (menuEntity == null) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("注入菜单项错误，菜单%s不存在", menuNodeDefinition.getMenuId()));
        }

        // 菜单项定义检查：1、name取值需保证同一菜单内的唯一性
        if (menuNodeDefinitions.containsKey(menuNodeDefinition.getMenuId())) {
            // Breadth-first walk over the stored definitions of this menu, including nested
            // MenuSub children. It works on a copy, so adding children does not alter the stored
            // list.
            Queue<MenuNodeDefinition> queue = new LinkedList<>(menuNodeDefinitions.get(menuNodeDefinition.getMenuId()));
            MenuNodeDefinition compareMenuNodeDefinition;
            while ((compareMenuNodeDefinition = queue.poll()) != null) {
                // 1、name
                if (compareMenuNodeDefinition.getMenuId().equals(menuNodeDefinition.getMenuId()) && compareMenuNodeDefinition.getName().equals(menuNodeDefinition.getName())) {
                    logger.warn(String.format("注册菜单项【%s】错误，Menu【%s】已注册相同名称的菜单项", menuNodeDefinition.getName(), menuNodeDefinition.getMenuId()));
                    return;
                }
                // MenuSub递归遍历
                if (compareMenuNodeDefinition.getMenuNodeType() == MenuNodeType.MenuSub) {
                    MenuSubDefinition menuSubDefinition = (MenuSubDefinition) compareMenuNodeDefinition;
                    queue.addAll(menuSubDefinition.getChildMenuNodeDefinitions());
                }
            }
        }

        // 保存菜单定义
        List<MenuNodeDefinition> menuNodeDefinitionList = menuNodeDefinitions.get(menuNodeDefinition.getMenuId());
        // The list is created and put into the map before applying. If applyMenuNode throws, the
        // key therefore stays with the list unchanged.
        if (menuNodeDefinitionList == null) {
            menuNodeDefinitionList = new ArrayList<>();
            menuNodeDefinitions.put(menuNodeDefinition.getMenuId(), menuNodeDefinitionList);
        }
        // 应用菜单项（校验不通过时抛出异常），再保存定义，以免无效定义在菜单重新初始化时再次应用
        applyMenuNode(menuEntity, menuNodeDefinition);
        menuNodeDefinitionList.add(menuNodeDefinition);
    }

    /**
     * Applies one definition (and its subtree) to a menu entity. It validates first, then rewrites
     * the entity XML, then inserts a parsed node into the in-memory tree, then hides replaced
     * nodes and refreshes the cache. Validation failures throw before the entity is touched.
     */
    private void applyMenuNode(GOT_Menu menuEntity, MenuNodeDefinition menuNodeDefinition) {
        // 部分菜单项的定义
        Element menuNodeElement = buildMenuNodeElement(menuNodeDefinition, null);

        // 同一菜单内id和name的唯一性校验
        List<Element> menuNodeElementList = menuNodeElement.selectNodes(".//MenuRefMenuItem | .//MenuSub");
        menuNodeElementList.add(0, menuNodeElement);
        for (Element menuNodeElement2 : menuNodeElementList) {
            String menuNodeId = menuNodeElement2.attributeValue("id");
            String menuNodeName = menuNodeElement2.attributeValue("name");

            // Each new id and name is checked against nodes already in the entity. A clash aborts
            // the whole apply, including its subtree.
            if (menuEntity.getMenuNode(menuNodeId) != null) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("注入菜单节点【%s %s】错误，存在相同@id的菜单节点", menuNodeElement2.attributeValue("type"), menuNodeId));
            }

            if (menuEntity.getMenuNodeByName(menuNodeName) != null) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("注入菜单项【%s %s】错误，存在相同@name的菜单项", menuNodeElement2.attributeValue("type"), menuNodeName));
            }
        }

        // 全部菜单项的重新定义（与xml解析保持序列化的顺序）
        try {
            // 现有定义
            Element entityElement = DocumentHelper.parseText(menuEntity.getEntityXml()).getRootElement();

            // 1、父子位置
            if (menuEntity.getMenuNode(menuNodeDefinition.getParentId()) != null) { // 指定父节点插入
                Element parentNodeElement = (Element) entityElement.selectSingleNode(String.format(".//*[@id='%s']", menuNodeDefinition.getParentId()));
                List<Element> siblinElements = parentNodeElement.elements();
                int index = siblinElements.size();
                if (menuEntity.getMenuNode(menuNodeDefinition.getPrevSiblingId()) != null) {// 指定兄节点插入(最后)
                    Element prevSiblingElement = (Element) parentNodeElement.selectSingleNode(String.format("./*[@id='%s']", menuNodeDefinition.getPrevSiblingId()));
                    index = siblinElements.indexOf(prevSiblingElement) + 1;
                } else if ("-1".equals(menuNodeDefinition.getPrevSiblingId())) { // 指定首位插入
                    // "-1" means first among the menu nodes. Properties is always the first child,
                    // so the index is its position plus one, here 1.
                    index = siblinElements.indexOf(parentNodeElement.element("Properties")) + 1;
                }
                siblinElements.add(index, menuNodeElement);
            } else if (menuEntity.getMenuNode(menuNodeDefinition.getPrevSiblingId()) != null) { //　指定兄节点插入
                Element prevSiblingElement = (Element) entityElement.selectSingleNode(String.format(".//*[@id='%s']", menuNodeDefinition.getPrevSiblingId()));
                List<Element> siblinElements = prevSiblingElement.getParent().elements();
                int index = siblinElements.indexOf(prevSiblingElement) + 1;
                siblinElements.add(index, menuNodeElement);
            } else if ("-1".equals(menuNodeDefinition.getPrevSiblingId())) { // 未指定父节点时，指定首位插入
                entityElement.elements().add(entityElement.elements().indexOf(entityElement.element("Properties")) + 1, menuNodeElement);
            } else { // 未指定父节点/兄节点时，追加到根节点末尾
                entityElement.elements().add(menuNodeElement);
            }

            // 2、菜单项隐藏 replaceTo，递归遍历MenuSub
            Queue<MenuNodeDefinition> queue = new LinkedList<>(Arrays.asList(menuNodeDefinition));
            MenuNodeDefinition compareMenuNodeDefinition;
            while ((compareMenuNodeDefinition = queue.poll()) != null) {
                // 1、replaceTo
                if (StringUtils.isNotBlank(compareMenuNodeDefinition.getReplaceTo())) {
                    Element selectReplaceToElement = (Element) entityElement.selectSingleNode(String.format(".//%s[@id='%s']", compareMenuNodeDefinition.getMenuNodeType().name(), compareMenuNodeDefinition.getReplaceTo()));
                    if (selectReplaceToElement != null) {
                        Element propertyElement = (Element) selectReplaceToElement.selectSingleNode("./Properties/Property/Name[text()='Visible']/..");
                        if (propertyElement != null) {
                            propertyElement.element("Value").setText("false");
                        } else {
                            logger.warn(String.format("Menu【id=%s】实体%s【id=%s】类型节点缺少Visible属性，无法替换隐藏", compareMenuNodeDefinition.getMenuId(), compareMenuNodeDefinition.getMenuNodeType().name(), compareMenuNodeDefinition.getReplaceTo()));
                        }
                    } else {
                        logger.warn(String.format("Menu【id=%s】内部节点%s不存在，无需替换", compareMenuNodeDefinition.getMenuId(), compareMenuNodeDefinition.getReplaceTo()));
                    }
                }
                // MenuSub递归遍历
                if (compareMenuNodeDefinition.getMenuNodeType() == MenuNodeType.MenuSub) {
                    MenuSubDefinition menuSubDefinition = (MenuSubDefinition) compareMenuNodeDefinition;
                    queue.addAll(menuSubDefinition.getChildMenuNodeDefinitions());
                }
            }

            // 3、整体更新Entity
            menuEntity.xmlText = entityElement.asXML();
        } catch (DocumentException e) {
            throw new ERPException(ERPExceptionType.WARN, String.format("解析Menu XML错误：%s", menuEntity.getId()), e);
        }

        // 单个菜单项的重新定义
        GOT_Menu.MenuNode menuNode = null;
        // The detached-then-inserted element is parsed into a node object, and only the two
        // supported node types are handled.
        if (menuNodeDefinition.getMenuNodeType() == MenuNodeType.MenuRefMenuItem) {
            menuNode = menuParser.parseMenuRefMenuItem(menuEntity, menuNodeElement);
        } else if (menuNodeDefinition.getMenuNodeType() == MenuNodeType.MenuSub) {
            menuNode = menuParser.parseMenuSub(menuEntity, menuNodeElement);
        } else {
            throw new ERPException(ERPExceptionType.ERROR, "此功能暂不支持");
        }

        // 1、父子位置
        GOT_Menu.MenuNode parentMenuNode = menuEntity.getMenuNode(menuNodeDefinition.getParentId());
        if (parentMenuNode != null) {
            // A parent that is not a MenuSub cannot hold children in the tree, so the node falls
            // back to the root list. This differs from the XML placement above.
            if (parentMenuNode instanceof GOT_Menu.MenuSub) { // 指定父节点插入（多层级的菜单项目）
                GOT_Menu.MenuSub parentMenuSub = (GOT_Menu.MenuSub) parentMenuNode;
                // The previous sibling is searched only among this MenuSub's direct nodes. The
                // node lists hold no Properties entry, so "-1" maps to index 0 here rather than 1.
                GOT_Menu.MenuNode prevSiblingMenuNode = parentMenuSub.getMenuNode(menuNodeDefinition.getPrevSiblingId());
                if (prevSiblingMenuNode != null) { // 指定兄节点插入
                    parentMenuSub.nodes.add(parentMenuSub.nodes.indexOf(prevSiblingMenuNode) + 1, menuNode);
                } else if ("-1".equals(menuNodeDefinition.getPrevSiblingId())) { // 指定首位插入
                    parentMenuSub.nodes.add(0, menuNode);
                } else { // 无兄节点指定时，追加到最后
                    parentMenuSub.nodes.add(menuNode);
                }
            } else { // 父节点不是MenuSub时，插入到根节点
                if ("-1".equals(menuNodeDefinition.getPrevSiblingId())) {
                    menuEntity.nodes.add(0, menuNode);
                } else{
                    menuEntity.nodes.add(menuNode); // 追加到最后
                }
            }
        } else {
            GOT_Menu.MenuNode prevSiblingMenuNode = menuEntity.getMenuNode(menuNodeDefinition.getPrevSiblingId());
            if (prevSiblingMenuNode != null) { // 无父节点定义时，指定兄节点插入（兄节点所在的层级）
                List<GOT_Menu.MenuNode> siblingNodes = menuEntity.nodes;
                // Finds the list that holds the previous sibling by walking MenuSub node lists
                // breadth-first. For root [X, S[Y, Z]] with prevSibling Z, polling X changes
                // nothing, and polling S switches to S's list, which contains Z, so the node is
                // inserted at index 2.
                Queue<GOT_Menu.MenuNode> subQueue = new LinkedList<>(menuEntity.nodes);
                GOT_Menu.MenuNode subNode;
                while (!siblingNodes.contains(prevSiblingMenuNode) && (subNode = subQueue.poll()) != null) {
                    if (subNode instanceof GOT_Menu.MenuSub) {
                        siblingNodes = ((GOT_Menu.MenuSub) subNode).nodes;
                        subQueue.addAll(siblingNodes);
                    }
                }
                siblingNodes.add(siblingNodes.indexOf(prevSiblingMenuNode) + 1, menuNode);
            } else if ("-1".equals(menuNodeDefinition.getPrevSiblingId())) { // 无父节点定义时，指定首位插入
                menuEntity.nodes.add(0, menuNode);
            } else {
                menuEntity.nodes.add(menuNode); // 全部追加到所有根节点最后
            }
        }

        // 2、菜单项隐藏 replaceTo，递归遍历MenuSub
        Queue<MenuNodeDefinition> queue = new LinkedList<>(Arrays.asList(menuNodeDefinition));
        MenuNodeDefinition compareMenuNodeDefinition;
        while ((compareMenuNodeDefinition = queue.poll()) != null) {
            // 1、replaceTo
            if (StringUtils.isNotBlank(compareMenuNodeDefinition.getReplaceTo())) {
                // Unlike the XML pass, the target is found by id alone, whatever its node type.
                GOT_Menu.MenuNode replaceToMenuNode = menuEntity.getMenuNode(compareMenuNodeDefinition.getReplaceTo());
                if (replaceToMenuNode != null) {
                    replaceToMenuNode.setVisible(false);
                } else {
                    logger.warn(String.format("Menu【id=%s】内部节点%s不存在，无需替换", compareMenuNodeDefinition.getMenuId(), compareMenuNodeDefinition.getReplaceTo()));
                }
            }
            // MenuSub递归遍历
            if (compareMenuNodeDefinition.getMenuNodeType() == MenuNodeType.MenuSub) {
                MenuSubDefinition menuSubDefinition = (MenuSubDefinition) compareMenuNodeDefinition;
                queue.addAll(menuSubDefinition.getChildMenuNodeDefinitions());
            }
        }

        // 重建GOT压缩数据缓存
        CacheHelper.removeGlobalCache(GOTManager.class, "GOTBytes");
        CacheHelper.putGlobalCache(GOTManager.class, "GOTBytes", ExecutorServiceUtils.submit(new Callable<byte[]>() {
            public byte[] compressTranslatedGot() {
                long timeMillis = System.currentTimeMillis();
                String jsonGot = ObjectContainer.getInstance(GOTJSONTranslator.class).translator();
                byte[] bytes = ZipUtil.compress(jsonGot);
                logger.debug(String.format("GOT转换JSON完成耗时%sms", System.currentTimeMillis() - timeMillis));
                return bytes;
            }

            @Override
            public byte[] call() throws Exception {
                return compressTranslatedGot();
            }
        }));
    }

    /**
     * Builds a Dom4j element for a definition and, for MenuSub, nests its children recursively. A
     * null parent yields a detached element that applyMenuNode later inserts; otherwise the
     * element is appended to the given parent.
     */
    private Element buildMenuNodeElement(MenuNodeDefinition menuItemDefinition, Element parentItemElement) {
        String menuItemElementName = menuItemDefinition.getMenuNodeType().name();
        Element menuItemElement = parentItemElement == null ? DocumentHelper.createElement(menuItemElementName) : parentItemElement.addElement(menuItemElementName);
        menuItemElement.addAttribute("id", menuItemDefinition.getId());
        menuItemElement.addAttribute("name", menuItemDefinition.getName());
        // Injected nodes are marked with the plg layer, unlike the app layer that the listeners
        // test on whole menus.
        menuItemElement.addAttribute("createdLayer", "plg");
        menuItemElement.addAttribute("modifiedLayer", "plg");

        // Properties is always added first, so child menu nodes follow it. The "-1" first-position
        // rule depends on this order.
        Element propertiesElement = menuItemElement.addElement("Properties");
        List<GOTProperty> menuItemProperties = menuItemDefinition.getProperties();
        for (GOTProperty menuItemProperty : menuItemProperties) {
            Element propertyElement = propertiesElement.addElement("Property");
            propertyElement.addElement("Name").setText(menuItemProperty.getName());

            Element valueElement = propertyElement.addElement("Value");
            // A null property value leaves an empty Value element rather than omitting it, so
            // later lookups such as the Visible property still find a Value child.
            if (menuItemProperty.getValue() != null) {
                valueElement.setText(menuItemProperty.getValue());
            }

            // The reference attributes are written only when non-blank, so empty ids never appear
            // as empty attributes.
            if (StringUtils.isNotBlank(menuItemProperty.getInnerId())) {
                propertyElement.addAttribute("innerid", menuItemProperty.getInnerId());
            }

            if (StringUtils.isNotBlank(menuItemProperty.getRefEntitytId())) {
                propertyElement.addAttribute("refentityid", menuItemProperty.getRefEntitytId());
            }

            if (StringUtils.isNotBlank(menuItemProperty.getRefInnerId())) {
                propertyElement.addAttribute("refinnerid", menuItemProperty.getRefInnerId());
            }
        }

        // 递归遍历多层级子菜单
        if (menuItemDefinition.getMenuNodeType() == MenuNodeType.MenuSub) {
            MenuSubDefinition menuSubDefinition = (MenuSubDefinition) menuItemDefinition;
            List<? extends MenuNodeDefinition> childMenuItemDefinitions = menuSubDefinition.getChildMenuNodeDefinitions();
            for (MenuNodeDefinition childMenuItemDefinition : childMenuItemDefinitions) {
                // Each child is attached to this element inside the call, so the return value is
                // not needed here.
                buildMenuNodeElement(childMenuItemDefinition, menuItemElement);
            }
        }
        return menuItemElement;
    }
}
