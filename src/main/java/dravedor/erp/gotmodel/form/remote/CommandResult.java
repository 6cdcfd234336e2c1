/*
 * Builds an ordered queue of commands that server-side form code sends back to the client, where
 * each command is a CommandTask with a command name plus an optional argument, target control,
 * editor or data-source group. Every public method appends tasks through addTask, which returns
 * the new task so the caller can keep setting its argument, control or group. Most methods are
 * thin wrappers that append one task. A few check the target against GOTManager metadata before
 * queuing (openForm, openSubForm, openMainForm), and several turn date and time values into
 * strings first. clientRecordAdd and clientRecordRefresh call the form's doRecordRestore right
 * away and queue the row data it returns, while printReport registers a print task with
 * ReportManager before queuing. Tasks keep their insertion order; appendCommandResult, clearTasks
 * and removeTask are the only methods that change the list as a whole.
 */
package dravedor.erp.gotmodel.form.remote;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.clipboard.Clipboard;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.dialog.Dialog;
import dravedor.erp.gotmodel.form.formlookup.FormLookup;
import dravedor.erp.gotmodel.form.formlookup.FormLookupReturnField;
import dravedor.erp.gotmodel.form.plugins.radio.RadioRefreshArg;
import dravedor.erp.gotmodel.form.plugins.tree.TreeRefreshArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_MenuItem;
import dravedor.erp.gotmodel.gotnode.GOT_Property_AllowEdit;
import dravedor.erp.gotmodel.gotnode.GOT_Property_FormType;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.report.ReportManager;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.RecIdManagerForTmp;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;

/**
 * 服务器端的指令返回结果集<br>
 * 通过添加指令的方式通知客户端改变一些状态和属性
 */
public class CommandResult implements Serializable {

    /**
     * 序列化版本号
     */
    private static final long serialVersionUID = 1L;
    /**
     * 返回给客户端的指令队列
     */
    private List<CommandTask> tasks = new ArrayList<CommandTask>();

    /**
     * Central factory that every other method goes through: it creates the task, appends it to the
     * end of the queue so commands keep the order in which they were added, and returns it so the
     * caller can chain setArg, setControl, setGroup or setEditor on it.
     */
    public CommandTask addTask(String cmd) {
        CommandTask task = new CommandTask(cmd);
        this.tasks.add(task);
        return task;
    }
    /**
     * 删除所有指令
     */
    public CommandResult clearTasks()
    {
    	// Swaps in a new list rather than clearing the old one in place, so a list obtained
    	// earlier through getTasks keeps its old tasks and is no longer linked to this result;
    	// returns this so further calls can be chained.
    	tasks = new ArrayList<>();
    	return this;
    }
    public CommandTask alert(String info) {
        return this.addTask("alert").setArg(info);
    }
    
    /**
     * Shares the command name "fadeInfo" with the FadeInfoArg overload below; the two differ only
     * in the type of the argument, a plain string here and a structured object there.
     */
    public CommandTask fadeInfo(String info) {
    	return this.addTask("fadeInfo").setArg(info);
    }
    
    /**
     * 发送界面消息
     */
    public CommandTask fadeInfo(FadeInfoArg fadeInfoArg) {
    	return this.addTask("fadeInfo").setArg(fadeInfoArg);
    }

    public CommandTask openForm(OpenFormArg openFormArg) {
    	// Fails with NullPointerException before any lookup, and every check below runs before
    	// addTask, so an invalid argument leaves the queue unchanged.
    	Objects.requireNonNull(openFormArg,"OpenFormArg不允许为空");
		// isBlank rejects a null id, an empty id and an id made only of whitespace, so the
		// GOTManager lookup below always receives real text.
		if(StringUtils.isBlank(openFormArg.menuItemId)) {
			throw new IllegalArgumentException("OpenFormArg未设置menuItemId");
		}
        // The id must resolve to a registered menu item in GOTManager; an unknown id throws
        // IllegalArgumentException instead of queuing a command that names a menu item which does
        // not exist.
        GOT_MenuItem menuItem = ObjectContainer.getInstance(GOTManager.class).getMenuItem(openFormArg.menuItemId);
        if(menuItem==null) {
        	throw new IllegalArgumentException(String.format("OpenFormArg设置的menuItemId【%s】无效", openFormArg.menuItemId));
        }
        return this.addTask("openForm").setArg(openFormArg);
    }
    public CommandTask openSubForm(OpenSubFormArg openSubFormArg) {
    	// Unlike openForm and openMainForm, the argument is used without a null check, so a null
    	// argument shows up as a NullPointerException on this line, and failures here throw
    	// ERPException rather than IllegalArgumentException.
    	GOT_Form form =  ObjectContainer.getInstance(GOTManager.class).getForm(openSubFormArg.subFormId);
    	if(form == null) {
    		throw new ERPException( String.format("Form【%s】不存在",  openSubFormArg.subFormId));
    	}
    	else if(form.getFormType() != GOT_Property_FormType.SubForm && form.getFormType() != GOT_Property_FormType.WorkFlow) {
    		throw new ERPException( String.format("Form【%s】不是SubForm类型，不允许通过OpenSubForm命令打开",  openSubFormArg.subFormId));
    	}
        return this.addTask("openSubForm").setArg(openSubFormArg);
    }
    public CommandTask openMainForm(OpenMainFormArg openMainFormArg) {
    	// Runs the same checks as openForm (argument not null, menuItemId not blank, menu item
    	// registered) but queues the command "openMainForm".
    	Objects.requireNonNull(openMainFormArg,"OpenMainFormArg不允许为空");
    	if(StringUtils.isBlank(openMainFormArg.menuItemId)) {
			throw new IllegalArgumentException("OpenMainFormArg未设置menuItemId");
		}
        GOT_MenuItem menuItem = ObjectContainer.getInstance(GOTManager.class).getMenuItem(openMainFormArg.menuItemId);
        if(menuItem==null) {
        	throw new IllegalArgumentException(String.format("OpenMainFormArg设置的menuItemId【%s】无效", openMainFormArg.menuItemId));
        }
        return this.addTask("openMainForm").setArg(openMainFormArg);
    }
    /**
     * 申请关闭一个Form
     */
    public CommandTask closeForm() {
        return this.addTask("closeForm");
    }
    /**
     * 执行Form的最终关闭
     */
    public CommandTask doCloseForm() {
        return this.addTask("doCloseForm");
    }
    /**
     * 在事务数据源上创建一条新纪录
     */
    public CommandTask recordNew() {
        return this.addTask("recordNew");
    }
    /**
     * 在事务数据源上保存数据
     */
    public CommandTask recordSave() {
        return this.addTask("recordSave");
    }
    /**
     * 从前端删除数据对应的界面行
     */
    public CommandTask recordDelete() {
        return this.addTask("recordDelete");
    }
    /**
     * 通知客户端恢复记录
     */
    public CommandTask recordRestore() {
        // recordRestore and doRecordRestore queue the same command name and differ only in the
        // boolean argument, true here and false in doRecordRestore.
        return this.addTask("recordRestore").setArg(true);
    }

    public CommandTask doRecordRestore() {
        return this.addTask("recordRestore").setArg(false);
    }
    /**
     * 将日期时间字段转化为字符串<br>
     * 过程中有数据转化损失
     * 
     * @param map 数据对
     * @return 替换后的数据对
     */
    private Map<String, Object> convertMapValues(Map<String,Object> map){
        // A null map passes straight through as null; otherwise the caller's map is changed in
        // place and the same instance is returned, so the caller also sees the converted values
        // afterwards.
        if(map == null) {
            return null;
        }
        // Only values of keys that already exist are replaced, so the key set does not change
        // while it is being iterated, and a map such as HashMap raises no
        // ConcurrentModificationException here.
        for (String key : map.keySet()) {
            map.put(key, convertValue(key, map.get(key)));
        }
        return map;
    }
    
    /**
     * 将日期时间字段转化为字符串<br>
     * 过程中有数据转化损失
     *
     * @param fieldName 字段名称
     * @param value     字段值
     * @return 转化后的值
     */
    private Object convertValue(String fieldName, Object value) {
        // The order of these checks matters: java.sql.Date, Time and Timestamp all extend
        // java.util.Date, so they must be tested before the generic java.util.Date branch or they
        // would be formatted by the field-name rule. Values of any other type, null included, are
        // returned unchanged.
        if (value instanceof Date)
        {
            value = DataTypeHelper.castToString(DravedorDataType.TypeDate, value);
        }
        else if (value instanceof Time)
        {
            value = DataTypeHelper.castToString(DravedorDataType.TypeTime, value);
        }
        else if (value instanceof Timestamp)
        {
            value = DataTypeHelper.castToString(DravedorDataType.TypeDateTime, value);
        }
        else if (value instanceof java.util.Date)
        {//字段名含Time时按时间转化，否则按日期转化
            // A plain java.util.Date has no type of its own, so the field name decides, and the
            // match is case-sensitive: "startTime" is formatted as TypeTime, while "createDate"
            // and "timestamp" (lower case t) are formatted as TypeDate.
            if(fieldName.indexOf("Time") == -1) {
                value = DataTypeHelper.castToString(DravedorDataType.TypeDate, value);
            }else {
                value = DataTypeHelper.castToString(DravedorDataType.TypeTime, value);
            }
        }
        return value;
    }

    public CommandTask writeField(String fieldName, Object value) {
    	// A component value is split into one writeField task per array item of its data type,
    	// which is looked up in GOTManager by the value's entity id; the result of getDataType is
    	// cast to GOT_DataTypeComponent.
    	if(value instanceof DravedorComponent) {
    		String dataTypeId = GOTHelper.getEntityId(value.getClass());
    		GOT_DataTypeComponent dataType = (GOT_DataTypeComponent)ObjectContainer.getInstance(GOTManager.class).getDataType(dataTypeId);
    		List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = dataType.getArrayItems();
    		for(GOT_DataTypeComponent.DataTypeArrayItem arrayItem : arrayItems) {
    			// Control names join field and item with a dot; for example, field "amount" with
    			// item "value" becomes "amount.value".
    			String fieldItemName = String.format("%s.%s", fieldName, arrayItem.getName());
    			// Item values go into the task exactly as the component holds them; convertValue
    			// is not applied to them.
    			Object arrayItemValue = DataTypeHelper.getComponentItemValue((DravedorComponent)value, arrayItem.getName());
    			this.addTask("writeField").setControl(fieldItemName).setArg(arrayItemValue);
    		}
    		// Several tasks may have been queued, so there is no single task to hand back and this
    		// branch returns null; a caller that chains on the result must handle that.
    		return null;
    	}
    	else {
    		value = convertValue(fieldName, value);
            return this.addTask("writeField").setControl(fieldName).setArg(value);
    	}
        
    }

    public CommandTask writeField(Map<String, Object> map) {
        // The whole converted map goes into one task with no control set, so its keys name the
        // targets; the caller's map itself is changed by the conversion.
        map= convertMapValues(map);
    	return this.addTask("writeField").setArg(map);
    }

    public CommandTask doWriteField(String fieldName, Object value) {
        // Unlike writeField there is no component expansion: a DravedorComponent value is left
        // unchanged by convertValue and sent as one argument.
        value=convertValue(fieldName, value);
        return this.addTask("doWriteField").setControl(fieldName).setArg(value);
    }
    public CommandTask doWriteField(Map<String, Object> map) {
        map= convertMapValues(map);
        return this.addTask("doWriteField").setArg(map);
    }

    public CommandTask writeEditor(String editorName, Object value) {
    	if(value instanceof DravedorComponent) {
    		String dataTypeId = GOTHelper.getEntityId(value.getClass());
    		GOT_DataTypeComponent dataType = (GOT_DataTypeComponent)ObjectContainer.getInstance(GOTManager.class).getDataType(dataTypeId);
    		List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = dataType.getArrayItems();
    		for(GOT_DataTypeComponent.DataTypeArrayItem arrayItem : arrayItems) {
    			// Editor names join editor and item with an underscore, unlike the dot used by
    			// writeField; for example, editor "amount" with item "value" becomes
    			// "amount_value". As in writeField, this branch returns null after queuing one
    			// task per item.
    			String editorItemName = String.format("%s_%s", editorName, arrayItem.getName());
    			Object arrayItemValue = DataTypeHelper.getComponentItemValue((DravedorComponent)value, arrayItem.getName());
        		this.addTask("writeEditor").setControl(editorItemName).setArg(arrayItemValue);
    		}
    		return null;
    	}
    	else {
    		value=convertValue(editorName, value);
        	return this.addTask("writeEditor").setControl(editorName).setArg(value);
    	}
    }

    public CommandTask writeEditor(Map<String, Object> map) {
        map= convertMapValues(map);
        return this.addTask("writeEditor").setArg(map);
    }
    public CommandTask doWriteEditor(String editorName, Object value) {
        // No component expansion here; only date and time values are turned into strings before
        // the single task is queued.
        value=convertValue(editorName, value);
        return this.addTask("doWriteEditor").setControl(editorName).setArg(value);
    }

    public CommandTask doWriteEditor(Map<String, Object> map) {
        map= convertMapValues(map);
        return this.addTask("doWriteEditor").setArg(map);
    }
    public CommandTask writeImage(String controlName, String path) {
    	// The path and the map of control names to paths are passed through as they are, with no
    	// date conversion.
    	return this.addTask("writeImage").setControl(controlName).setArg(path);
    }

    public CommandTask writeImage(Map<String, String> map) {
    	return this.addTask("writeImage").setArg(map);
    }

    /**
     * 刷新Plugin组件
     */
    public CommandTask refreshPlugin(String pluginName, Object value) {
        // Generic form of the three typed refreshPlugin variants below; all four queue
        // "refreshPlugin" with the plugin as control and differ only in the declared type of the
        // argument.
        return this.addTask("refreshPlugin").setControl(pluginName).setArg(value);
    }

    /**
     * 刷新Tree组件类型的Plugin
     */
    public CommandTask refreshPlugin_Tree(String pluginName, TreeRefreshArg treeRefreshArg) {
    	return this.addTask("refreshPlugin").setControl(pluginName).setArg(treeRefreshArg);
    }

    /**
     * 刷新Radio组件类型的Plugin
     */
    public CommandTask refreshPlugin_Radio(String pluginName, RadioRefreshArg radioRefreshArg) {
    	return this.addTask("refreshPlugin").setControl(pluginName).setArg(radioRefreshArg);
    }
    
    public CommandTask refreshPlugin_Html(String pluginName, HtmlRefreshArg htmlRefreshArg) {
    	return this.addTask("refreshPlugin").setControl(pluginName).setArg(htmlRefreshArg);
    }
    
    public CommandTask executeQuery() {
        return this.addTask("executeQuery");
    }

    public CommandTask fetchAll() {
        return this.addTask("fetchAll");
    }

    public CommandTask restoreParent() {
        return this.addTask("restoreParent").setArg(true);
    }

    public CommandTask doRestoreParent() {
        return this.addTask("restoreParent").setArg(false);
    }

    /**
     * 打开一个资源文件
     * @param path 资源文件地址
     */
    public CommandTask openResource(String path) {
    	return this.addTask("openResource").setArg(path);
    }
    
    /**
     * 打开一个新的网页
     */
    public CommandTask openURL(OpenURLArg openURLArg) {
        return this.addTask("openURL").setArg(openURLArg);
    }
    
    public CommandTask openURL(String url) {
        // Convenience overload that wraps the bare URL in an OpenURLArg so the client receives the
        // same argument type as with the overload above.
        return this.addTask("openURL").setArg(new OpenURLArg(url));
    }
    /**
     * 通知客户端执行Form命令
     * 
     * @param methodName 命令名称
     * @return 执行command
     */
    public CommandTask formCmd(String methodName) {
    	// This overload sends the method name itself as the argument, while the two-argument
    	// overload sends a map with the keys "methodName" and "methodArg"; both use the command
    	// name "formCmd", so the argument's shape differs between them.
    	return this.addTask("formCmd").setArg(methodName);
    }
    
    public CommandTask formCmd(String methodName, Object methodArg) {
    	Map<String,Object> map = new HashMap<String, Object>();
    	map.put("methodName",methodName);
    	map.put("methodArg",methodArg);
    	return this.addTask("formCmd").setArg(map);
    }
    public CommandTask js(String jsCode) {
        // The code text is queued exactly as given, with no checking or escaping.
        return this.addTask("js").setArg(jsCode);
    }
    /**
     * 请求打开dialog窗口
     */
    public CommandTask showDialog(Dialog dialog) {
    	return this.addTask("showDialog").setArg(dialog);
    }
    /**
     * 更新控件的显示状态
     * @param controlName 控件name
     * @param visible 显示状态 true表示显示，false表示隐藏
     * @return 执行command
     */
    public CommandTask updateControlVisible(String controlName,boolean visible) {
    	// The single-control form names its target through setControl; the map form below sets no
    	// control and names its targets through the map keys instead.
    	return this.addTask("updateControlVisible").setControl(controlName).setArg(visible);
    }
    
    /**
     * 更新控件的显示状态
     * @param map key表示控件的name,value为Boolean true表示显示，false表示隐藏
     * @return 执行command
     */
    public CommandTask updateControlVisible(Map<String, Boolean> map) {
    	// Each key is a control name and each value is its visibility, so several controls can be
    	// updated by one task.
    	return this.addTask("updateControlVisible").setArg(map);
    }
    
    /**
     * 更新控件是否可编辑状态
     * @param controlName 控件name
     * @param allowEdit 是否可编辑 true表示可编辑，false表示不可编辑
     * @return 执行command
     */
    public CommandTask updateControlAllowEdit(String controlName,boolean allowEdit) {
    	// Same pattern as updateControlVisible: the target goes through setControl and the boolean
    	// through setArg.
    	return this.addTask("updateControlAllowEdit").setControl(controlName).setArg(allowEdit);
    }
    /**
     * 更新控件是否编辑不可编辑状态
     * @param map key表示控件的name,value为Boolean true表示可编辑，false表示不可编辑
     * @return 执行command
     */
    public CommandTask updateControlAllowEdit(Map<String, Boolean> map) {
    	return this.addTask("updateControlAllowEdit").setArg(map);
    }
    
    /**
     * 更新控件的Label
     * @param controlName 控件name
     * @param label 控件的Label
     * @return 执行command
     */
    public CommandTask updateControlLabel(String controlName,String label) {
    	return this.addTask("updateControlLabel").setControl(controlName).setArg(label);
    }
    /**
     * 更新控件的Label
     * @param map key表示控件的name,value为Label名称
     * @return 执行command
     */
    public CommandTask updateControlLabel(Map<String, String> map) {
    	return this.addTask("updateControlLabel").setArg(map);
    }
    
    
    /**
     * 更新控件的SkipTab
     * @param controlName 控件name
     * @param skipTab SkipTab的状态 
     * @return 执行command
     */
    public CommandTask updateControlSkipTab(String controlName,boolean skipTab) {
    	// Single-control overload; the map overload further down queues the same command with
    	// control names as keys and no control set.
    	return this.addTask("updateControlSkipTab").setControl(controlName).setArg(skipTab);
    }
    
    /**
     * 更新数据控件的展示小数点位数
     * @param controlName 控件name
     * @param showDecimal 小数点位数
     * @return 执行command
     */
    public CommandTask updateControlShowDecimal(String controlName,int showDecimal) {
    	// The number of decimal places is passed as an int and is not checked, so zero or a
    	// negative value reaches the client unchanged.
    	return this.addTask("updateControlShowDecimal").setControl(controlName).setArg(showDecimal);
    }

    /**
     * 更新fieldGroup的折叠状态
     * @param controlName 控件name
     * @param open 折叠状态
     * @return 执行command
     */
    public CommandTask updateGroupCollapseState(String controlName, boolean open) {
    	return this.addTask("updateGroupCollapseState").setControl(controlName).setArg(open);
    }

    /**
     * 更新控件的SkipTab
     * @param map key表示控件的name,value为SkipTab状态
     * @return 执行command
     */
    public CommandTask updateControlSkipTab(Map<String, Boolean> map) {
    	return this.addTask("updateControlSkipTab").setArg(map);
    }
    
    /**
     * 更新数值型控件的小数点位数
     * @param showDecimalMap key表示控件的name,value为小数点位数
     * @return 执行command
     */
    public CommandTask updateControlShowDecimal(Map<String, Integer> showDecimalMap) {
    	return this.addTask("updateControlShowDecimal").setArg(showDecimalMap);
    }
    
    /**
     * 修改DataSource中的AllowAdd状态
     * @param allowAdd true表示允许新增
     * @return 执行command
     */
    public CommandTask ds_AllowAdd(boolean allowAdd) {
    	// The ds_Allow* methods set no control or group, so each affects the form's data source as
    	// a whole rather than a named one.
    	return this.addTask("ds_AllowAdd").setArg(allowAdd);
    }
    
    /**
     * 修改DataSource中的AllowDelete状态
     * @param allowDelete true表示允许删除
     * @return 执行command
     */
    public CommandTask ds_AllowDelete(boolean allowDelete) {
    	return this.addTask("ds_AllowDelete").setArg(allowDelete);
    }
    /**
     * 修改DataSource中的AllowQuery状态
     * @param allowQuery true表示允许查询
     * @return 执行command
     */
    public CommandTask ds_AllowQuery(boolean allowQuery) {
    	return this.addTask("ds_AllowQuery").setArg(allowQuery);
    }
    /**
     * 修改DataSource中的AllowSave状态
     * @param allowSave true表示允许保存
     * @return 执行command
     */
    public CommandTask ds_AllowSave(boolean allowSave) {
    	return this.addTask("ds_AllowSave").setArg(allowSave);
    }
    
    /**
     * 修改DataSource中的AllowExport状态
     * @param allowExport true表示允许导出
     * @return 执行command
     */
    public CommandTask ds_AllowExport(boolean allowExport) {
    	return this.addTask("ds_AllowExport").setArg(allowExport);
    }
    
    /**
     * 修改DataSource中的allowAttachment状态
     * @param allowAttachment true表示允许附件
     * @return 执行command
     */
    public CommandTask ds_AllowAttachment(boolean allowAttachment) {
    	return this.addTask("ds_AllowAttachment").setArg(allowAttachment);
    }
    
    /**
     * 修改DataSource中的allowEdit状态
     * @param allowEdit true表示允许编辑
     * @return 执行command
     */
    public CommandTask ds_AllowEdit(boolean allowEdit) {
    	return this.addTask("ds_AllowEdit").setArg(allowEdit);
    }

    /**
     * 修改DataSource中的字段的AllowVisible属性
     * @param dataSource 数据源
     * @param allowVisibles 字段的AllowVisible属性
     * @return 执行command
     */
    public CommandTask ds_FieldUpdateAllowVisible(String dataSource, Map<String,Boolean> allowVisibles) {
    	// The field-level ds_ methods name the data source through setGroup rather than
    	// setControl, and their map is keyed by field name; the order of setArg and setGroup in
    	// the chain does not matter.
    	return this.addTask("ds_FieldUpdateAllowVisible").setArg(allowVisibles).setGroup(dataSource);
    }
    
    /**
     * 修改数据源字段AllowEdit属性
     * @param dataSource 数据源
     * @param allowEdits 字段的AllowEdit属性
     * @return 执行command
     */
    public CommandTask ds_FieldUpdateAllowEdit(String dataSource,Map<String,GOT_Property_AllowEdit> allowEdits) {
    	// Each map value is a GOT_Property_AllowEdit rather than a boolean, so more than two edit
    	// states can be sent per field.
    	return this.addTask("ds_FieldUpdateAllowEdit").setArg(allowEdits).setGroup(dataSource);
    }

    /**
     * 修改数据源字段展示长度属性
     * @param dataSource 数据源
     * @param displayLength 展示长度
     * @return 执行command
     */
    public CommandTask ds_FieldUpdateDisplayLength(String dataSource, Map<String,Integer> displayLength) {
        return this.addTask("ds_FieldUpdateDisplayLength").setArg(displayLength).setGroup(dataSource);
    }
    /**
     * 修改数据源字段展示名称属性
     * @param dataSource 数据源
     * @param labels 字段名称
     * @return 执行command
     */
    public CommandTask ds_FieldUpdateLabel(String dataSource, Map<String,String> labels) {
        return this.addTask("ds_FieldUpdateLabel").setArg(labels).setGroup(dataSource);
    }

    /**
     * 修改数据源字段展示小数点属性
     * @param dataSource 数据源
     * @param showDecimals 小数点位数
     * @return 执行command
     */
    public CommandTask ds_FieldUpdateShowDecimal(String dataSource, Map<String,Integer> showDecimals) {
        return this.addTask("ds_FieldUpdateShowDecimal").setArg(showDecimals).setGroup(dataSource);
    }
    /**
     * 修改附件的是否可见权限
     * @param allowVisible 是否可见
     * @return 执行command
     */
    public CommandTask ds_AttachmentAllowVisible(boolean allowVisible) {
    	// The attachment permission methods carry only a boolean and set no group, following the
    	// ds_Allow* pattern.
    	return this.addTask("ds_AttachmentAllowVisible").setArg(allowVisible);
    }
    /**
     * 修改附件的可上传权限
     * @param allowUpload 是否可上传
     * @return 执行command
     */
    public CommandTask ds_AttachmentAllowUpload(boolean allowUpload) {
    	return this.addTask("ds_AttachmentAllowUpload").setArg(allowUpload);
    }
    /**
     * 修改附件的可重命名权限
     * @param allowRename 是否可重命名
     * @return 执行command
     */
    public CommandTask ds_AttachmentAllowRename(boolean allowRename) {
    	return this.addTask("ds_AttachmentAllowRename").setArg(allowRename);
    }
    /**
     * 修改附件的可删除权限
     * @param allowDelete 是否可删除
     * @return 执行command
     */
    public CommandTask ds_AttachmentAllowDelete(boolean allowDelete) {
    	return this.addTask("ds_AttachmentAllowDelete").setArg(allowDelete);
    }
    /**
     * 写临时表记录，附带recId，recVersion等系统字段信息，
     * 如果没有RecId，RecVersion<br>
     * 系统会生成新的RecId，默认RecVersion为0
     * 
     * @param records 要写入的字段值<br>
     */
    @Deprecated
    public CommandTask tmpRecordAdd(List<?> records) {
        // Records are normalized first (system keys filled in where missing) before being queued,
        // so the client receives maps rather than record objects.
        return this.addTask("tmpRecordAdd").setArg(normalizeRecords(records));
    }
    /**
     * 刷新临时表记录集合
     * @param records 要写入的字段值<br>
     */
    @Deprecated
    public CommandTask tmpRecordRefresh(List<?> records) {
        return this.addTask("tmpRecordRefresh").setArg(normalizeRecords(records));
    }
	/**
	 * Returns null for a null list; otherwise builds a new list with one map per element.
	 * DravedorRecord elements are turned into maps with castToMap and get no defaults added. Every
	 * other element must be a Map with string keys, or the casts below throw ClassCastException.
	 */
	private List<?> normalizeRecords(List<?> listOrig) {
        if(listOrig == null) {
            return null;
        }
        List list = new ArrayList<>();
        for(Object obj : listOrig) {
            if(obj instanceof DravedorRecord) {
                list.add(((DravedorRecord) obj).castToMap());
            }else {
                Map mapOrig = (Map)obj;
                Map map = new HashMap<>();
                // Each key is copied through StringHelper.lowerFirst, and the presence checks
                // below pass "RecVersion" and "RecId" through the same function, so a key that
                // lowerFirst maps to the same name counts as already present.
                for(String key : (Set<String>)mapOrig.keySet()) {
                    map.put(StringHelper.lowerFirst(key), mapOrig.get(key));
                }
                // containsKey is used, so a key that is present with a null value counts as
                // present and is not replaced by the default.
                if(!map.containsKey(StringHelper.lowerFirst("RecVersion"))) {
                    // A record without a version gets version 0.
                    long recVersion = 0L;
                    map.put(StringHelper.lowerFirst("RecVersion"), recVersion);
                }
                if(!map.containsKey(StringHelper.lowerFirst("RecId"))) {
                    // A missing id is filled with the next id from the RecIdManagerForTmp of the
                    // current data area, so every record without an id uses up one id each time it
                    // is normalized.
                    long recId = DataAreaObjectContainer.getCurrentDataAreaInstance(RecIdManagerForTmp.class)
                            .getNextRecId();
                    map.put(StringHelper.lowerFirst("RecId"), recId);
                }

                list.add(map);
            }
        }

        return list;
	}
    /**
     * 从前端删除临时表数据对应的界面行
     * @param queryTable 查询对象 ,用于匹配临时表记录
     */
    @Deprecated
    public CommandTask tmpRecordDelete(QueryTable queryTable) {
        // The QueryTable is passed whole so the rows to remove can be matched against it.
        return this.addTask("tmpRecordDelete").setArg(queryTable);
    }
    /**
     * 从前端删除所有临时表的界面行
     */
    @Deprecated
    public CommandTask tmpRecordClear() {
        return this.addTask("tmpRecordClear");
    }

    /**
     * 更新控件属性
     * @param formItemPropertyArg 控件的属性
     * @return 执行command
     */
    public CommandTask setFormItemPropertyArg(FormItemPropertyArg formItemPropertyArg) {
    	// Both overloads queue the command name "setControlProperty", which differs from the
    	// method name; the list overload sends several property sets in one task.
    	return this.addTask("setControlProperty").setArg(formItemPropertyArg);
    }
    /**
     * 更新控件属性
     * @param formItemPropertyArg 控件的属性
     * @return 执行command
     */
    public CommandTask setFormItemPropertyArg(List<FormItemPropertyArg> formItemPropertyArg) {
    	return this.addTask("setControlProperty").setArg(formItemPropertyArg);
    }
    
    /**
     * 更新数据源的属性
     * @param groupAlias 数据源的groupAlias
     * @param propetyName 属性名称
     * @param value 属性值
     * @return 执行command
     */
    public CommandTask setFormDataSourceGroupProperty(String groupAlias, String propetyName,Object value) {
    	// The single property is wrapped in a one-entry map, and the data source is named through
    	// setGroup.
    	Map<String, Object> map = new HashMap<String, Object>();
    	map.put(propetyName, value);
    	return this.addTask("setFormDataSourceGroupProperty").setGroup(groupAlias).setArg(map);
    }
    
    public CommandTask updateQuery(QueryTable queryTable) {
        return this.addTask("updateQuery").setArg(queryTable);
    }
    
    public CommandTask updateFormQuery(QueryTable queryTable) {
        // The command name is "updateQueryForm", with the word order reversed from the method
        // name; updateCurrentQuery likewise queues "updateQueryCurrent".
        return this.addTask("updateQueryForm").setArg(queryTable);
    }

    public CommandTask updateCurrentQuery(QueryTable queryTable) {
        return this.addTask("updateQueryCurrent").setArg(queryTable);
    }
    
    
    public CommandTask activeRecord() {
        return this.addTask("activeRecord");
    }
    public CommandTask showImage(String path) {
        return this.addTask("showImage").setArg(path);
    }
    
    public CommandTask showImage(byte[] bytes) {
        // Raw image bytes go into the task as they are; the other overload sends a path instead.
        return this.addTask("showImage").setArg(bytes);
    }
    /**
     * 启动一个文件上传
     */
    public CommandTask fileUpload(FileUploadArg fileUploadArg) {
        return this.addTask("fileUpload").setArg(fileUploadArg);
    }
    
    /**
     * 启动一个文件上传
     * @param url 启动上传文件的url
     */
    public CommandTask fileUpload(String url) {
    	// This overload does not encode the URL; only the three-argument overload below
    	// URL-encodes it.
    	FileUploadArg arg = new FileUploadArg(url);
        return this.addTask("fileUpload").setArg(arg);
    }
    
    /**
     * 启动一个文件上传
     * @param url 启动上传文件url，以UTF-8进行URL编码后传输
     * @param title 打开文件框的标题
     * @param info  打开文件框的描述
     */
    public CommandTask fileUpload(String url,String title,String info) {
    	try {
			// The URL is form-encoded as UTF-8, so for example "a b/c" becomes "a+b%2Fc". Every
			// Java platform must support UTF-8, so the catch below is not expected to run in
			// practice.
			FileUploadArg arg = new FileUploadArg(URLEncoder.encode(url, "UTF-8"),title,info);
	        return this.addTask("fileUpload").setArg(arg);
		} catch (UnsupportedEncodingException e) {
			throw new ERPException("添加文件文件上传命令失败",e);
		}
    }
    
    /**
     * 启动一个文件上传
     * @param url 启动上传文件url
     * @param title 打开文件框的标题
     * @param info  打开文件框的描述
     * @param callBack 本次上传完成后需要调用的form命令
     */
    public CommandTask fileUpload(String url,String title,String info,String callBack) {
    	// Unlike the three-argument overload, the URL is not encoded here; the callBack names the
    	// form command to run once the upload finishes.
    	FileUploadArg arg = new FileUploadArg(url,title,info);
    	arg.callBack = callBack;
        return this.addTask("fileUpload").setArg(arg);
    }
    
    /**
     * 启动一个文件下载
     * @param url 下载文件的url
     * @return 执行command
     */
    public CommandTask fileDownload(String url) {
    	// The string overload sends the URL directly, while the DownLoadArg overload sends a
    	// structured argument; both use "fileDownload".
    	return this.addTask("fileDownload").setArg(url);
    }
    
    
    /**
     * 启动一个文件下载
     * @param downLoadArg 下载参数
     * @return 执行command
     */
    public CommandTask fileDownload(DownLoadArg downLoadArg) {
    	return this.addTask("fileDownload").setArg(downLoadArg);
    }
    
    /**
     * 设置表单数据源的条件
     * */
    public CommandTask bindRecordConditionTask(RecordConditionTask recordConditionTask) {
    	// Both overloads queue the command "setRecordConditionTask", and the list form sends
    	// several conditions in one task.
    	return this.addTask("setRecordConditionTask").setArg(recordConditionTask);
    }
    
    /**
     * 设置表单数据源的条件
     * */
    public CommandTask bindRecordConditionTask(List<RecordConditionTask> recordConditionTasks) {
    	return this.addTask("setRecordConditionTask").setArg(recordConditionTasks);
    }
    /**
     * 设置Form打开参数的条件
     * */
    public CommandTask setFormParamConditionTask(FormParamConditionTask formParamConditionTask) {
    	return this.addTask("setFormParamConditionTask").setArg(formParamConditionTask);
    }
    /**
     * 设置Form打开参数的条件
     * */
    public CommandTask setFormParamConditionTask(List<FormParamConditionTask> formParamConditionTasks) {
    	return this.addTask("setFormParamConditionTask").setArg(formParamConditionTasks);
    }
    /**
     * 设置聚焦到控件上
     * @param controlName 控件名称
     */
    public CommandTask focusIn(String controlName) {
    	// The target is given only through setControl; no argument is set.
    	return this.addTask("focusIn").setControl(controlName);
    }
    
    /**
     * 切换form的TabPage分页为指定的分页页面
     * @param tabPageName TabPage名称
     */
    public CommandTask switchToTabPage(String tabPageName) {
    	return this.addTask("switchToTabPage").setControl(tabPageName);
    }
    
    public CommandTask parentCmdResult(CommandResult commandResult) {
    	// The check compares by identity and rejects only passing this result into itself; the
    	// nested result then becomes the argument of a single task.
    	if(commandResult == this) {
    		throw new IllegalArgumentException("无效的参数：parentCmdResult命令出现循环引用");
    	}
    	return this.addTask("parentCmdResult").setArg(commandResult);
    }
    public CommandTask lookupReturn(String value) {
        return this.addTask("lookupReturn").setArg(value);
    }
    /**
     * 通知lookup中关联字段赋值
     * @param map 关联字段值<br>
     * 		  key为字段名称，value为字段值
     */
    public CommandTask lookupReturn(Map<String, String> map) {
        // All three lookupReturn overloads share one command name: the first sends one value, this
        // one a map of field names to values, and the last a list of mapping rules.
        return this.addTask("lookupReturn").setArg(map);
    }
    /**
     * 通知lookup中关联字段赋值
     * @param returnFields 关联字段及赋值映射规则
     */
    public CommandTask lookupReturn(List<FormLookupReturnField> returnFields) {
    	return this.addTask("lookupReturn").setArg(returnFields);
    }
    
    /**
     * 从数据源中删除指定RecId的数据行
     */
    public CommandTask clientRecordRemove(long recId) {
        
    	// The three overloads send the id boxed, as an array or as a list, always under the same
    	// command name.
    	return this.addTask("clientRecordRemove").setArg(recId);
    }
    
    /**
     * 从数据源中删除指定RecId的数据行
     */
    public CommandTask clientRecordRemove(long[] recIds) {
        return this.addTask("clientRecordRemove").setArg(recIds);
    }
    /**
     * 从数据源中删除指定RecId的数据行
     */
    public CommandTask clientRecordRemove(List<Long> recIds) {
    	return this.addTask("clientRecordRemove").setArg(recIds);
    }
    /**
     * 通知前端更新指定RecId的界面行的数据
     * @param map 外层map的key为RecId，内层map为该行对应的字段名称及其数据<br>
     *        的Key-Value对；RecId以字符串形式传给客户端
     * @return 执行command
     */
    public CommandTask writeDataMethodField(Map<Long, Map<String, Object>> map) {
		// Copies into a new map whose keys are the RecIds in string form, for example 42L becomes
		// "42"; the inner maps are put in as the same objects, not copies, and their values are
		// not date-converted.
		Map<String, Map<String, Object>> tmp;
		// A null map leads to a task with a null argument rather than to no task.
		if (map == null) {
			tmp = null;
		} else {
			tmp = new HashMap<>();
			for (Long key : map.keySet()) {
				tmp.put(key.toString(), map.get(key));
			}
		}
		return this.addTask("writeDataMethodField").setArg(tmp);
    }

    /**
     * 指定客户端光标定位的行
     * @param recordCursorType 光标定位方式
     * @return 执行command
     */
    public CommandTask locateToRecord(RecordCursorType recordCursorType){
    	// This overload queues "locateRecord", while the long overload further down queues
    	// "locateToRecord"; the two are different commands.
    	return this.addTask("locateRecord").setArg(recordCursorType);
    }
    
    /**
     * 让某一个按钮触发界面操作
     * @param buttonName 按钮的name
     * @return 执行command
     */
    public CommandTask buttonOK(String buttonName) {
    	// The command name is "buttonOk", with a lower-case k unlike the method name.
    	return this.addTask("buttonOk").setControl(buttonName);
    }
	@Deprecated
    public CommandTask contextMap(String type,String key,Object value) {
        ContextMapArg arg = new ContextMapArg();
        arg.cmdType = type; 
        arg.key = key;
        arg.value = value;
    	return this.addTask("contextMap").setArg(arg);
    }
    /**
     * 写界面上下文对象
     * @param key 字典的主键名称
     * @param value 字典的值对象<br>
     */
    public void contextMapPut(String key, Object value) {

        // Returns void, unlike most methods here, so the queued task cannot be chained.
        ContextMapArg arg = new ContextMapArg();
        arg.cmdType = "put";
        arg.key = key;
        arg.value = value;
        this.addTask("contextMap").setArg(arg);
    }
    /**
     * 删除界面上下文对象
     * @param key 字典的主键名称
     */
    public void contextMapRemove(String key) {
        ContextMapArg arg = new ContextMapArg();
        // Only the key matters for removal; the value is set to null on purpose.
        arg.cmdType = "remove";
        arg.key = key;
        arg.value = null;
        this.addTask("contextMap").setArg(arg);
    }
	/**
     * 从服务器端清空界面上的所有context对象
     */
    public void contextMapClear() {
    	ContextMapArg arg = new ContextMapArg();
        // Clear needs neither key nor value, so both are null.
        arg.cmdType = "clear";
        arg.key = null;
        arg.value = null;
        this.addTask("contextMap").setArg(arg);
	}
    

    public CommandTask sortFormItem(String parentFormItem,String[] formItems) {
    	// The new order goes in as the argument, and the parent control that holds the items is
    	// named through setControl.
    	return this.addTask("sortFormItem").setArg(formItems).setControl(parentFormItem);
    }
    
    /**
     * 重新对维度字段组进行排序
     * @param fieldGroupName 字段组名称
     * @param sorts 排序后的字段
     */
    public CommandTask dimSortFormItem(String fieldGroupName,String[] sorts) {
    	return this.addTask("dimSortFormItem").setArg(sorts).setControl(fieldGroupName);
    }
    
    public CommandTask dimAdjustFormDataSourceField(DimAdjustFormDataSourceField obj) {
    	return this.addTask("dimAdjustFormDataSourceField").setArg(obj);
    }
    
    public CommandTask showClipboard(Clipboard clipboard) {
    	return this.addTask("showClipboard").setArg(clipboard);
    }
    
    /**
     * 更新Editor的查看关联面板
     */
    public CommandTask updateEditorShowLookup(String editorName, boolean visible) {
    	// The target is named through setEditor rather than setControl, as in the bindEditorStyle
    	// and removeEditorStyle methods.
    	return this.addTask("updateEditorShowLookup").setEditor(editorName).setArg(visible);
    }
    /**
     * 更新Editor可以查看主表单面板的权限
     */
    public CommandTask updateEditorShowMainForm(String editorName, boolean visible) {
    	return this.addTask("updateEditorShowMainForm").setEditor(editorName).setArg(visible);
    }
    /**
     * 传递命令给客户端以打开面板
     */
    public CommandTask openLookup(FormLookup formLookup) {
    	return this.addTask("openLookup").setArg(formLookup);
    }
    /**
     * 打开已经注册的Form
     */
    public CommandTask openLookup(Class<? extends DravedorForm> formClass) {
    	// Sends the entity id derived from the form class, a string, instead of a FormLookup
    	// object, under the same command name.
    	return this.addTask("openLookup").setArg(GOTHelper.getEntityId(formClass));
    }

    /**
     * 设置计时器参数，并启动计时器
     * @param timerId 计时器ID,用于区分调用方
     * @param delay 第一次延迟的时间
     * @param repeatCount 重复多少次回调
     * @param formCmd 命令类型
     * @param formCmdArgObject 命令参数对象
     */
    public CommandTask timerStart(String timerId, long delay, long repeatCount, String formCmd, String formCmdArgObject) {
    	// The arguments are copied into a TimerArg without checks and queued as "createTimer";
    	// timerStop queues "cancelTimer" with a timer id, so both calls must use the same id to
    	// refer to the same timer.
    	TimerArg timerArg = new TimerArg();
    	timerArg.timerId = timerId;
    	timerArg.delay = delay;
    	timerArg.repeatCount = repeatCount;
    	timerArg.formCmd = formCmd;
    	timerArg.formCmdArgObject = formCmdArgObject;
    	return this.addTask("createTimer").setArg(timerArg);
    }
    
    /**
     * 停止计时器
     * @param timerId 计时器ID
     */
    public CommandTask timerStop(String timerId) {
       	return this.addTask("cancelTimer").setArg(timerId);
    }

    /**
     * 更改界面上行的选中状态
     * @param recIds 被选择的行对应的recId标识集合
     */
    public CommandTask selectRecords(List<Long> recIds) {
    	return this.addTask("selectRecords").setArg(recIds);
    }
    /**
     * 按类型更改界面上行的选中状态
     * @param type 选择类型
     */
    public CommandTask selectRecords(String type) {
    	// String overload that selects rows by a type name instead of by a list of RecIds.
    	return this.addTask("selectRecords").setArg(type);
    }

    /**
     * 指定客户端定位到某个行上并确保其是激活状态
     * @param recId 行RecId值
     * @return 执行command
     */
    public CommandTask locateToRecord(long recId){
    	// Distinct from locateToRecord(RecordCursorType), which queues "locateRecord".
    	return this.addTask("locateToRecord").setArg(recId);
    }
    
    /**
     * 为editor绑定样式
     * @param style 样式
     */
    public CommandTask bindEditorStyle(String editorName, EditorStyle style) {
    	return this.addTask("bindEditorStyle").setEditor(editorName).setArg(style);
    }
    /**
     * 为editor绑定样式
     * @param styles 批量样式
     */
    public CommandTask bindEditorStyle(String editorName, List<EditorStyle> styles) {
    	// The list overload sends several styles for one editor in a single task.
    	return this.addTask("bindEditorStyle").setEditor(editorName).setArg(styles);
    }
    /**
     * 删除editor上的样式
     */
    public CommandTask removeEditorStyle(String editorName) {
    	return this.addTask("removeEditorStyle").setEditor(editorName);
    }
    
    /**
     * 设置DataGrid中的一行的样式
     * @param dataGridName 控件名称
     * @param style 样式
     */
    public CommandTask bindRowStyle(String dataGridName, RowStyle style) {
    	// The grid is named through setControl, and the style or list of styles goes in as the
    	// argument.
    	return this.addTask("bindRowStyle").setControl(dataGridName).setArg(style);
    }
    /**
     * 批量设置DataGrid中的一行或多行的样式
     * @param dataGridName 控件名称
     * @param styles 样式
     */
    public CommandTask bindRowStyle(String dataGridName, List<RowStyle> styles) {
    	return this.addTask("bindRowStyle").setControl(dataGridName).setArg(styles);
    }
    /**
     * 删除DataGrid中设置的样式对象
     * @param dataGridName 控件名称
     */
    public CommandTask removeRowStyle(String dataGridName) {
    	return this.addTask("removeRowStyle").setControl(dataGridName);
    }
    
    /**
     * 为textInput/numerical控件设置文本框的样式
     * @param controlName 控件名称
     * @param style 样式
     */
    public CommandTask setTextStyle(String controlName, TextStyle style) {
    	// The three setXxxStyle methods follow the same shape, each with its own command name and
    	// style type.
    	return this.addTask("setTextStyle").setControl(controlName).setArg(style);
    }
    /**
     * 为button/imageButton设置样式
     * @param controlName 控件名称
     * @param style 样式
     */
    public CommandTask setButtonStyle(String controlName, ButtonStyle style) {
    	return this.addTask("setButtonStyle").setControl(controlName).setArg(style);
    }
    /**
     * 为Grid、FieldGroup、TabPage等容器控件设置样式
     * @param controlName 控件名称
     * @param style 样式
     */
    public CommandTask setContainerStyle(String controlName, ContainerStyle style) {
    	return this.addTask("setContainerStyle").setControl(controlName).setArg(style);
    }
    
    /**
     * 设置form标题
     */
    public CommandTask setFormTitle(String title) {
    	return this.addTask("setFormTitle").setArg(title);
    }
    /**
     * 将数据加入到数据源中，加入位置为Next
     * @param formClass Form的类型
     * @param groupAlias 数据源的groupAlias
     * @param recId 记录对应的recId
     */
    public CommandTask clientRecordAdd(Class<? extends DravedorForm> formClass, String groupAlias, long recId) {
    	// Builds a request for one row: recordCounts is 1 and the arg holds {"0": {"recId": "<id
    	// as text>"}}, for example recId 1001 gives {"0": {"recId": "1001"}}.
    	FormDataSourceGroupArg arg = new FormDataSourceGroupArg();
    	arg.groupAlias = groupAlias;
    	arg.recordCounts = 1;
    	
    	Map<String, Object> map = new HashMap<String, Object>();
    	map.put("recId", new Long(recId).toString());
    	
    	Map<String, Object> arg_arg = new HashMap<String, Object>();
    	arg_arg.put("0", map);
    	
    	arg.arg = arg_arg;
    	
    	// The form is looked up in LayeredGOTEntityManager by the entity id of its class, and
    	// doRecordRestore runs now, on the server, while the task is being built; the queued task
    	// carries the returned rows, not the request.
    	FormDataSourceGroupResult result = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormById(GOTHelper.getEntityId(formClass)).doRecordRestore(arg);
    	Map<String,Object> paramMap = new HashMap<String, Object>();
    	// The queued argument is a map with the position "Next" and the loaded data, and the data
    	// source is named through setGroup.
    	paramMap.put("location", ClientRecordAddLocation.Next.name());
    	paramMap.put("data",result );
    	return this.addTask("clientRecordAdd").setArg(paramMap).setGroup(groupAlias);
    }
    
    public CommandTask clientRecordAdd(Class<? extends DravedorForm> formClass, String groupAlias, long recId,ClientRecordAddLocation location) {
    	FormDataSourceGroupArg arg = new FormDataSourceGroupArg();
    	arg.groupAlias = groupAlias;
    	arg.recordCounts = 1;
    	
    	Map<String, Object> map = new HashMap<String, Object>();
    	map.put("recId", new Long(recId).toString());
    	
    	Map<String, Object> arg_arg = new HashMap<String, Object>();
    	arg_arg.put("0", map);
    	
    	arg.arg = arg_arg;
    	
    	FormDataSourceGroupResult result = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormById(GOTHelper.getEntityId(formClass)).doRecordRestore(arg);
    	Map<String,Object> paramMap = new HashMap<String, Object>();
    	// Same as the overload above, but the position comes from the caller; a null location
    	// throws NullPointerException when name() is called.
    	paramMap.put("location", location.name());
    	paramMap.put("data",result );
    	return this.addTask("clientRecordAdd").setArg(paramMap).setGroup(groupAlias);
    }
    
    public CommandTask clientRecordAdd(Class<? extends DravedorForm> formClass, String groupAlias, List<Long> recIds,ClientRecordAddLocation location) {
    	FormDataSourceGroupArg arg = new FormDataSourceGroupArg();
    	arg.groupAlias = groupAlias;
    	// recordCounts takes the list size, so a null list throws here.
    	arg.recordCounts = recIds.size();
    	
    	Map<String, Object> map = new HashMap<String, Object>();
    	// The whole list goes under the single entry "0" as a list of Longs, unlike the single-id
    	// overloads and clientRecordRefresh, which put one entry per id with the id as text; for
    	// example, [1, 2, 3] gives recordCounts 3 and {"0": {"recId": [1, 2, 3]}}.
    	map.put("recId", recIds);
    	
    	Map<String, Object> arg_arg = new HashMap<String, Object>();
    	arg_arg.put("0", map);
    	
    	arg.arg = arg_arg;
    	String formId = GOTHelper.getEntityId(formClass);
    	FormDataSourceGroupResult result = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormById(formId).doRecordRestore(arg);
    	Map<String,Object> paramMap = new HashMap<String, Object>();
    	paramMap.put("location", location.name());
    	paramMap.put("data",result );

    	return this.addTask("clientRecordAdd").setArg(paramMap).setGroup(groupAlias);
    }
    
    /**
     * 通知客户端更新界面的数据源界面行上的数据
     * @param formClass form的类型
     * @param groupAlias 数据源的groupAlias
     * @param recId 记录对应的recId
     */
    public CommandTask clientRecordRefresh(Class<? extends DravedorForm> formClass, String groupAlias, long recId) {
    	// Wraps the single id in a one-element array and delegates, so all three overloads end in
    	// the array version.
    	long[] recIds = new long[]{recId};
    	return clientRecordRefresh(formClass,groupAlias,recIds);
    }
    /**
     * 通知客户端更新界面的数据源界面行上的数据
     * @param formClass form的类型
     * @param groupAlias 数据源的groupAlias
     * @param recIds 记录对应的recId集合
     */
    public CommandTask clientRecordRefresh(Class<? extends DravedorForm> formClass, String groupAlias, List<Long> recIds) {
    	long[] rs;
    	// A null or empty list becomes a null array, which the array overload turns into a task
    	// with a null argument.
    	if(recIds == null || recIds.size() == 0) {
    		rs = null;
    	}
    	else {
    		int size = recIds.size();
			rs = new long[size];
			for(int i=0; i<size; i++) {
				// Each element is unboxed, so a null element throws NullPointerException.
				rs[i] = recIds.get(i);
			}
		}
    	return clientRecordRefresh(formClass,groupAlias,rs);
    }
    
    public CommandTask clientRecordRefresh(Class<? extends DravedorForm> formClass, String groupAlias, long[] recIds) {
    	FormDataSourceGroupResult result = null;
    	// Only a non-empty array triggers the server lookup; for null or empty input a task is
    	// still queued with a null argument and the group set.
    	if(recIds != null && recIds.length != 0) {
    		FormDataSourceGroupArg arg = new FormDataSourceGroupArg();
    		arg.groupAlias = groupAlias;
    		arg.recordCounts = recIds.length;
    		
    		Map<String, Object> arg_arg = new HashMap<String, Object>();
    		
    		// One entry per id, keyed by its position as text; for example, ids [7, 9] give
    		// recordCounts 2 and {"0": {"recId": "7"}, "1": {"recId": "9"}}.
    		for(int j=0;j<recIds.length;j++) {
    			Map<String, Object> map = new HashMap<String, Object>();
    	    	map.put("recId", new Long(recIds[j]).toString());
    	    	arg_arg.put(new Integer(j).toString(), map);
    		}
    		
    		
    		arg.arg = arg_arg;
    		
    		result = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormById(GOTHelper.getEntityId(formClass)).doRecordRestore(arg);
    	}
    	else {
    		result = null;
    	}
    	
    	return this.addTask("clientRecordRefresh").setArg(result).setGroup(groupAlias);
    }
    
    

	/**
     * 将另一个CommandResult合并到本CommandResult中
     * @param result 待合并的CommandResult
     */
    public void appendCommandResult(CommandResult result) {
    	// A null result or one with no tasks changes nothing.
    	if(result == null || result.tasks == null || result.tasks.isEmpty()) {
    		return;
    	}
    	else {
    		// The same task objects are appended, not copies, so both results hold them and a
    		// change to one of those tasks shows up in both.
    		this.tasks.addAll(result.tasks);
    	}
    }
    /**
     * 通知刷新form的metadata
     * @param formId form的标识
     * @return 执行command
     */
    public CommandTask sysReinitForm(String formId) {
    	return this.addTask("sysReinitForm").setArg(formId);
    }
    /**
     * 通知客户端显示消息，包含标题与消息
     * @param title 标题
     * @param info 消息
     * @return 执行command
     */
    public CommandTask showInfo(String title,String info) {
    	// Title and message are wrapped together in a ShowInfoArg for one task.
    	ShowInfoArg arg = new ShowInfoArg();
    	arg.title = title;
    	arg.info = info;
    	return this.addTask("showInfo").setArg(arg);
    }
    /**
     * 请求刷新工作流工具栏
     * @param toolBarPermission 工具栏权限
     */
    public CommandTask updateWorkflowToolBar(Map<String, Object> toolBarPermission) {
    	return this.addTask("updateWorkflowToolBar").setArg(toolBarPermission);
    }

    /**
     * 传递命令给客户端以进行打印操作
     *
     * @param printReportArg 打印操作参数
     */
    public void printReport(PrintReportArg printReportArg) {
        // Steps run in a fixed order: collect the report templates, fail if there are none, store
        // them on the argument, call addBatch, register the print task and store its id, and only
        // then queue the command, so the queued argument already carries the report list and the
        // print task id.
        Objects.requireNonNull(printReportArg, "打印参数不允许为空");
        ReportManager reportManager = ObjectContainer.getInstance(ReportManager.class);
        List reports = new ArrayList<>();
        List<String> printReportList = printReportArg.getPrintReports();
        //获取打印格式集合
        if (printReportList.isEmpty()) {
            // An empty list of report names asks ReportManager for every report of the form by
            // passing null as the name; otherwise the reports are gathered name by name into one
            // list.
            reports.addAll(reportManager.getReportsByForm(printReportArg.getFormId(), null, printReportArg.getDisplayValue()));
        } else {
            printReportList.forEach(reportName ->
                    reportManager.getReportsByForm(printReportArg.getFormId(), reportName, printReportArg.getDisplayValue())
                            .forEach(reports::add));
        }
        //没有打印模板
        if(reports == null || reports.isEmpty()) {
            // With no report found, the error names the form's id and title as read from
            // GOTManager, and nothing is registered or queued.
            GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(printReportArg.getFormId());
            throw new ERPException(ERPExceptionType.ERROR,
                    String.format("打印失败：画面【%s %s】不存在有效的打印格式", formEntity.getId(), formEntity.getFormTitle()));
        }
        //存储打印任务
        printReportArg.setReportList(reports);
        printReportArg.addBatch();
        // registerPrintTask receives the print-button flag and the query parameters and returns
        // the id the client gets through the argument.
        String printTaskId = reportManager.registerPrintTask(printReportArg.isPrintButtonEnable(), printReportArg.getQueryParameters());
        printReportArg.setPrintTaskId(printTaskId);
        //添加打印任务
        this.addTask("printReport").setArg(printReportArg);
    }
    /**
     * 请求刷新Lookup
     */
    public CommandTask lookupRefresh() {
    	return this.addTask("lookupRefresh");
    }
    /**
     * 用于控制工具栏显隐
     */
    public CommandTask updateToolbarVisible(boolean visible) {
    	// The command name starts with a capital U, unlike the other command names here.
    	return this.addTask("UpdateToolbarVisible").setArg(visible);
    }
    /**
     * 获取CommandTask列表
     */
    @Deprecated
    public List<CommandTask> getCommandTasks() {
    	// Returns the live list, not a copy, so changes made through it change the queue; after
    	// clearTasks the list returned earlier is no longer the one in use.
    	return this.tasks;
    }
    /**
     * 获取CommandTask列表
     */
    public List<CommandTask> getTasks() {
    	return this.tasks;
    }
	/**
     * 根据Predicate删除匹配的CommandTask
     */
    public void removeTask(Predicate<CommandTask> predicate) {
    	 // Removes through the iterator so that deleting while looping does not throw
    	 // ConcurrentModificationException; the remaining tasks keep their order.
    	 ListIterator<CommandTask> iterator = tasks.listIterator();
         while (iterator.hasNext())
         {
        	 CommandTask task = iterator.next();
             // A null predicate removes nothing.
             if (predicate != null && predicate.test(task))
             {
                 iterator.remove();
             }
         }
    }
    
}
