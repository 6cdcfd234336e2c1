/*
 * Serves the in-memory model held by GOTManager and the solution, plugin, extension and layer
 * definitions to callers. It returns the serialized model, and it rebuilds global, solution or
 * form state, publishing the matching initialize event after each rebuild so listeners see the new
 * state. It also lists solutions that have source-deployed parts and builds a front-end
 * configuration by walking the layer chain upward from the root. It resolves form names, forwards
 * lookup and report calls to helpers, and assembles a solution's load bundle from its main menu
 * plus merged after-loading commands. Collaborators are fetched from ObjectContainer on each call;
 * the only state held here is the static logger and lock.
 */
package dravedor.erp.gotmodel.services;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.cache.CacheHelper;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtension;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.extension.SolutionExtensionManager;
import dravedor.erp.framework.core.plugin.SolutionPlugin;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginManager;
import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionManager;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.Relation1N;
import dravedor.erp.gotmodel.event.InitializeFormEvent;
import dravedor.erp.gotmodel.event.InitializeGlobalEvent;
import dravedor.erp.gotmodel.event.InitializeSolutionEvent;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.formlookup.DravedorFormLookupHelper;
import dravedor.erp.gotmodel.form.load.FormWholeObject;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.gotnode.GOTJSONTranslator;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.report.DravedorReport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps no per-instance state, so every method reads current managers through ObjectContainer and
 * sees whatever a prior reinitialization produced.
 */
public class GOTServiceImpl implements GOTService {

    /**
     * Used only to record, at debug level, failures while reinitializing lookup forms referenced
     * by a form.
     */
    private static Logger log = Logger.getLogger(GOTServiceImpl.class);

    @Override
    public byte[] getGOT() {
        // Asks GOTManager for the bytes on every call; nothing is cached here, so a call after
        // reInitGOT reflects the rebuilt model.
        return ObjectContainer.getInstance(GOTManager.class).getGOTJSONByte();
    }

    /**
     * Static, so one monitor is shared by all instances; only reInitGOT synchronizes on it, while
     * solution and form reinitialization run without it.
     */
    private static Object lock = new Object();

    @Override
    public byte[] reInitGOT(boolean resetHibernate) {
        // The event is published inside the same lock as the rebuild, so a second global
        // reinitialization cannot begin until the first one's publish call has returned.
        synchronized (lock) {
            ObjectContainer.getInstance(GOTManager.class).reInitializeGlobal();
            ApplicationEventHelper.publishApplicationEvent(new InitializeGlobalEvent()); //触发全局初始化后执行的事件
        }
        // The result is always null; the rebuilt model is obtained through getGOT.
        return null;
    }

    @Override
    public List<String> getInitSolutions() {
        List<String> solutions = new ArrayList<>();
        SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
        SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
        SolutionExtensionDefinitionManager extensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);

        List<SolutionDefinition> solutionDefinitions = solutionDefinitionManager.getSolutions();
        for (SolutionDefinition solutionDefinition : solutionDefinitions) {
            String solutionName = solutionDefinition.getSolutionName();
            // Example: a packaged solution with one Source plugin skips this branch and is added
            // by the plugin check below.
            if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
                solutions.add(solutionDefinition.getSolutionName());
            } else {
                // The extra filter on solution name keeps only plugins whose definition names this
                // solution, whatever else the manager returns for that key.
                List<SolutionPluginDefinition> sourceSolutionPluginDefinition = solutionPluginDefinitionManager.getSolutionPlugins(solutionName)
                        .stream().filter(definition -> definition.getSolutionName().equals(solutionName))
                        .filter(definition -> definition.getDeploymentMode() == SolutionPluginDeploymentMode.Source)
                        .collect(Collectors.toList());
                // Once a Source plugin is found the extension is not examined, because the
                // solution is already listed.
                if (sourceSolutionPluginDefinition.size() > 0) {
                    solutions.add(solutionName);
                } else {
                    // Existence is checked first because the extension definition fetched next is
                    // used without a null check.
                    if (extensionDefinitionManager.solutionExtensionExists(solutionDefinition.getSolutionName())) {
                        SolutionExtensionDefinition extensionDefinition = extensionDefinitionManager.getSolutionExtension(solutionName);
                        if (extensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
                            solutions.add(solutionDefinition.getSolutionName());
                        }
                    }
                }
            }
        }

        return solutions;
    }

    @Override
    public void reInitSolution(String solutionName) {
        ObjectContainer.getInstance(GOTManager.class).reInitializeSolution(solutionName);
        ApplicationEventHelper.publishApplicationEvent(new InitializeSolutionEvent(solutionName)); //触发方案初始化后执行的事件
    }

    @Override
    public boolean reInitForm(String formId) {
        ObjectContainer.getInstance(GOTManager.class).reInitializeForm(formId);
        ApplicationEventHelper.publishApplicationEvent(new InitializeFormEvent(formId)); //触发画面初始化后执行的事件

        // 重新初始化画面引用的自定义下拉画面
        GOT_Form formEntity = (GOT_Form) ObjectContainer.getInstance(GOTManager.class).getEntity(formId);
        // The entity is read after reInitializeForm, so the scan uses the rebuilt design, not the
        // one from before the call.
        formEntity.getFormDesign().getFormItems().stream()
                .filter(formItem -> formItem instanceof GOT_Form.FormDesign.FormItem_EditorString)
                .filter(formItem -> StringUtils.isNotBlank(((GOT_Form.FormDesign.FormItem_EditorString) formItem).getFormLookupRefEntityId()))
                .map(formItem -> ((GOT_Form.FormDesign.FormItem_EditorString) formItem).getFormLookupRefEntityId())
                .forEach(formLookupRefEntityId -> {
                    // The try sits per reference so one broken lookup form does not stop the
                    // remaining ones from being rebuilt.
                    try {
                        ObjectContainer.getInstance(GOTManager.class).reInitializeForm(formLookupRefEntityId);
                        ApplicationEventHelper.publishApplicationEvent(new InitializeFormEvent(formLookupRefEntityId));
                    } catch (Exception e) {
                        log.debug(String.format("初始化自定义下拉画面错误：%s", formLookupRefEntityId), e);
                    }
                });

        return true;
    }

    @Override
    public List<Relation1N> getAllRelations() {
        List<Relation1N> relations = (List<Relation1N>) CacheHelper.getGlobalCache(GOTManager.class, Relation1N.class);
        if (relations == null)
            throw new ERPException(ERPExceptionType.ERROR, "获取Relation1N错误");
        return relations;
    }

    @Override
    public String getClientDevConfigure() {
        JSONArray clientDevConfigure = new JSONArray();
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        LayerDefination layerDefination = layerDefinationManager.getRootLayer();
        while (layerDefination != null) {
            JSONObject layerConfigure = new JSONObject();
            layerConfigure.put("name", layerDefination.getLayerName());

            // Source-deployed parts read front-end files from a path under the framework
            // directory, while packaged parts read the frontend folder of their own deployment
            // directory.
            if ("app".equals(layerDefination.getLayerName())) {
                List<SolutionDefinition> solutionDefinitions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
                for (SolutionDefinition solutionDefinition : solutionDefinitions) {
                    File frontendDir;
                    if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
                        frontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s", layerDefination.getLayerName(), solutionDefinition.getSolutionName()));
                    } else {
                        frontendDir = new File(solutionDefinition.getSolutionDir(), "frontend");
                    }
                    // The fastjson ordered constructor keeps keys in insertion order, so css
                    // entries follow the iteration order of the form entity map.
                    JSONObject solutionConfigure = new JSONObject(true);
                    JSONObject cssConfigure = new JSONObject(true);
                    Map<String, ?> formEntityFiles = solutionDefinition.getEntityFiles(EntityType.Form);
                    // Example: form entity SalesOrder is checked as frontendDir/SalesOrder.css; if
                    // that is an existing regular file, css.SalesOrder becomes true.
                    for (Iterator<String> iterator = formEntityFiles.keySet().iterator(); iterator.hasNext(); ) {
                        String entityName = iterator.next();
                        File entityCssFile = new File(frontendDir, String.format("%s.css", entityName));
                        if (entityCssFile.exists() && entityCssFile.isFile())
                            cssConfigure.put(entityName, true);
                    }
                    solutionConfigure.put("css", cssConfigure);
                    // The solution script is expected to be named after the solution itself, and
                    // js records whether that regular file exists.
                    File layerJsFile = new File(frontendDir, String.format("%s.js", solutionDefinition.getSolutionName()));
                    solutionConfigure.put("js", layerJsFile.exists() && layerJsFile.isFile());
                    layerConfigure.put(solutionDefinition.getSolutionName(), solutionConfigure);
                }
            } else if ("plg".equals(layerDefination.getLayerName())) {
                List<SolutionPluginDefinition> solutionPluginDefinitions = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins();
                for (SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions) {
                    File frontendDir;
                    if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
                        // Plugin source folders add the plugin name below the solution name,
                        // giving layers/plg/solution/plugin.
                        frontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s/%s", layerDefination.getLayerName(), solutionPluginDefinition.getSolutionName(), solutionPluginDefinition.getName()));
                    } else {
                        frontendDir = new File(solutionPluginDefinition.getSolutionPluginDir(), "frontend");
                    }
                    JSONObject solutionPluginConfigure = new JSONObject(true);
                    JSONObject cssConfigure = new JSONObject(true);
                    Map<String, ?> formEntityFiles = solutionPluginDefinition.getEntityFiles(EntityType.Form);
                    for (Iterator<String> iterator = formEntityFiles.keySet().iterator(); iterator.hasNext(); ) {
                        String entityName = iterator.next();
                        File entityCssFile = new File(frontendDir, String.format("%s.css", entityName));
                        if (entityCssFile.exists() && entityCssFile.isFile())
                            cssConfigure.put(entityName, true);
                    }
                    solutionPluginConfigure.put("css", cssConfigure);
                    // A plugin's script is named after the plugin, not its solution.
                    File layerJsFile = new File(frontendDir, String.format("%s.js", solutionPluginDefinition.getName()));
                    solutionPluginConfigure.put("js", layerJsFile.exists() && layerJsFile.isFile());
                    // getJSONObject yields null for an absent key, so the per-solution holder is
                    // created at that solution's first plugin. Example: plugins A and B of
                    // solution S end up as plg.S = {A: {...}, B: {...}}.
                    JSONObject solutionPlugins = layerConfigure.getJSONObject(solutionPluginDefinition.getSolutionName());
                    if (solutionPlugins == null) {
                        solutionPlugins = new JSONObject();
                        layerConfigure.put(solutionPluginDefinition.getSolutionName(), solutionPlugins);
                    }
                    solutionPlugins.put(solutionPluginDefinition.getName(), solutionPluginConfigure);
                }
            } else if ("ext".equals(layerDefination.getLayerName())) {
                List<SolutionExtensionDefinition> solutionExtensionDefinitions = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions();
                for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensionDefinitions) {
                    File frontendDir;
                    if (solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
                        // Extension source folders use the solution name only, mirroring the app
                        // layer path but under the ext layer folder.
                        frontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s/%s", layerDefination.getLayerName(), solutionExtensionDefinition.getSolutionName()));
                    } else {
                        frontendDir = new File(solutionExtensionDefinition.getSolutionExtensionDir(), "frontend");
                    }
                    JSONObject solutionConfigure = new JSONObject(true);
                    JSONObject cssConfigure = new JSONObject(true);
                    Map<String, ?> formEntityFiles = solutionExtensionDefinition.getEntityFiles(EntityType.Form);
                    for (Iterator<String> iterator = formEntityFiles.keySet().iterator(); iterator.hasNext(); ) {
                        String entityName = iterator.next();
                        File entityCssFile = new File(frontendDir, String.format("%s.css", entityName));
                        if (entityCssFile.exists() && entityCssFile.isFile())
                            cssConfigure.put(entityName, true);
                    }
                    solutionConfigure.put("css", cssConfigure);
                    // Extension scripts are named after the solution they extend.
                    File layerJsFile = new File(frontendDir, String.format("%s.js", solutionExtensionDefinition.getSolutionName()));
                    solutionConfigure.put("js", layerJsFile.exists() && layerJsFile.isFile());
                    layerConfigure.put(solutionExtensionDefinition.getSolutionName(), solutionConfigure);
                }
            } else {
                File frontendDir;
                // For other layers one front-end folder serves the whole layer, so css and js are
                // stored on the layer object itself.
                if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Source) {
                    frontendDir = new File(FrameworkEnvironment.getDravedorDir(), String.format("Project/Client/DravedorERP/layers/%s", layerDefination.getLayerName()));
                } else {
                    frontendDir = new File(layerDefination.getLayerDir(), "frontend");
                }
                JSONObject cssConfigure = new JSONObject(true);
                Map<String, ?> formEntityFiles = layerDefination.getEntityFiles(EntityType.Form);
                for (Iterator<String> iterator = formEntityFiles.keySet().iterator(); iterator.hasNext(); ) {
                    String entityName = iterator.next();
                    File entityCssFile = new File(frontendDir, String.format("%s.css", entityName));
                    if (entityCssFile.exists() && entityCssFile.isFile())
                        cssConfigure.put(entityName, true);
                }
                layerConfigure.put("css", cssConfigure);
                // The layer script is named after the layer.
                File layerJsFile = new File(frontendDir, String.format("%s.js", layerDefination.getLayerName()));
                layerConfigure.put("js", layerJsFile.exists() && layerJsFile.isFile());
            }
            clientDevConfigure.add(layerConfigure);

            // The walk ends at the sentinel upper-layer name or a null upper layer; if getLayer
            // returns null for a named upper layer, the while condition ends it instead.
            if ("Dravedor_ERP_No_More_Layer".equals(layerDefination.getUpperLayer()) || layerDefination.getUpperLayer() == null) {
                break;
            } else {
                layerDefination = layerDefinationManager.getLayer(layerDefination.getUpperLayer());
            }
        }
        // Serialized with fastjson as a JSON array string.
        return clientDevConfigure.toJSONString();
    }

    @Override
    public String getFormByName(String formName) {
        if (formName == null)
            throw new ERPException(ERPExceptionType.WARN, "画面的名称为空");
        GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Form.class, formName);
        return form.getEntityXml();
    }

    @Override
    public FormWholeObject loadFormWhole(String menuItemId, String formId, String userId, String md5Standard, String md5PrefetchCommandResult, String md5UserSet, Map<String, String> mapMd5Authority) {
        // With no menu item, formId is treated as a name and resolved to an id unless its last
        // dot-separated segment (or the whole value when there is no dot) starts with "4".
        // Example: "sales.4001" ends in "4001" and is kept as an id, while "SalesOrderForm" is
        // looked up by name. The && terms bind before ||, and the inner parentheses group the two
        // dot cases.
        if (null == menuItemId && null != formId && (formId.contains(".") && !formId.substring(formId.lastIndexOf(".") + 1).startsWith("4") || !formId.contains(".") && !formId.startsWith("4")))
            formId = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Form.class, formId).getId();
        FormLoadService formLoadService = ObjectContainer.getInstance(FormLoadService.class);
        // The load service may be absent, in which case no counters are bumped and loading still
        // proceeds.
        if (null != formLoadService) {
            formLoadService.addCountByFormId("Standard", formId);
            formLoadService.addCountByFormIdMenuItemIdUserId("UserSet", formId, menuItemId, userId);
            // One Authority count is added per user group key; the map's values are not read here.
            if (null != mapMd5Authority) {
                Iterator iterator = mapMd5Authority.keySet().iterator();
                while (iterator.hasNext()) {
                    String userGroupId = (String) iterator.next();
                    formLoadService.addCountByMenuItemIdUserGroupId("Authority", menuItemId, userGroupId);
                }
            }
        }
        // All arguments, including the possibly resolved formId, are passed through to the result
        // object.
        return new FormWholeObject(menuItemId, formId, userId, md5Standard, md5PrefetchCommandResult, md5UserSet, mapMd5Authority);
    }

    @Override
    public dravedor.erp.gotmodel.form.load.dataset.FormWholeObject loadDataSetFormWhole(String dataSetName, String userId, String md5Standard, String md5PrefetchCommandResult) {
        // Data-set loads get no id resolution and no load counting, unlike loadFormWhole.
        return new dravedor.erp.gotmodel.form.load.dataset.FormWholeObject(dataSetName, userId, md5Standard, md5PrefetchCommandResult);
    }

    @Override
    public FormDataSourceGroupResult doLookup(String fieldName, String filterFieldName, String baseFilter,
                                              Object queryObject, boolean dataPaging, int startIndex, int pageSize, boolean fromFirst) {
        // Delegates directly to the lookup helper with the paging arguments unchanged.
        return DravedorFormLookupHelper.doLookup(fieldName, filterFieldName, baseFilter, queryObject, dataPaging, startIndex, pageSize, fromFirst);
    }

    @Override
    public String callReport(String strCondition, CommandArg arg) {
        // Delegates the condition string and command argument to the report helper.
        return DravedorReport.callReport(strCondition, arg);
    }

    @Override
    public FormDataSourceGroupResult doLookupRecordRestore(FormDataSourceGroupArg arg) {
        // Delegates record restore to the lookup helper.
        return DravedorFormLookupHelper.doRecordRestore(arg);
    }

    @Override
    public String getMainMenu(String solutionName) {
        // The translator produces the main-menu string for the named solution.
        GOTJSONTranslator gotJSONTranslator = ObjectContainer.getInstance(GOTJSONTranslator.class);
        return gotJSONTranslator.translatorSolutionMainMenu(solutionName);
    }

    @Override
    public Map<String, Object> loadSolutionWhole(String solutionName) {
        Objects.requireNonNull(solutionName, "方案名称不允许为空");
        // step1. 验证方案是否存在
        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        if (solutionDefinition == null)
            throw new ERPException(String.format("加载解决方案%s错误，无效的方案名称或方案未加载", solutionName));
        // step2. 解析主菜单
        Map<String, Object> solutionWhole = new HashMap<String, Object>();
        solutionWhole.put("MainMenu", getMainMenu(solutionName));
        CommandResult afterLoadingCommand = null;
        SolutionExtensionDefinitionManager extensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
        // With an extension, a non-null extension result replaces the plugin results, because
        // plugins are only called when it is null; the solution's own result is appended in both
        // cases. Example: the extension returns null and two plugins each return tasks, so both
        // are merged and then the solution's tasks follow.
        if (extensionDefinitionManager.solutionExtensionExists(solutionName)) {
            SolutionExtension solutionExtension = ObjectContainer.getInstance(SolutionExtensionManager.class).getSolutionExtension(solutionName);
            Objects.requireNonNull(solutionExtension, String.format("获取%s方案扩展实例为空", solutionName));
            afterLoadingCommand = solutionExtension.onClientAfterLoading(); //加载方案后执行方法
            if (afterLoadingCommand == null) {
                // Plugin definitions are mapped to running instances by name, and those without an
                // instance are dropped.
                List<SolutionPlugin> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName)
                        .stream().map(SolutionPluginDefinition::getName).map(ObjectContainer.getInstance(SolutionPluginManager.class)::getSolutionPlugin)
                        .filter(plugin -> plugin != null).collect(Collectors.toList());
                for (SolutionPlugin solutionPlugin : solutionPlugins) {
                    CommandResult solutionPluginAfterLoadingCommand = solutionPlugin.onClientAfterLoading();
                    // Only results that carry tasks are merged, and the CommandResult is created
                    // on first use so the result stays null when nothing contributes.
                    if (solutionPluginAfterLoadingCommand != null && !solutionPluginAfterLoadingCommand.getCommandTasks().isEmpty()) {
                        if (afterLoadingCommand == null)
                            afterLoadingCommand = new CommandResult();
                        afterLoadingCommand.appendCommandResult(solutionPluginAfterLoadingCommand);
                    }
                }
            }
            //执行方案的ClientAfterLoading方法
            Solution solution = ObjectContainer.getInstance(SolutionManager.class).getSolution(solutionName);
            Objects.requireNonNull(solution, String.format("获取%s方案实例为空", solutionName));
            CommandResult solutionAfterLoadingCommand = solution.onClientAfterLoading();
            if (solutionAfterLoadingCommand != null && !solutionAfterLoadingCommand.getCommandTasks().isEmpty()) {
                if (afterLoadingCommand == null)
                    afterLoadingCommand = new CommandResult();
                afterLoadingCommand.appendCommandResult(solutionAfterLoadingCommand);
            }
        } else {
            // Without an extension, plugin results are merged first and the solution's result is
            // appended after them.
            List<SolutionPlugin> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName)
                    .stream().map(SolutionPluginDefinition::getName).map(ObjectContainer.getInstance(SolutionPluginManager.class)::getSolutionPlugin)
                    .filter(plugin -> plugin != null).collect(Collectors.toList());
            for (SolutionPlugin solutionPlugin : solutionPlugins) {
                CommandResult solutionPluginAfterLoadingCommand = solutionPlugin.onClientAfterLoading();
                if (solutionPluginAfterLoadingCommand != null && !solutionPluginAfterLoadingCommand.getTasks().isEmpty()) {
                    if (afterLoadingCommand == null)
                        afterLoadingCommand = new CommandResult();
                    afterLoadingCommand.appendCommandResult(solutionPluginAfterLoadingCommand);
                }
            }
            //执行方案的ClientAfterLoading方法
            Solution solution = ObjectContainer.getInstance(SolutionManager.class).getSolution(solutionName);
            Objects.requireNonNull(solution, String.format("获取%s方案实例为空", solutionName));
            // The solution's own after-loading result is appended last, so its tasks follow any
            // plugin tasks.
            CommandResult solutionAfterLoadingCommand = solution.onClientAfterLoading();
            if (solutionAfterLoadingCommand != null && !solutionAfterLoadingCommand.getCommandTasks().isEmpty()) {
                if (afterLoadingCommand == null)
                    afterLoadingCommand = new CommandResult();
                afterLoadingCommand.appendCommandResult(solutionAfterLoadingCommand);
            }
        }
        // Stored even when null, so the key is always present in the map.
        solutionWhole.put("AfterLoadingCommand", afterLoadingCommand);
        return solutionWhole;
    }

}
