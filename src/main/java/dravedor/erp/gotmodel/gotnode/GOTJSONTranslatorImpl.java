/*
 * Converts GOT entities (enums, data types, tables, forms, menu items and menus) from their stored
 * XML to fastjson objects by parsing each entity's XML with dom4j and passing the root element to
 * the matching GOTXML2Json converter. translator() gathers every entity from GOTManager into one
 * ordered JSON document, together with an assembled main menu. To build the main menu, sortMenus
 * orders the menus using a MainMenu.xml file picked by solution or current layer,
 * translatorMainMenu filters them by solution and nests them under one synthetic Menu element, and
 * each MenuRefMenuItem is then swapped for the referenced menu item's XML before conversion. XML
 * parse errors are rethrown as ERPException.
 */
package dravedor.erp.gotmodel.gotnode;

import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.GOTXML2Json;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class GOTJSONTranslatorImpl implements GOTJSONTranslator {
    /**
     * Written to only when menu sorting fails, and only at debug level, so a broken order file
     * does not stop main menu building.
     */
    private static Logger log = Logger.getLogger(GOTJSONTranslatorImpl.class);
    /**
     * Name of the menu order file looked up in each candidate resource directory chosen by
     * sortMenus.
     */
    private static final String mainMenuFileName = "MainMenu.xml";

    /**
     * 转换GOT为JSON
     */
    @Override
    public String translator() {
        // The true flag makes fastjson keep insertion order, so each section's "id" entry comes
        // first and entities follow the manager's iteration order; a later entity with the same
        // name replaces an earlier one under that key.
        JSONObject jsonDataDictionary = new JSONObject(true);
        GOTManager manager = ObjectContainer.getInstance(GOTManager.class);
        JSONObject jsonEnums = new JSONObject(true);
        jsonEnums.put("id", "Enums");
        Collection<GOT_Enum> enumList = manager.getEntitys(GOT_Enum.class);
        for (GOT_Enum entity : enumList) {
            jsonEnums.put(entity.getName(), enumToJson(entity));
        }
        jsonDataDictionary.put("Enums", jsonEnums);

        JSONObject jsonDataTypes = new JSONObject(true);
        jsonDataTypes.put("id", "DataTypes");
        Collection<GOT_DataType> dataTypes = manager.getEntitys(GOT_DataType.class);
        for (GOT_DataType dataType : dataTypes) {
            jsonDataTypes.put(dataType.getName(), dataTypeToJson(dataType));
        }
        jsonDataDictionary.put("DataTypes", jsonDataTypes);

        JSONObject jsonTables = new JSONObject(true);
        jsonTables.put("id", "Tables");
        Collection<GOT_Table> tables = manager.getEntitys(GOT_Table.class);
        for (GOT_Table table : tables) {
            jsonTables.put(table.getName(), tableToJson(table));
        }
        jsonDataDictionary.put("Tables", jsonTables);

        // Menu items and menus are placed at the top level of the result, not inside the data
        // dictionary.
        JSONObject jsonMenuItems = new JSONObject(true);
        jsonMenuItems.put("id", "MenuItems");
        Collection<GOT_MenuItem> menuItems = manager.getEntitys(GOT_MenuItem.class);
        for (GOT_MenuItem menuItem : menuItems) {
            jsonMenuItems.put(menuItem.getName(), menuItemToJson(menuItem));
        }

        JSONObject jsonMenus = new JSONObject(true);
        jsonMenus.put("id", "Menus");
        Collection<GOT_Menu> menus = manager.getEntitys(GOT_Menu.class);
        for (GOT_Menu menu : menus) {
            jsonMenus.put(menu.getName(), menuToJson(menu));
        }


        // A null solution name keeps menus from every solution and picks the order file from the
        // current layer.
        JSONObject jsonMainMenu = translatorMainMenu(null);

        JSONObject jsonGOT = new JSONObject(true);
        jsonGOT.put("DataDictionary", jsonDataDictionary);
        jsonGOT.put("MenuItems", jsonMenuItems);
        jsonGOT.put("Menus", jsonMenus);
        jsonGOT.put("MainMenu", jsonMainMenu);

        // Resulting shape:
        // {"DataDictionary":{"Enums","DataTypes","Tables"},"MenuItems","Menus","MainMenu"}.
        return jsonGOT.toJSONString();
    }

    /**
     * 转换Enum为JSON
     */
    @Override
    public String translator(GOT_Enum entity) {
        return enumToJson(entity).toJSONString();
    }

    /**
     * Each *ToJson helper parses the entity XML afresh and wraps the checked DocumentException in
     * an unchecked ERPException, so callers do not have to handle parse errors.
     */
    private JSONObject enumToJson(GOT_Enum entity) {
        try {
            String xml = entity.getEntityXml();
            Element element = DocumentHelper.parseText(xml).getRootElement();
            JSONObject jsonEntity = GOTXML2Json.EnumXml2Json(element, null);
            return jsonEntity;
        } catch (DocumentException e) {
            throw new ERPException(ERPExceptionType.ERROR, "Enum XML转换JSON错误", e);
        }
    }

    /**
     * 转换DataType为JSON
     */
    @Override
    public String translator(GOT_DataType entity) {
        return dataTypeToJson(entity).toJSONString();
    }

    private JSONObject dataTypeToJson(GOT_DataType entity) {
        try {
            String xml = entity.getEntityXml();
            Element element = DocumentHelper.parseText(xml).getRootElement();
            JSONObject jsonEntity;
            GOT_DataType dataType = entity;
            // The converter is chosen by data type kind: string types and component types have
            // their own converters, and every other kind uses the generic one.
            if (dataType.getDravedorDataType() == DravedorDataType.TypeString) {
                jsonEntity = GOTXML2Json.StringDataTypeXml2Json(element, null);
            } else if (dataType.getDravedorDataType() == DravedorDataType.TypeComponent) {
                jsonEntity = GOTXML2Json.ComponentDataTypeXml2Json(element, null);
            } else {
                jsonEntity = GOTXML2Json.DataTypeXml2Json(element, null);
            }
            return jsonEntity;
        } catch (DocumentException e) {
            throw new ERPException(ERPExceptionType.ERROR, "DataType XML转换JSON错误", e);
        }
    }

    /**
     * 转换Table为JSON
     */
    @Override
    public String translator(GOT_Table entity) {
        return tableToJson(entity).toJSONString();
    }

    private JSONObject tableToJson(GOT_Table entity) {
        try {
            String xml = entity.getEntityXml();
            Element element = DocumentHelper.parseText(xml).getRootElement();
            JSONObject jsonEntity = GOTXML2Json.TableXml2Json(element, null);
            return jsonEntity;
        } catch (DocumentException e) {
            throw new ERPException(ERPExceptionType.ERROR, "Table XML转换JSON错误", e);
        }
    }

    /**
     * 转换Form为JSON
     */
    @Override
    public String translator(GOT_Form entity) {
        return formToJson(entity).toJSONString();
    }

    private JSONObject formToJson(GOT_Form entity) {
        try {
            String xml = entity.getEntityXml();
            Element element = DocumentHelper.parseText(xml).getRootElement();
            JSONObject jsonEntity = GOTXML2Json.FormXml2Json(element, null);
            return jsonEntity;
        } catch (DocumentException e) {
            throw new ERPException(ERPExceptionType.ERROR, "MenuItem XML转换JSON错误", e);
        }
    }

    /**
     * 转换MenuItem为JSON
     */
    @Override
    public String translator(GOT_MenuItem entity) {
        return menuItemToJson(entity).toJSONString();
    }

    private JSONObject menuItemToJson(GOT_MenuItem entity) {
        try {
            String xml = entity.getEntityXml();
            Element element = DocumentHelper.parseText(xml).getRootElement();
            JSONObject jsonEntity = GOTXML2Json.MenuItemXml2Json(element, null);
            // After conversion the Label value is overwritten with entity.getLabel(), so the JSON
            // carries the entity's label rather than the XML text; the converted JSON must contain
            // a Properties object with a Label object.
            JSONObject propertiesJson = jsonEntity.getJSONObject("Properties");
            propertiesJson.getJSONObject("Label").put("V", entity.getLabel());
            return jsonEntity;
        } catch (DocumentException e) {
            throw new ERPException(ERPExceptionType.ERROR, "MenuItem XML转换JSON错误", e);
        }
    }

    /**
     * 转换Menu为JSON
     */
    @Override
    public String translator(GOT_Menu entity) {
        return menuToJson(entity).toJSONString();
    }

    private JSONObject menuToJson(GOT_Menu entity) {
        try {
            String xml = entity.getEntityXml();
            Element element = DocumentHelper.parseText(xml).getRootElement();
            JSONObject jsonEntity = GOTXML2Json.MenuXml2Json(element, null);
            return jsonEntity;
        } catch (DocumentException e) {
            throw new ERPException(ERPExceptionType.ERROR, "Menu XML转换JSON错误", e);
        }
    }

    @Override
    public String translatorSolutionMainMenu(String solutionName) {
        // Same main menu construction as in translator(), but limited to the given solution.
        return translatorMainMenu(solutionName).toJSONString();
    }

    /**
     * Builds a synthetic <Menu name="MainMenu"> element, appends the sorted and filtered menu
     * roots under it, replaces menu item references with full menu item XML and converts the
     * result; a blank solutionName disables filtering.
     */
    protected JSONObject translatorMainMenu(String solutionName) {
        // 主菜单
        Element mainMenu = DocumentHelper.createElement("Menu");
        mainMenu.addAttribute("name", "MainMenu");
        try {
            // The list returned by the manager is the one that sortMenus sorts and that the loop
            // below walks.
            List<GOT_Menu> menus = ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Menu.class);
            try {
                // A sort failure is only logged, so menus then keep the order the manager
                // returned.
                sortMenus(solutionName, menus);
            } catch (Exception e) {
                log.debug("菜单排序错误", e);
            }

            for (GOT_Menu menuEntity : menus) {
                if (StringUtils.isNotBlank(solutionName)) {
                    // 获取解决方案下的菜单
                    LayeredGOTEntityManager gotEntityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
                    // Menus created in a solution layer are matched by the prefix of their id; all
                    // other menus are matched against the framework's objects solution.
                    if (gotEntityManager.isSolutionEntityId(menuEntity.getId())) {
                        if ("app".equals(menuEntity.getCreatedLayer()) || "ext".equals(menuEntity.getCreatedLayer())) {
                            // 【解决方案层】产生的菜单，名字中包含了解决方案名称
                            String entitySolutionName = menuEntity.getId().substring(0, menuEntity.getId().lastIndexOf("."));
                            if (!solutionName.equals(entitySolutionName)) {
                                continue;
                            }
                        } else if ("plg".equals(menuEntity.getCreatedLayer())) {
                            // 【解决方案插件层】产生的菜单，id开头的中包含了解决方案插件名称
                            String solutionPluginName = menuEntity.getId().substring(0, menuEntity.getId().lastIndexOf("."));
                            // For plugin-layer menus the id prefix names a solution plugin, and
                            // the menu is kept only when that plugin belongs to the requested
                            // solution; the plugin must be registered.
                            SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
                            if (!solutionPluginDefinition.getSolutionName().equals(solutionName)) {
                                continue;
                            }
                        } else {
                            // 实体层不应该有解决方案实体id。
                            throw new ERPException(ERPExceptionType.ERROR, String.format("此情况暂不支持，菜单%s创建层错误", menuEntity.getId()));
                        }
                    } else {
                        // 非解决方案层产生的实体的解决方案名称
                        if (!solutionName.equals(FrameworkEnvironment.getObjectsSolutionName())) {
                            continue;
                        }

                    }
                }
                // The menu XML is parsed again here, so the Visible edit below changes only this
                // copy, not the entity's stored XML.
                Element menu = DocumentHelper.parseText(menuEntity.getEntityXml()).getRootElement();

                // 设置主菜单的可见属性
                Element visibleProperty = GOTHelper.getProperty(menu, "Visible");
                if (visibleProperty == null) {
                    visibleProperty = menu.element("Properties").addElement("Property");
                    visibleProperty.addElement("Name").addText("Visible");
                    visibleProperty.addElement("Value");

                }
                visibleProperty.element("Value").setText(Boolean.toString(menuEntity.isVisible()));

                mainMenu.add(menu);
            }
        } catch (DocumentException e) {
            throw new ERPException(ERPExceptionType.ERROR, "MainMenu节点构建异常", e);
        }

        // MenuRefMenuItem
        try {
            // Selects MenuRefMenuItem elements at any depth inside the appended menus, because the
            // path starts from the menus below mainMenu.
            String xpath = "*//MenuRefMenuItem";
            List<Element> items = mainMenu.selectNodes(xpath);
            for (Element item : items) {
                // Each reference must carry a MenuItem property; a reference without refentityid
                // gets no replacement, but the removal loop below still removes it.
                String menuitemId = getProperty(item, "MenuItem").attributeValue("refentityid");
                if (menuitemId == null) continue;
                GOT_MenuItem menuItemEntity = ObjectContainer.getInstance(GOTManager.class).getMenuItem(menuitemId);
                // A reference to an unknown menu item id aborts the whole main menu build with a
                // NullPointerException carrying this message.
                Objects.requireNonNull(menuItemEntity, String.format("MenuItem【id='%s'】实体不存在", menuitemId));
                Element menuitem = DocumentHelper.parseText(menuItemEntity.getEntityXml()).getRootElement();
                // idInMenu keeps the reference element's id on the inserted menu item, so the node
                // can be traced back to its place in the menu.
                menuitem.addAttribute("idInMenu", item.attributeValue("id"));
                {
                    // 替换可见属性
                    Element ep = menuitem.element("Properties").addElement("Property");
                    ep.addElement("Name").addText("Visible");
                    ep.addElement("Value").addText(getPropertyValue(item, "Visible"));
                }

                {
                    // 替换标签，如果不为空则替换
                    Element pRLabel = getProperty(item, "Label");
                    Element pLabel = getProperty(menuitem, "Label");
                    // Label rule: a non-empty label on the reference wins; otherwise an empty item
                    // label is filled from the entity label. Example: reference label "" and item
                    // label "Orders" leaves "Orders". Both Label properties must exist.
                    if (!pRLabel.elementText("Value").equals("")) {
                        pLabel.element("Value").setText(pRLabel.elementText("Value"));
                    } else if (pLabel.elementText("Value").equals("")) {
                        pLabel.element("Value").setText(menuItemEntity.getLabel());
                    }
                }

                Element parent = item.getParent();
                // dom4j's elements() list is backed by the parent, so inserting at the reference's
                // index places the menu item directly before it in the parent.
                List list = parent.elements();
                for (int i = 0; i < list.size(); i++) {
                    Element child = (Element) list.get(i);
                    if (child.equals(item)) {
                        list.add(i, menuitem);
                        break;
                    }
                }
            }
            // References are removed only after every insertion, so the index search above keeps
            // finding them; this also removes references that were skipped.
            for (Element item : items) {
                item.getParent().remove(item);
            }

        } catch (DocumentException e) {
            throw new ERPException(ERPExceptionType.ERROR, "MainMenu拟合MenuItem异常", e);
        }


        // Converts the assembled tree, which now holds full menu item nodes instead of references.
        return GOTXML2Json.MainMenuXml2Json(mainMenu, null);
    }

    /**
     * 排序菜单列表
     */
    protected void sortMenus(String solutionName, List<GOT_Menu> menus) {
        // Order file lookup: with a solution name, the extension directory if an extension exists,
        // else the solution directory if the solution exists, else the "ent" layer directory;
        // without one, the choice depends on the current layer's name.
        File mainMenuConfigXml = null;
        // 确定配置文件位置
        if (StringUtils.isNotBlank(solutionName)) {
            // 解决方案扩展
            SolutionExtensionDefinitionManager extensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
            if (extensionDefinitionManager.solutionExtensionExists(solutionName)) {
                SolutionExtensionDefinition extensionDefinition = extensionDefinitionManager.getSolutionExtension(solutionName);
                mainMenuConfigXml = new File(extensionDefinition.getExtensionResourceDir(), mainMenuFileName);

            } else {
                SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
                if (solutionDefinitionManager.solutionExists(solutionName)) {
                    SolutionDefinition solutionDefinition = solutionDefinitionManager.getSolution(solutionName);
                    mainMenuConfigXml = new File(solutionDefinition.getSolutionResourceDir(), mainMenuFileName);
                } else {
                    // 默认使用实体层的菜单顺序配置文件
                    LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
                    LayerDefination layerDefination = definationManager.getLayer("ent");
                    mainMenuConfigXml = new File(layerDefination.getLayerResourceDir(), mainMenuFileName);
                }
            }
        } else {
            LayerDefinationManager definationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
            // App layer: the single solution's directory is used only when exactly one solution is
            // defined; with none, several, or a missing file, the "ent" layer file is used.
            if ("app".equals(definationManager.getCurrentLayer().getLayerName())) {
                // 解决方案层编译，取解决方案层目录下的菜单顺序配置文件。普通解决方案只有一个，如果有多个，则无法确定是哪个
                List<SolutionDefinition> solutionDefinitions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
                if (solutionDefinitions.size() == 1) {
                    mainMenuConfigXml = new File(solutionDefinitions.get(0).getSolutionResourceDir(), mainMenuFileName);
                }
                if (mainMenuConfigXml == null || !mainMenuConfigXml.exists()) {
                    // 默认使用实体层的菜单顺序配置文件
                    LayerDefination layerDefination = definationManager.getLayer("ent");
                    mainMenuConfigXml = new File(layerDefination.getLayerResourceDir(), mainMenuFileName);

                }
            } else if ("plg".equals(definationManager.getCurrentLayer().getLayerName())) {
                // 解决方案插件层
                // 如果是插件层，则从解决方案或插件层目录查找菜单顺序配置文件。
                List<SolutionDefinition> solutionDefinitions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
                // Plugin layer: the plugin directory is tried only when there is exactly one
                // solution with exactly one plugin, then that solution's directory, then the "ent"
                // layer.
                if (solutionDefinitions.size() == 1) {
                    List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionDefinitions.get(0).getSolutionName());
                    if (solutionPlugins.size() == 1) {
                        mainMenuConfigXml = new File(solutionPlugins.get(0).getPluginResourceDir(), mainMenuFileName);
                    }
                    if (mainMenuConfigXml == null || !mainMenuConfigXml.exists()) {
                        mainMenuConfigXml = new File(solutionDefinitions.get(0).getSolutionResourceDir(), mainMenuFileName);
                    }
                }
                if (mainMenuConfigXml == null || !mainMenuConfigXml.exists()) {
                    // 默认使用实体层的菜单顺序配置文件
                    LayerDefination layerDefination = definationManager.getLayer("ent");
                    mainMenuConfigXml = new File(layerDefination.getLayerResourceDir(), mainMenuFileName);

                }
            } else if ("ext".equals(definationManager.getCurrentLayer().getLayerName())) {
                // 解决方案扩展层
                // 如果是扩展层，则从解决方案或扩展层目录查找菜单顺序配置文件。
                List<SolutionDefinition> solutionDefinitions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
                // Extension layer: the same fallback chain, trying the single solution's extension
                // (which may be absent), then the solution directory, then the "ent" layer.
                if (solutionDefinitions.size() == 1) {
                    SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionDefinitions.get(0).getSolutionName());
                    if (solutionExtension != null) {
                        mainMenuConfigXml = new File(solutionExtension.getExtensionResourceDir(), mainMenuFileName);
                    }
                    if (mainMenuConfigXml == null || !mainMenuConfigXml.exists()) {
                        mainMenuConfigXml = new File(solutionDefinitions.get(0).getSolutionResourceDir(), mainMenuFileName);
                    }
                }
                if (mainMenuConfigXml == null || !mainMenuConfigXml.exists()) {
                    // 默认使用实体层的菜单顺序配置文件
                    LayerDefination layerDefination = definationManager.getLayer("ent");
                    mainMenuConfigXml = new File(layerDefination.getLayerResourceDir(), mainMenuFileName);

                }
            } else {
                // 实体层、对象层使用层下配置文件
                LayerDefination layerDefination = definationManager.getCurrentLayer();
                mainMenuConfigXml = new File(layerDefination.getLayerResourceDir(), mainMenuFileName);
            }
        }

        // 读取MainMenu配置
        List<String> menuOrders = new ArrayList<>();
        // If no file exists, menuOrders stays empty and every menu is sorted by name alone.
        if (mainMenuConfigXml != null && mainMenuConfigXml.exists()) {
            Element mainMenuConfigurationElement = FileUtils.readFileToDocument(mainMenuConfigXml).getRootElement();
            // Each menuId property under a menu-configuration element contributes its trimmed text
            // as a menu id; its position in the file is its rank.
            List<Element> menuIdPropertys = mainMenuConfigurationElement.selectNodes("./menu-configuration/property[@name='menuId']");
            for (Element menuIdProperty : menuIdPropertys) {
                menuOrders.add(menuIdProperty.getTextTrim());
            }
        }

        // 排序
        // 1. 按照menu-configuration中的节点排列顺序排列；
        // 2. 未配置的按照名称顺序排列
        Collections.sort(menus, new Comparator() {
            public int compareMenus(GOT_Menu o1, GOT_Menu o2) {

                // indexOf uses the first occurrence, so an id listed twice in the file ranks by
                // its earlier position.
                int o1Index = menuOrders.indexOf(o1.getId());
                int o2Index = menuOrders.indexOf(o2.getId());

                // 防止了随机排序结果
                if (o1Index == -1 && o2Index == -1) {
                    if (o1.getName().equals(o2.getName())) {
                        return 0;
                    } else {
                        return o1.getName().compareTo(o2.getName());
                    }
                }

                if (o1Index == -1) {
                    return 1; // 在menuOrders中的元素，排在列表最前面
                }

                if (o2Index == -1) {
                    return -1; // 未在menuOrders中的元素，排在列表最后面
                }

                // Both indices are small non-negative list positions, so the subtraction cannot
                // overflow.
                return o1Index - o2Index;
            }

            @Override
            public int compare(Object o, Object o1) {
                return compareMenus((GOT_Menu) o, (GOT_Menu) o1);
            }
        });
    }

    /**
     * Returns null when the property is missing, and the element's Value text otherwise.
     */
    private static String getPropertyValue(Element element, String propertyName) {
        Element property = getProperty(element, propertyName);
        if (property == null) return null;
        return property.elementText("Value");
    }

    private static Element getProperty(Element element, String propertyName) {
        if (element == null || propertyName == null)
            return null;

        // Matches the first Property under Properties whose Name child text equals propertyName;
        // null when there is none.
        String xpath = String.format("Properties/Property[Name='%s']", propertyName);
        return (Element) element.selectSingleNode(xpath);
    }
}
