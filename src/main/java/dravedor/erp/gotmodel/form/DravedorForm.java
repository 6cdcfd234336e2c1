/*
 * Serves as the base for a designed form on the server. init() looks up the form's metadata node
 * from the runtime class's entity name, then builds the plugin subforms, data sources, editor data
 * types, the lookup-validation exemptions and the registry of callable methods. Client requests
 * then arrive through the final do* methods. Each first records an operation log, then hands off
 * either to a data-source group chosen by alias or, by reflection, to a method whose name is built
 * from the control name, such as buttonOK_x, modifiedEditor_x or lookup_x. Proxies and published
 * events append tasks to the proxy context's shared CommandResult before the form's own override
 * adds its tasks. Every do* method reads state that init() sets, so init() must run first.
 */
package dravedor.erp.gotmodel.form;

import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.logging.Log;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.logging.utils.OperationUtils;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.GOTModel;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.event.form.AfterInitEvent;
import dravedor.erp.gotmodel.event.form.BeforeInitEvent;
import dravedor.erp.gotmodel.event.form.LookupEditorEvent;
import dravedor.erp.gotmodel.event.form.ModifiedEditorEvent;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroup;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupArg;
import dravedor.erp.gotmodel.form.datasource.FormDataSourceGroupResult;
import dravedor.erp.gotmodel.form.datasource.FormDataSources;
import dravedor.erp.gotmodel.form.dialog.DialogValues;
import dravedor.erp.gotmodel.form.plugins.radio.RadioRefreshArg;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandArgMethodInfo;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.form.remote.CommandTask;
import dravedor.erp.gotmodel.form.remote.FormItemPropertyArg;
import dravedor.erp.gotmodel.form.remote.FormParam;
import dravedor.erp.gotmodel.form.remote.OpenMainFormArg;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Property_Boolean;
import dravedor.erp.gotmodel.gotnode.GOT_Property_FormDataSourceType;
import dravedor.erp.gotmodel.gotnode.GOT_Property_FormType;
import dravedor.erp.gotmodel.gotnode.GOT_Property_PluginType;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.gotnode.dynamic.FormItemRegistry;
import dravedor.erp.gotmodel.gotnode.dynamic.form.FormItemDefinition;
import dravedor.erp.gotmodel.gotnode.dynamic.form.FormItemMethod;
import dravedor.erp.gotmodel.query.QueryBuilder;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.query.QueryOrderByItem;
import dravedor.erp.gotmodel.query.QueryRelationItem;
import dravedor.erp.gotmodel.query.QueryTable;
import dravedor.erp.gotmodel.query.QueryWhereItem;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.gotmodel.table.DravedorRecordHelper;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;
import dravedor.erp.gotmodel.util.DravedorFormUtils;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Each subclass is bound to one form definition through its class. Entry points named do* are
 * final and reach user code only by reflection on method names, so a handler is picked up just by
 * declaring a public method with the expected name and parameters.
 */
public class DravedorForm implements GOTModel {

	/**
	 * Receives the warnings from plugin class loading and the debug-level failures from background
	 * log writing and page location.
	 */
	private static Logger log = Logger.getLogger(DravedorForm.class);

	/**
	 * Null until init() copies the id from the form's metadata node; plugin subforms are given the
	 * parent's id directly in loadPluginForms.
	 */
	private String formId = null;
	/**
	 * True when the metadata form type is WorkFlow; set once in init().
	 */
	private boolean workflow = false;

	// DravedorForm定义的数据
	private FormDataSources formDataSources;
	/**
	 * Built by collectFormMethods: reflected methods are added as found, while default entries are
	 * added only when isInList finds no entry of that name yet.
	 */
	private List<CommandArgMethodInfo> commandArgMethods;
	/**
	 * Starts as an empty list in init() and is handed out as is by getListControlProperty.
	 */
	private List<FormItemPropertyArg> listControlProperty;
	/**
	 * Editor names whose relation lookups return the typed value unchanged instead of throwing
	 * when no referenced record exists; filled by initLookupNotValidate and setLookupNotValidate.
	 */
	private List<String> lookupNotValidateEditors;
	
	// Form编辑器的数据类型
	private Map<String, DravedorDataType> mapEditorType;

	// Form插件相关
	private boolean pluginFormFlag;
	/**
	 * Set only on plugin subforms, which have no data sources of their own; the temporary-data
	 * methods use it to reach the parent's data sources.
	 */
	private DravedorForm parentForm;
	/**
	 * XML text of the root element of the plugin's entity file for this form, kept on the plugin
	 * subform.
	 */
	private String pluginFormXml;
	/**
	 * Plugin subforms keyed by plugin definition name; the dialog, button and main-form fallbacks
	 * look plugins up by that same key.
	 */
	private Map<String, DravedorForm> pluginForms;

	/**
	 * 返回当前Form的ID
	 * 
	 * @return
	 */
	public String getFormId() {
		return formId;
	}

	/**
	 * 是否工作流Form，已过时
	 * 
	 * @return
	 */
	@Deprecated
	public boolean isWorkflow() {
		return workflow;
	}

	/** 以下为公共方法，供设计器使用 */

	/**
	 * 底层初始化Form方法，设计器使用，不要调用
	 */
	public final void init() {
		// The entity name comes from the concrete subclass, so the subclass decides which GOT_Form
		// node this instance serves.
		String formName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(getClass());
		// 获取将要初始化的Form元数据节点及ID
		GOT_Form formEntity = (GOT_Form) (ObjectContainer.getInstance(GOTManager.class)
				.getEntityByName(GOT_Form.class, formName));
		// formId must be set before loadPluginForms and the init* helpers, because each of them
		// reads it.
		formId = formEntity.getId();
		workflow = formEntity.getFormType() == GOT_Property_FormType.WorkFlow;

		// 装载Form插件
		pluginForms = loadPluginForms(formEntity);

		// 获取将要初始化的Form(数据源相关)元数据节点ID
		formDataSources = FormDataSources.create(formEntity.getId());
		// The guard allows FormDataSources.create to return null; the back-reference lets the data
		// sources reach this form.
		if (formDataSources != null) {
			formDataSources.form = this;
		}
		// The order is required: these helpers read formId, and collectFormMethods ends in
		// collectDataSourceMethods, which walks formDataSources, so it must come after the data
		// sources are created.
		initEditorTypes();
		initLookupNotValidate();
		collectFormMethods();
		// Lists the form's control properties; the list starts empty on every init().
		listControlProperty = new ArrayList<FormItemPropertyArg>();
	}

	/**
	 * Only forms created in the "app" layer look for plugins. For each plugin of the form's
	 * solution that has an entity file for formId, the class name is built by convention and
	 * loaded in that plugin's own class loader. For example, plugin "p1" with simple name "Order"
	 * gives "p1.layers.plg.forms.Order.Form_Order". A missing class or a failed construction is
	 * logged as a warning and that plugin is skipped. The returned map is never null, so callers
	 * can iterate it without checks.
	 */
	private Map<String, DravedorForm> loadPluginForms(GOT_Form solutionFormEntity) {
		Map<String, DravedorForm> solutionPluginFormInstances = new ConcurrentHashMap<String, DravedorForm>();

		// Forms from any other layer get an empty map, so every plugin fallback elsewhere finds
		// nothing.
		if ("app".equals(solutionFormEntity.getCreatedLayer())) {
			// 查找所有的方案插件定义信息(SolutionPluginDefinition)
			String solutionName = GOTDom4jUtils.getNamespaceById(solutionFormEntity.getId());
			List<SolutionPluginDefinition> solutionPluginDefinitions = ObjectContainer
					.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
			for (SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions) {
				// 判断方案插件是否针对当前Form存在插件Form
				File entityFile = solutionPluginDefinition.getEntityFile(formId);
				if (entityFile != null && entityFile.exists()) {
					Element solutionPluginFormEntityElement = FileUtils.readFileToDocument(entityFile).getRootElement();
					// The simple form name taken from the entity XML fills both slots of the
					// conventional class name below.
					String solutionPluginFormSimpleName = GOTDom4jUtils
							.getSimpleValue(solutionPluginFormEntityElement.attributeValue("name"));
					String solutionPluginFormClassName = String.format("%s.layers.plg.forms.%s.Form_%s",
							solutionPluginDefinition.getName(), solutionPluginFormSimpleName,
							solutionPluginFormSimpleName);
					try {
						// 每个方案插件拥有自己的类加载器，隔离装载
						LayerAppClassLoader solutionPluginClassLoader = ClassUtils
								.getSolutionPluginClassLoader(solutionPluginDefinition.getName());
						Class<?> solutionPluginFormClass = solutionPluginClassLoader
								.loadClass(solutionPluginFormClassName);
						try {
							// Needs an accessible no-argument constructor. The instance does not
							// go through init(); only the four fields below are set.
							DravedorForm solutionPluginForm = (DravedorForm) solutionPluginFormClass.newInstance();
							solutionPluginForm.formId = solutionFormEntity.getId();
							// pluginFormFlag makes afterInit skip the radio defaults and routes
							// temporary-data calls to parentForm.
							solutionPluginForm.pluginFormFlag = true;
							solutionPluginForm.parentForm = this;
							solutionPluginForm.pluginFormXml = solutionPluginFormEntityElement.asXML();
							// Keyed by plugin name; a second entity file for the same plugin would
							// replace the earlier instance.
							solutionPluginFormInstances.put(solutionPluginDefinition.getName(), solutionPluginForm);
						} catch (InstantiationException | IllegalAccessException e) {
							log.warn(String.format("方案插件【%s】Form【%s】对应Java类【%s】实例构造错误",
									solutionPluginDefinition.getName(), solutionFormEntity.getName(),
									solutionPluginFormClassName), e);
						}
					} catch (ClassNotFoundException e) {
						log.warn(String.format("方案插件【%s】Form【%s】对应Java类【%s】不存在",
								solutionPluginDefinition.getName(), solutionFormEntity.getName(),
								solutionPluginFormClassName), e);
					}
				}
			}
		}
		return solutionPluginFormInstances;
	}

	/**
	 * Returns null for editors bound to a data source and for unknown names; valid only after
	 * init().
	 */
	public DravedorDataType getEditorType(String controlName) {
		return mapEditorType.get(controlName);
	}

	/**
	 * Records the declared data type of each editor item not bound to a data source.
	 * doModifiedEditor uses it to convert the client's string values before handlers see them.
	 */
	private void initEditorTypes() {
		mapEditorType = new HashMap<String, DravedorDataType>();
		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		List<GOT_Form.FormDesign.FormItem> formItems = form.getFormDesign().getFormItems();
		for (GOT_Form.FormDesign.FormItem formItem : formItems) {
			if (formItem instanceof GOT_Form.FormDesign.FormItem_Editor) {
				GOT_Form.FormDesign.FormItem_Editor formItemEditor = (GOT_Form.FormDesign.FormItem_Editor) formItem;
				if (formItemEditor.getRefDataSource() == null) {
					// The cast assumes the metadata editor's data type is a DravedorDataType
					// value.
					DravedorDataType dataType = (DravedorDataType) formItemEditor.getDataType();
					mapEditorType.put(formItemEditor.getName(), dataType);
				}
			}
		}
	}

	/**
	 * Only editors that explicitly set validateLookup to False are exempted; editors that leave it
	 * unset keep validation.
	 */
	private void initLookupNotValidate() {
		lookupNotValidateEditors = new ArrayList<>();
		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		List<GOT_Form.FormDesign.FormItem_EditorString> editorStringList = form.getFormDesign()
				.getFormItemsByType(GOT_Form.FormDesign.FormItem_EditorString.class);
		for (GOT_Form.FormDesign.FormItem_EditorString editorString : editorStringList) {
			GOT_Property_Boolean validateLookup = editorString.getValidateLookup();
			if (validateLookup == GOT_Property_Boolean.False) {
				lookupNotValidateEditors.add(editorString.getName());
			}
		}
	}
	
	/**
	 * Lets code exempt an editor at run time; the list is created on demand and a name is stored
	 * once, so repeated calls have no further effect.
	 */
	public void setLookupNotValidate(String editorName) {
		if (lookupNotValidateEditors == null) {
			lookupNotValidateEditors = new ArrayList<>();
		}
		if (!lookupNotValidateEditors.contains(editorName)) {
			lookupNotValidateEditors.add(editorName);
		}
	}

	/**
	 * 底层beforeInit方法，设计器使用，不要调用
	 * 
	 * @param arg
	 * @return
	 */
	public final CommandResult doBeforeInit(CommandArg arg) {
		// Order of contributions: event listeners fill the event's CommandResult, which becomes
		// the returned result; the form's own beforeInit is appended next, then each plugin's.
		this.recordOperationLog("doBeforeInit", null, null, null, null);
		BeforeInitEvent beforeInitEvent = new BeforeInitEvent(formId, arg);
		ApplicationEventHelper.publishApplicationEvent(beforeInitEvent);
		CommandResult result = beforeInitEvent.getCommandResult();
		result.appendCommandResult(beforeInit(arg));
		// getMethod also finds an inherited public beforeInit, so the declaring-class test is what
		// limits the call to plugins that actually override it.
		this.pluginForms.entrySet().forEach((entry) -> {
			try {
				Method beforeInitMethod = entry.getValue().getClass().getMethod("beforeInit", CommandArg.class);
				if (beforeInitMethod.getDeclaringClass() != DravedorForm.class
						&& beforeInitMethod.getDeclaringClass() != DravedorForm.class) {
					try {
						result.appendCommandResult((CommandResult) beforeInitMethod.invoke(entry.getValue(), arg));
					} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
						// The exception leaves the forEach, so plugins not yet visited are not
						// called.
						throw new ERPException(ERPExceptionType.ERROR,
								String.format("方案插件【%s】Form【%s】beforeInit方法执行错误", entry.getKey(),
										this.formId),
								e);
					}
				}
			} catch (NoSuchMethodException | SecurityException e) {

			}
		});
		return result;
	}

	/**
	 * 用户覆写的beforeInit方法
	 * 
	 * @param arg
	 * @return
	 */
	public CommandResult beforeInit(CommandArg arg) {
		// Default does nothing; subclasses override it to return startup tasks.
		CommandResult result = new CommandResult();
		return result;
	}

	/**
	 * Writes two records per operation. One is a pipe-separated line on a background task, built
	 * from the form's metadata. The other is an audit entry written on the caller's thread through
	 * Log.logDravedorForm. Any failure in the background line is caught and logged at debug level,
	 * so logging never fails the request.
	 */
	private void recordOperationLog(final String operationId, final String formDataSourceName,
			final String formDataSourceFieldName, final String formItemName, final String remark) {
		// Read here, before the task is submitted, so the value comes from the request thread
		// rather than the thread that later runs the task.
		final String traceId = ThreadLocalManager.getTraceId();
		// runAsync without an executor uses the common ForkJoinPool, so the request does not wait
		// for the metadata lookups below.
		CompletableFuture.runAsync(() -> {
			try {
				StringBuilder logMessageBuilder = new StringBuilder();
				final String separator = "|";
				// Field order of the resulting line:
				// server|trace|formId|formName|title|opId|opName|dataSource|tableId|tableName|tableLabel|fieldId|fieldName|fieldLabel|itemName|itemLabel|remark.
				// StringBuilder writes absent values as the text "null".
				logMessageBuilder.append(ServerStat.getStat().getServerStatId()).append(separator).append(traceId)
						.append(separator);

				// 跟踪操作的主体
				logMessageBuilder.append(formId).append(separator);
				// Form名称、Form标题
				GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
				// The NullPointerException thrown for an unknown form is caught below, so that log
				// line is dropped.
				Objects.requireNonNull(form, String.format("无效的Form【%s】", formId));
				logMessageBuilder.append(form.getName()).append(separator);
				logMessageBuilder.append(form.getFormTitle()).append(separator);

				// 操作编码和名称
				logMessageBuilder.append(operationId).append(separator)
						.append(OperationUtils.getOperationName(operationId)).append(separator);

				// 操作的FormDataSource
				logMessageBuilder.append(formDataSourceName).append(separator);
				// FormDataSource对应的表相关信息
				String tableId = null, tableName = null, tableLabel = null;
				String tableFieldId = null, tableFieldName = null, tableFieldLabel = null;
				// The table and field columns stay null when no data source name is given, as in
				// the form-level operations.
				if (StringUtils.isNotBlank(formDataSourceName)) {
					// A group alias passed by the do* methods is looked up here as a data-source
					// name.
					GOT_Form.FormDataSource formDataSource = form.getFormDataSourceByName(formDataSourceName);
					Objects.requireNonNull(formDataSource,
							String.format("无效的FormDataSource【%s %s】", formId, formDataSourceName));
					GOT_Table dataSourceRefTable = formDataSource.getRefTable();
					tableId = dataSourceRefTable.getId();
					tableName = dataSourceRefTable.getName();
					tableLabel = dataSourceRefTable.getLabel();

					// FormDataSource字段对应的表字段相关信息
					if (StringUtils.isNotBlank(formDataSourceFieldName)) {
						GOT_Form.FormDataSource.FormDataSourceField formDataSourceField = formDataSource
								.getDataSourceFieldByName(formDataSourceFieldName);
						// Field resolution falls back in three steps. It tries the data-source
						// field name, then a table field with that name mapped back to its
						// data-source field, then the last dotted segment. For example, "p1.Qty"
						// is looked up as the table field "Qty".
						if (formDataSourceField == null) {
							GOT_Table.TableField tableField = dataSourceRefTable
									.getTableFieldByName(formDataSourceFieldName);
							if (tableField != null) {
								formDataSourceField = formDataSource.getDataSourceFieldByTableFieldId(tableField.getId());
							}
							if (formDataSourceField == null) {
								String formDataSourceFieldSimpleName = formDataSourceFieldName;
								if (formDataSourceFieldName.contains(".")) {
									formDataSourceFieldSimpleName = formDataSourceFieldName
											.substring(formDataSourceFieldName.lastIndexOf('.') + 1);
									tableField = dataSourceRefTable.getTableFieldByName(formDataSourceFieldSimpleName);
									// Reached only for dotted names; an unknown last segment ends
									// the log line through the catch below.
									Objects.requireNonNull(tableField,
											String.format("无效FormDataSourceField【%s %s %s】", formId, formDataSourceName,
													formDataSourceFieldName));
									formDataSourceField = formDataSource
											.getDataSourceFieldByTableFieldId(tableField.getId());
								}
							}
						}
						Objects.requireNonNull(formDataSourceField,
								String.format("无效FormDataSourceField【%s %s %s】", formId, formDataSourceName,
										formDataSourceFieldName));
						GOT_Table.TableField tableField = formDataSourceField.getRefTableField();
						tableFieldId = tableField.getId();
						tableFieldName = tableField.getName();
						// The label comes from the data-source field, which may differ from the
						// table field's label.
						tableFieldLabel = formDataSourceField.getLabel();
					}
				}
				logMessageBuilder.append(tableId).append(separator).append(tableName).append(separator)
						.append(tableLabel).append(separator);
				logMessageBuilder.append(tableFieldId).append(separator).append(tableFieldName).append(separator)
						.append(tableFieldLabel).append(separator);

				// 操作的FormItem名称和标题
				logMessageBuilder.append(formItemName).append(separator);
				// Only editors and buttons carry a label here; any other item, or no item, leaves
				// an empty label column.
				GOT_Form.FormDesign.FormItem formItem = form.getFormDesign().getFormItemByName(formItemName);
				String formItemLabel = "";
				if (formItem instanceof GOT_Form.FormDesign.FormItem_Editor) {
					formItemLabel = ((GOT_Form.FormDesign.FormItem_Editor) formItem).getLabel();
				} else if (formItem instanceof GOT_Form.FormDesign.FormItem_ButtonBase) {
					formItemLabel = ((GOT_Form.FormDesign.FormItem_ButtonBase) formItem).getLabel();
				}
				logMessageBuilder.append(formItemLabel).append(separator);

				// 操作备注信息
				logMessageBuilder.append(remark);
				// A fixed logger name, separate from this class's logger, so these operation lines
				// can be routed on their own.
				Logger.getLogger("dravedor.erp.framework.logging.DravedorForm").info(logMessageBuilder.toString());
			} catch (Throwable e) {
				log.debug(String.format("DravedorForm日志记录错误：%s", formId), e);
			}
		});

		// 记录审计日志
		String dataArea = DataAreaHelper.getCurrentDataArea();
		// The user columns stay null when no UserSession is bound to the thread.
		String userId = null;
		String userName = null;
		String clientSessionId = null;
		// The client request id is read from a thread-local property under a fixed key and may be
		// null.
		String requestUUID = (String) ThreadLocalManager.getProperty("Goongqi_Client_Request_Id");
		UserSession userSession = UserSession.current();
		if (userSession != null) {
			userId = userSession.getUserId();
			userName = userSession.getUserName();
			clientSessionId = userSession.getUserSessionId();
		}
		// Written synchronously with the raw arguments, with no metadata resolution, so it is
		// recorded even when the background line fails.
		Log.logDravedorForm(ServerStat.getStat().getServerStatId(), dataArea, userId, userName, clientSessionId,
				requestUUID, new Date(), operationId, formId, formDataSourceName, formDataSourceFieldName, formItemName,
				remark);
	}

	/**
	 * 底层afterInit方法，设计器使用，不要调用
	 * 
	 * @param arg
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public final CommandResult doAfterInit(CommandArg arg) {
		// Builds on the proxy context's shared CommandResult. Proxies add first, then
		// AfterInitEvent listeners, then this form's afterInit, then plugin overrides. Finally the
		// tmpRecord* tasks are turned into data changes. Because proxies and listeners add first,
		// the radio defaults in afterInit can see and respect what they already set.
		this.recordOperationLog("doAfterInit", null, null, null, null);
		GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		List<DravedorFormProxy> formProxys = ObjectContainer.getInstance(DravedorFormProxyManager.class)
				.getProxys(formEntity);
		formProxys.forEach((formProxy) -> {
			// A proxy that returns null adds nothing.
			CommandResult result = formProxy.afterInit(formEntity, arg);
			if (result != null) {
				DravedorFormProxy.getProxyContext().getCommandResult().appendCommandResult(result);
			}
		});
		// The same object that later lookups through getProxyContext() return, so afterInit's
		// duplicate checks see everything appended up to here.
		CommandResult result = DravedorFormProxy.getProxyContext().getCommandResult();
		AfterInitEvent afterInitEvent = new AfterInitEvent(formId, arg);
		ApplicationEventHelper.publishApplicationEvent(afterInitEvent);
		result.appendCommandResult(afterInitEvent.getCommandResult());
		// An override may return null; the result is then left as built so far.
		CommandResult afterInitResult = afterInit(arg);
		if (afterInitResult != null) {
			result.appendCommandResult(afterInitResult);
		}
		this.pluginForms.entrySet().forEach((entry) -> {
			try {
				Method afterInitMethod = entry.getValue().getClass().getMethod("afterInit", CommandArg.class);
				// Plugins are called only when their afterInit is declared in a class that neither
				// is DravedorForm nor directly extends it.
				if (afterInitMethod.getDeclaringClass() != DravedorForm.class
						&& afterInitMethod.getDeclaringClass().getSuperclass() != DravedorForm.class) {
					try {
						result.appendCommandResult((CommandResult) afterInitMethod.invoke(entry.getValue(), arg));
					} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
						throw new ERPException(ERPExceptionType.ERROR,
								String.format("方案插件【%s】Form【%s】afterInit方法执行错误", entry.getKey(),
										this.formId),
								e);
					}
				}
			} catch (NoSuchMethodException | SecurityException e) {

			}
		});
		// Must run after every contributor has added tasks, so that temporary-record tasks from
		// any of them are carried out.
		handleTmpRecordTasks(result);
		return result;
	}

	/**
	 * 用户覆写的afterInit方法
	 * 
	 * @param arg
	 * @return
	 */
	public CommandResult afterInit(CommandArg arg) {
		// Default behaviour, skipped for plugin subforms because their parent does it. Each Radio
		// plugin item bound to a data source through an enum column gets two tasks: SET_DATA to
		// fill its options from the enum, then SELECT_ITEM to choose one. Each task is added only
		// if the proxy context has no matching refreshPlugin task for that control yet.
		CommandResult result = new CommandResult();
		if (!pluginFormFlag) {
			// 自动初始化Radio插件的选项
			GOT_Form formNode = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
			List<GOT_Form.FormDesign.FormItem_Plugin> radioPluginFormItems = formNode.getFormDesign()
					.getFormItemsByType(GOT_Form.FormDesign.FormItem_Plugin.class);
			for (GOT_Form.FormDesign.FormItem_Plugin radioPluginFormItem : radioPluginFormItems) {
				if (radioPluginFormItem.getPluginType() == GOT_Property_PluginType.Radio
						&& radioPluginFormItem.getRefDataSource() != null) {
					GOT_Table.TableField tableField = radioPluginFormItem.getDataColumnRefTableField();
					if (tableField instanceof GOT_Table.TableFieldEnum) {
						GOT_Enum enumEntity = ((GOT_Table.TableFieldEnum) tableField).getEnumEntity();
						// Checks the shared proxy-context result, not the local result, so options
						// already set by a proxy or an AfterInitEvent listener are not sent twice.
						if (DravedorFormProxy.getProxyContext().getCommandResult().getTasks().stream().filter((task) -> {
							return "refreshPlugin".equals(task.getCmd())
									&& radioPluginFormItem.getName().equals(task.getControl());
						}).filter((task) -> {
							return task.getArg() instanceof RadioRefreshArg
									&& "SET_DATA".equals(((RadioRefreshArg) task.getArg()).opr);
						}).count() == 0) {
							RadioRefreshArg radioSetDataRefreshArg = DravedorFormUtils.buildRadioRefreshArg(enumEntity,
									true);
							result.refreshPlugin_Radio(radioPluginFormItem.getName(), radioSetDataRefreshArg);
							// The default selection is considered only when this method has just
							// added the options itself.
							if (DravedorFormProxy.getProxyContext().getCommandResult().getTasks().stream()
									.filter((task) -> {
										return "refreshPlugin".equals(task.getCmd())
												&& radioPluginFormItem.getName().equals(task.getControl());
									}).filter((task) -> {
										return task.getArg() instanceof RadioRefreshArg
												&& "SELECT_ITEM".equals(((RadioRefreshArg) task.getArg()).opr);
									}).count() == 0) {
								RadioRefreshArg radioSelectRefreshArg = new RadioRefreshArg();
								radioSelectRefreshArg.opr = "SELECT_ITEM";
								// Forms opened from a main form select the same literal that
								// doPluginRadioItemSelect handles by dropping the enum filter;
								// other callers select the first enum item's id.
								if (arg != null && arg.formParam != null
										&& arg.formParam.callerType == FormParam.CallerType.MainForm) {
									radioSelectRefreshArg.arg = "00000";
								} else {
									radioSelectRefreshArg.arg = ((GOT_Enum.GOT_EnumItem) enumEntity.getEnumItems()
											.get(0)).getId();
								}
								result.refreshPlugin_Radio(radioPluginFormItem.getName(), radioSelectRefreshArg);
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * 用户覆写的formClosing方法
	 * 
	 * @param arg
	 * @return
	 */
	public CommandResult formClosing(CommandArg arg) {
		// Default adds no tasks; subclasses override it to react before the form closes.
		CommandResult result = new CommandResult();
		return result;
	}

	/**
	 * 用户覆写的formClosed方法
	 * 
	 * @param arg
	 */
	public void formClosed(CommandArg arg) {
	}

	/**
	 * 底层recordNew方法，客户端调用
	 * 
	 * @param commandArg
	 * @param arg
	 * @return
	 */
	public final FormDataSourceGroupResult doRecordNew(CommandArg commandArg, FormDataSourceGroupArg arg) {
		// The group is found by exact alias; the alias also fills the log's data-source column.
		this.recordOperationLog("doRecordNew", arg.groupAlias, null, null, null);
		return formDataSources.groups.get(arg.groupAlias).doRecordNew(commandArg, arg);
	}

	/**
	 * 底层doDataTip方法，客户端调用
	 * 
	 * @param groupAlias
	 * @param fieldName
	 * @param arg
	 * @return
	 */
	public final String doDataTip(String groupAlias, String fieldName, CommandArg arg) {
		// A null alias sends the request to a form-level dataTip_ method; otherwise the group with
		// that alias handles it.
		this.recordOperationLog("doDataTip", groupAlias, fieldName, null, null);
		if (groupAlias == null) {
			return invokeDataTip(fieldName, arg);
		} else {
			return formDataSources.groups.get(groupAlias).doDataTip(fieldName, arg);
		}
	}

	/**
	 * 底层doDialog方法，客户端调用
	 * 
	 * @param dialogId
	 * @param okOrCancel
	 * @param arg
	 * @return
	 */
	public final CommandResult doDialog(String dialogId, String okOrCancel, CommandArg arg) {
		// The remark joins the two values with "|", for example "confirm|OK".
		this.recordOperationLog("doDialog", null, null, null, String.format("%s|%s", (Object) dialogId, (Object) okOrCancel));
		Method method;
		try {
			// The method name joins both values. For example, okOrCancel "OK" and dialogId
			// "confirm" look up dialogOK_confirm(CommandArg). argObject is replaced with the
			// parsed dialog values just before the call.
			method = this.getClass().getMethod("dialog" + okOrCancel + "_" + dialogId, CommandArg.class);
			arg.argObject = new DialogValues(arg.argObject).getValues();
			return (CommandResult) method.invoke(this, arg);
		} catch (NoSuchMethodException e) {
			// Plugin dialog ids carry the plugin key before "$", with "_" in place of ".". For
			// example, "p1_ext$ask" is sent to plugin "p1.ext" under the same method name.
			if (dialogId.contains("$")) {
				String pluginId = dialogId.substring(0, dialogId.indexOf("$")).replace("_", ".");
				DravedorForm pluginForm = this.pluginForms.get(pluginId);
				if (pluginForm != null) {
					try {
						method = pluginForm.getClass().getMethod("dialog" + okOrCancel + "_" + dialogId,
								CommandArg.class);
						arg.argObject = new DialogValues(arg.argObject).getValues();
						return (CommandResult) method.invoke(pluginForm, arg);
					} catch (NoSuchMethodException e1) {

					} catch (SecurityException | IllegalAccessException | IllegalArgumentException
							| InvocationTargetException ex) {
						throw new ERPException(ex);
					}
				}
			}
			// Reached when neither this form nor the plugin has the method; the original lookup
			// failure is wrapped.
			throw new ERPException(e);
		} catch (Exception e) {
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}
			throw new ERPException(e);
		}

	}

	/**
	 * 调用dataTip方法
	 * 
	 * @param fieldName
	 * @param arg
	 * @return
	 */
	private String invokeDataTip(String fieldName, CommandArg arg) {
		// Dots in the field name become underscores, so "ds.Code" calls dataTip_ds_Code. A missing
		// method yields an empty string, not null. Errors thrown by the handler are unwrapped so
		// that an ERPException reaches the client unchanged.
		Method method;
		try {
			method = this.getClass().getMethod("dataTip_" + fieldName.replace('.', '_'), CommandArg.class);
			return (String) method.invoke(this, arg);
		} catch (NoSuchMethodException e) {
			return "";
		} catch (Exception e) {
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				Throwable t = ite.getTargetException();
				if (t instanceof ERPException) {
					throw (ERPException) t;
				}
				throw new ERPException(t);
			}
			throw new ERPException("获取字段提示信息(DataTip)时出现错误", e);
		}
	}

	/**
	 * 调用openLookup方法
	 * 
	 * @param fieldName
	 * @param arg
	 * @return
	 */
	private CommandResult invokeOpenLookup(String fieldName, CommandArg arg) {
		// Unlike invokeDataTip, there is no missing-method branch: NoSuchMethodException ends in
		// the final wrap with the lookup error message.
		Method method;
		try {
			method = this.getClass().getMethod("openLookup_" + fieldName.replace('.', '_'), CommandArg.class);
			return (CommandResult) method.invoke(this, arg);
		} catch (Exception e) {
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				Throwable t = ite.getTargetException();
				if (t instanceof ERPException) {
					throw (ERPException) t;
				}
				throw new ERPException(t);
			}
			throw new ERPException("打开下拉窗口时出现错误", e);
		}
	}

	/**
	 * 底层fieldModified方法，客户端调用
	 * 
	 * @param editorName
	 * @param fieldName
	 * @param oldValue
	 * @param newValue
	 * @param commandArg
	 * @param arg
	 * @return
	 */
	public final FormDataSourceGroupResult doFieldModified(String editorName, String fieldName, Object oldValue,
			Object newValue, CommandArg commandArg, FormDataSourceGroupArg arg) {
		// Passes the editor, field and both values unchanged to the group named by arg.groupAlias.
		this.recordOperationLog("doFieldModified", arg.groupAlias, fieldName, null, null);
		FormDataSourceGroup formDataSourceGroup = formDataSources.groups.get(arg.groupAlias);
		return formDataSourceGroup.doFieldModified(editorName, fieldName, oldValue, newValue, commandArg, arg);
	}

	/**
	 * 底层recordSave方法，客户端调用
	 * 
	 * @param commandArg
	 * @param arg
	 * @return
	 */
	public final FormDataSourceGroupResult doRecordSave(CommandArg commandArg, FormDataSourceGroupArg arg) {
		this.recordOperationLog("doRecordSave", arg.groupAlias, null, null, null);
		return formDataSources.groups.get(arg.groupAlias).doRecordSave(commandArg, arg);
	}

	/**
	 * 底层recordDelete方法
	 * 
	 * @param commandArg
	 * @param arg
	 * @return
	 */
	public final FormDataSourceGroupResult doRecordDelete(CommandArg commandArg, FormDataSourceGroupArg arg) {
		this.recordOperationLog("doRecordDelete", arg.groupAlias, null, null, null);
		return formDataSources.groups.get(arg.groupAlias).doRecordDelete(commandArg, arg);
	}

	/**
	 * Has no CommandArg, unlike the other record operations, and passes only the group argument
	 * on.
	 */
	public final FormDataSourceGroupResult doRecordRestore(FormDataSourceGroupArg arg) {
		this.recordOperationLog("doRecordRestore", arg.groupAlias, null, null, null);
		return formDataSources.groups.get(arg.groupAlias).doRecordRestore(arg);
	}

	/**
	 * 底层executeQuery方法，客户端调用
	 * 
	 * @param groupAlias
	 * @param queryObject
	 * @param dataPaging
	 * @param pageIndex
	 * @return
	 */
	public final FormDataSourceGroupResult executeQuery(CommandArg arg, String groupAlias, Object queryObject,
			boolean dataPaging, int pageIndex, int pageSize, boolean isHhhdlzk) {
		// The remark is empty for paged queries and holds a fixed marker when all rows are
		// fetched. An unknown alias fails here with an ERROR-type ERPException.
		this.recordOperationLog("doExecuteQuery", groupAlias, null, null, dataPaging ? "" : "全取");
		FormDataSourceGroup formDataSourceGroup = formDataSources.groups.get(groupAlias);
		if (formDataSourceGroup == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("数据源组【%s】不存在", groupAlias));
		}
		return formDataSourceGroup.executeQuery(arg, queryObject, dataPaging, pageIndex, pageSize, isHhhdlzk);
	}

	/**
	 * 获取SQL语句中SELECT之后,FROM之前的字段列表
	 *
	 * @param sql
	 * @return
	 */
	private ArrayList<String> parseSelectFields(String sql) {
		// Returns the trimmed items between the first "SELECT" and the first "FROM", matched
		// case-sensitively. For example, "SELECT t.a, t.b FROM X t" gives ["t.a", "t.b"]. The
		// "#null#" text, or a missing keyword, gives null.
		if ("#null#".equals(sql)) {
			return null;
		}
		int from = sql.indexOf("SELECT");
		int to = sql.indexOf("FROM");

		if ((from == -1) || (to == -1)) {
			return null;
		}
		// The 6 skips the length of "SELECT" itself.
		sql = sql.substring(from + 6, to);
		String[] ds = sql.split(",");
		ArrayList<String> list = new ArrayList<>();

		for (int i = 0; i < ds.length; i++) {
			list.add(ds[i].trim());
		}
		return list;
	}

	/**
	 * 底层lookupRefresh方法，客户端调用
	 * 
	 * @param commandArg
	 * @param groupAlias
	 * @param fieldName
	 * @param baseTableName
	 * @param tableRecord
	 * @param filedName
	 * @param filedValue
	 * @param queryTable
	 * @param dataPaging
	 * @param pageSize
	 * @return
	 */
	public Object doLookupRefresh(CommandArg commandArg, String groupAlias, String fieldName, String baseTableName,
			Object tableRecord, String filedName, String filedValue, QueryTable queryTable, boolean dataPaging,
			int pageSize) {
		// A non-null tableRecord must be a Map; it is turned into the record class registered for
		// baseTableName. A form-level lookupRefresh override, when present, handles every group.
		// Without one, a null alias gives null and any other alias is handed to that group, which
		// also gets the field name and paging settings.
		this.recordOperationLog("doLookupRefresh", groupAlias, filedName, null, null);
		DravedorRecord baseRecord;
		if (tableRecord == null) {
			baseRecord = null;
		} else {
			Class<?> cls = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Table,
					baseTableName);
			baseRecord = DravedorRecordHelper.castRecord((Map<String, Object>) (tableRecord), (Class<? extends DravedorRecord>) cls);
		}

		Method method;
		try {
			method = this.getClass().getMethod("lookupRefresh", CommandArg.class, String.class, DravedorRecord.class,
					String.class, String.class, QueryTable.class);
			try {
				// The record is passed already converted, and errors are wrapped without
				// unwrapping the invocation target.
				return method.invoke(this, commandArg, baseTableName, baseRecord, filedName, filedValue, queryTable);
			} catch (Exception e) {
				if (e instanceof ERPException) {
					throw (ERPException) e;
				}
				throw new ERPException(e);
			}

		} catch (NoSuchMethodException e) {
			if (groupAlias == null) {
				return null;
			} else {
				return formDataSources.groups.get(groupAlias).doLookupRefresh(commandArg, baseTableName, baseRecord,
						filedName, filedValue, queryTable, fieldName, dataPaging, pageSize);
			}
		}

	}

	/**
	 * 底层lookup方法，客户端调用
	 * 
	 * @param commandArg
	 * @param groupAlias
	 * @param fieldName
	 * @param filedName
	 * @param filedValue
	 * @param tableRecord
	 * @param queryObject
	 * @param dataPaging
	 * @param pageIndex
	 * @return
	 */
	public final FormDataSourceGroupResult doLookup(CommandArg commandArg, String groupAlias, String fieldName,
			String filedName, String filedValue, Object tableRecord, Object queryObject, boolean dataPaging,
			int pageIndex, int pageSize, boolean isHhhdlzk) {
		// With a group alias the group handles everything. With a null alias this is a free
		// lookup. It parses the client's query, lets LookupEditorEvent listeners adjust it, and
		// calls lookup_<filedName> if one exists; a handler that sets dataResult ends the lookup.
		// Otherwise, when the first page is requested with a value, it tries to move the start
		// offset to the page holding that value, then runs the query.
		this.recordOperationLog("doLookup", groupAlias, filedName, null, null);
		if (groupAlias == null) {
			Method method = null;
			try {
				QueryTable qt = QueryBuilder.getQueryTableFromObject(queryObject);
				FormDataSourceGroupResult result = new FormDataSourceGroupResult();
				try {
					Map<String, String> mapEditors = null;
					if (commandArg != null)
						mapEditors = commandArg.mapEditors;
					ApplicationEventHelper
							.publishApplicationEvent(new LookupEditorEvent(formId, filedName, mapEditors, qt, commandArg));
					try {
						method = this.getClass().getMethod("lookup_" + filedName, CommandArg.class, String.class,
								QueryTable.class, FormDataSourceGroupResult.class);
					} catch (NoSuchMethodException e) {
						// 用户没有重写下拉方法
					}
					if (method != null) {
						// The handler fills the shared result; leaving dataResult null asks for
						// the default query below.
						method.invoke(this, commandArg, filedValue, qt, result);
					}
				} catch (Exception e) {
					if (e instanceof ERPException) {
						throw (ERPException) e;
					}
					if (e instanceof InvocationTargetException) {
						InvocationTargetException ite = (InvocationTargetException) e;
						Throwable t = ite.getTargetException();
						if (t instanceof ERPException) {
							throw (ERPException) t;
						}
						throw new ERPException(t);
					}
					throw new ERPException("lookup时出现错误", e);
				}
				if (result.dataResult != null) {
					return result;
				}

				// 字段名直接拼入HQL，只接受合法的字段名
				if (pageIndex == 0 && StringUtils.isNotBlank(filedValue) && filedName != null
						&& filedName.matches("[\\w.$]+")) {
					try {
						// Locating a page is tried only on a plain query: no joins and at most one
						// where item.
						if (qt.queryJoins.isEmpty() && (qt.queryWhere.isEmpty() || qt.queryWhere.size() == 1)) {
							String hql = String.format("select RecId from %s t  where t.%s=?",
									MappingUtils.getMappingEntityName(qt.tableName), filedName);

							List<Object> params = new ArrayList<Object>();

							params.add(filedValue);

							// Finds the record id of the row whose field equals the typed value;
							// no match leaves the page unchanged.
							Long recId = (Long) DAOHelper.getUniqueResult(hql, params.toArray());

							if (recId != null) {
								hql = String.format("select t.RecId from %s as t ",
										MappingUtils.getMappingEntityName(qt.tableName), filedName);
								Object[] queryParams = new Object[] {};
								// Only a single Boolean where item is reproduced in the ranking
								// query; other where types are left out of it.
								if (qt.queryWhere.size() == 1) {
									QueryWhereItem queryWhereItem = qt.queryWhere.get(0);
									if (queryWhereItem.fieldType == DravedorDataType.TypeBoolean) {
										if (queryWhereItem.fieldName == null
												|| !queryWhereItem.fieldName.matches("[\\w.$]+")) {
											throw new ERPException(String.format("无效的字段名：%s",
													queryWhereItem.fieldName));
										}
										hql += String.format(" where t.%s=?", queryWhereItem.fieldName);
										queryParams = new Object[] { Boolean.parseBoolean(queryWhereItem.fieldValue) };
									}
								}
								StringBuffer orderByBuffer = new StringBuffer();
								// Repeats the client's ordering so that the row positions match
								// the page the client will show. For example, Code ASC then Name
								// DESC gives "order by Code ASC,Name DESC".
								for (final QueryOrderByItem orderByItem : qt.queryOrderBy) {
									if (orderByItem.fieldName == null || !orderByItem.fieldName.matches("[\\w.$]+")) {
										throw new ERPException(String.format("无效的字段名：%s", orderByItem.fieldName));
									}
									orderByBuffer.append(",").append(orderByItem.fieldName).append(" ")
											.append(orderByItem.orderBy.name());
								}
								if (orderByBuffer.length() > 0) {
									hql += " order by " + orderByBuffer.substring(1);
								} else {
									hql += " order by RecId asc";
								}

								List<Long> rowIds = DAOHelper.getPropertiesList(hql, queryParams);

								// For example, pageSize 20 and row index 45 give 45/20 = 2, so
								// pageIndex becomes 40. From here on pageIndex holds a row offset,
								// not a page number. A record not in the list gives -1/20 = 0,
								// which keeps offset 0.
								long rowIndex = rowIds.indexOf(recId);
								long pageIndex1 = rowIndex / pageSize;
								pageIndex = ((int) pageIndex1) * pageSize;
							}
						}
					} catch (Exception e) {
						// Locating the page is optional: any failure only logs at debug level, and
						// the query runs with pageIndex as it stood.
						log.debug("自动下拉画面定位数据所在数据页失败", e);
					}
				}

				// A null HQL object returns a result with no data rows, though startIndex is still
				// set.
				QueryHqlObject qho = QueryBuilder.createQueryHqlObject(qt);
				if (qho != null) {
					String hql = qho.hql;
					result.groupAlias = qt.aliasName;
					result.aliasList = parseSelectFields(hql);
					boolean isDistinct = false;
					// A single select item beginning with "DISTINCT " marks a distinct query. For
					// example, "SELECT DISTINCT t.Code FROM ..." gives ["DISTINCT t.Code"].
					if (result.aliasList.size() == 1 && result.aliasList.get(0).indexOf("DISTINCT ") == 0) {
						isDistinct = true;
					}
					result.fillResultByExecuteQuery(qho, dataPaging, pageIndex, pageSize, isHhhdlzk, isDistinct);
				}
				// The client receives the adjusted offset, so a located value shows up on its own
				// page.
				result.startIndex = pageIndex;
				return result;
			} catch (Exception e) {
				if (e instanceof ERPException) {
					throw (ERPException) e;
				}
				if (e instanceof InvocationTargetException) {
					InvocationTargetException ite = (InvocationTargetException) e;
					Throwable t = ite.getTargetException();
					if (t instanceof ERPException) {
						throw (ERPException) t;
					}
					throw new ERPException(t);
				}
				throw new ERPException("lookup时出现错误", e);
			}
		} else {
			/* 系统数据源下拉处理 */
			return formDataSources.groups.get(groupAlias).doLookup(commandArg, fieldName, filedName, filedValue,
					tableRecord, queryObject, dataPaging, pageIndex, pageSize, isHhhdlzk);
		}
	}

	/**
	 * 底层formClosing方法，客户端调用
	 * 
	 * @return
	 */
	public final CommandResult doFormClosing(CommandArg arg) {
		// Logs, then hands straight to the overridable formClosing.
		this.recordOperationLog("doFormClosing", null, null, null, null);
		return formClosing(arg);
	}

	/**
	 * 底层formClosed方法，客户端调用
	 */
	public final void doFormClosed(CommandArg arg) {
		// After the user's formClosed, every root data source of Temporary type is emptied, so
		// temporary rows do not outlive the form. cleanTemporaryData throws for a name that is not
		// a known data-source alias.
		this.recordOperationLog("doFormClosed", null, null, null, null);
		formClosed(arg);
		GOT_Form formNode = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		formNode.getFormDataSourceRoots().stream().filter((ds) -> {
			return ds.getFormDataSourceType() == GOT_Property_FormDataSourceType.Temporary;
		}).forEach((ds) -> {
			cleanTemporaryData(ds.getName());
		});
	}

	/**
	 * 底层buttonOK方法，客户端调用
	 * 
	 * @param buttonName
	 * @param arg
	 * @return
	 */
	public final CommandResult doButtonOK(String buttonName, CommandArg arg) {
		// Dotted button names are turned into a method name: "a.b.c" becomes buttonOK_a_b$c, and
		// "save" becomes buttonOK_save. Only this direct path passes its result through
		// handleTmpRecordTasks. If no method is found, the plugin form is tried, then the
		// form-item registry, and finally null is returned.
		this.recordOperationLog("doButtonOK", null, null, buttonName, null);
		Method method;
		try {
			if (buttonName.indexOf(".") != -1) {
				String methodName = String.format("%s$%s", buttonName.substring(0, buttonName.lastIndexOf("."))
						.replace(".", "_"), buttonName.substring(buttonName.lastIndexOf(".") + 1));
				method = this.getClass().getMethod("buttonOK_" + methodName, CommandArg.class);
			} else {
				method = this.getClass().getMethod("buttonOK_" + buttonName, CommandArg.class);
			}
			CommandResult result = (CommandResult) method.invoke(this, arg);
			handleTmpRecordTasks(result);
			return result;
		} catch (NoSuchMethodException e) {
			// 设计器中是否存在按钮信息，如果存在再按正常方式处理
			GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
			GOT_Form.FormDesign.FormItem buttonFormItem = formEntity.getFormDesign().getFormItemByName(buttonName);
			// The plugin fallback applies only to a button created in the "plg" layer on a form
			// created in the "app" layer.
			if ("app".equals(formEntity.getCreatedLayer()) && buttonFormItem != null
					&& "plg".equals(buttonFormItem.getCreatedLayer())) {
				// The namespace of the button's id is the plugin key under which loadPluginForms
				// stored the subform.
				String solutionPluginName = GOTDom4jUtils.getNamespaceById(buttonFormItem.getId());
				if (solutionPluginName != null && this.pluginForms.containsKey(solutionPluginName)) {
					DravedorForm solutionPluginForm = this.pluginForms.get(solutionPluginName);
					try {
						// The plugin's method joins the plugin key, with "_" for ".", and the
						// button's simple name: buttonOK_p1_ext$Ok.
						Method buttonOKMethod = solutionPluginForm.getClass()
								.getMethod(String.format("buttonOK_%s$%s", solutionPluginName.replace(".", "_"),
										GOTDom4jUtils.getSimpleValue(buttonFormItem.getName())), CommandArg.class);
						return (CommandResult) buttonOKMethod.invoke(solutionPluginForm, arg);
					} catch (NoSuchMethodException e1) {

					} catch (Exception ex) {
						if (ex instanceof ERPException) {
							throw (ERPException) ex;
						}
						if (ex instanceof InvocationTargetException) {
							InvocationTargetException ite = (InvocationTargetException) ex;
							Throwable t = ite.getTargetException();
							if (t instanceof ERPException) {
								throw (ERPException) t;
							}
							throw new ERPException(t);
						}
						throw new ERPException("调用按钮时出错", ex);
					}
				}
			}

			// Breadth-first walk over the registered form items. The first method named
			// buttonOK_<buttonName> whose only parameter is a CommandArg is invoked.
			LinkedList<FormItemDefinition> formItemDefinitions = new LinkedList<FormItemDefinition>(
					ObjectContainer.getInstance(FormItemRegistry.class).getFormItems(formId));
			while (true) {
				FormItemDefinition formItemDefinition = formItemDefinitions.poll();
				if (formItemDefinition == null) {
					break;
				}
				List<FormItemMethod> formItemMethods = formItemDefinition.getFormItemMethods();
				for (FormItemMethod formItemMethod : formItemMethods) {
					if (formItemMethod.getMethodName().equals("buttonOK_" + buttonName)) {
						// TODO:还有判断返回值是否CommandResult？
						Class<?>[] parameterTypes = formItemMethod.getParameterTypes();
						if (parameterTypes != null && parameterTypes.length == 1
								&& parameterTypes[0] == CommandArg.class) {
							try {
								return (CommandResult) formItemMethod.invoke(arg);
							} catch (Exception ex) {
								if (ex instanceof ERPException) {
									throw (ERPException) ex;
								}
								if (ex instanceof InvocationTargetException) {
									InvocationTargetException ite = (InvocationTargetException) ex;
									Throwable t = ite.getTargetException();
									if (t instanceof ERPException) {
										throw (ERPException) t;
									}
									throw new ERPException(t);
								}
								throw new ERPException("调用按钮时出错", ex);
							}
						}
					}
				}
				formItemDefinitions.addAll(formItemDefinition.getChildFormItemDefinitions());
			}
			// No handler anywhere: the click does nothing and returns null.
			return null;
		} catch (Exception e) {
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				Throwable t = ite.getTargetException();
				if (t instanceof ERPException) {
					throw (ERPException) t;
				}
				throw new ERPException(t);
			}
			throw new ERPException("调用按钮时出错", e);
		}

	}

	/**
	 * 底层tabPageChanged方法，客户端调用
	 * 
	 * @param tabPageName
	 * @param arg
	 * @return
	 */
	public final CommandResult doTabPageChanged(String tabPageName, CommandArg arg) {
		// Calls tabPageChanged_<name> when present; a missing method means the change needs no
		// server response and returns null.
		this.recordOperationLog("doTabPageChanged", null, null, tabPageName, null);
		Method method;
		try {
			method = this.getClass().getMethod("tabPageChanged_" + tabPageName, CommandArg.class);
			return (CommandResult) method.invoke(this, arg);
		} catch (NoSuchMethodException e) {
			return null;
		} catch (Exception e) {
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				Throwable t = ite.getTargetException();
				if (t instanceof ERPException) {
					throw (ERPException) t;
				}
				throw new ERPException(t);
			}
			throw new ERPException("响应Tab页切换事件的逻辑出现错误", e);
		}
	}

	/**
	 * 底层pluginRadioItemSelect方法，客户端调用
	 * 
	 * @param pluginRadioName
	 * @param arg
	 * @return
	 */
	public final CommandResult doPluginRadioItemSelect(String pluginRadioName, CommandArg arg) {
		// Writes no operation log. Proxies contribute first, then a pluginRadioItemSelect_<name>
		// override declared to return CommandResult is used. Without one, and only when no task
		// has been queued, the default filters the radio's data source by the chosen enum item and
		// re-runs the query. A name that is not a plugin item fails with a WARN-type ERPException.
		GOT_Form formNode = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		GOT_Form.FormDesign.FormItem formItem = formNode.getFormDesign().getFormItemByName(pluginRadioName);
		if (formItem != null && formItem instanceof GOT_Form.FormDesign.FormItem_Plugin) {
			GOT_Form.FormDesign.FormItem_Plugin radioPluginFormItem = (GOT_Form.FormDesign.FormItem_Plugin) formItem;
			List<DravedorFormProxy> formProxys = ObjectContainer.getInstance(DravedorFormProxyManager.class)
					.getProxys(formNode);
			for (DravedorFormProxy formProxy : formProxys) {
				CommandResult result = formProxy.radioItemSelect(radioPluginFormItem, arg);
				if (result != null) {
					DravedorFormProxy.getProxyContext().getCommandResult().appendCommandResult(result);
				}
			}
			CommandResult result = DravedorFormProxy.getProxyContext().getCommandResult();

			Method pluginRadioItemSelectMethod = null;
			try {
				pluginRadioItemSelectMethod = this.getClass()
						.getMethod(String.format("pluginRadioItemSelect_%s", pluginRadioName), CommandArg.class);
			} catch (NoSuchMethodException e) {

			}
			// The declared return type must be CommandResult itself; a method with any other
			// return type leads to the default branch below.
			if (pluginRadioItemSelectMethod != null
					&& pluginRadioItemSelectMethod.getReturnType() == CommandResult.class) {
				try {
					CommandResult commandResult = (CommandResult) pluginRadioItemSelectMethod.invoke(this, arg);
					if (commandResult != null) {
						result.appendCommandResult(commandResult);
					}
				} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					throw new ERPException(ERPExceptionType.WARN,
							String.format("响应Radio切换事件错误：%s", pluginRadioName), e);
				}
			} else if (DravedorFormProxy.getProxyContext().getCommandResult() == null
					|| DravedorFormProxy.getProxyContext().getCommandResult().getTasks().isEmpty()) {
				GOT_Form.FormDataSource dataSource = radioPluginFormItem.getRefDataSource();
				GOT_Table.TableField dataColumn = radioPluginFormItem.getDataColumnRefTableField();
				if (dataSource != null && dataColumn != null && dataColumn instanceof GOT_Table.TableFieldEnum) {
					// Edits the client's current query for the radio's data source rather than
					// building a new one.
					QueryTable queryTable = arg.getGroupInfo(dataSource.getName()).getFormQuery();

					// This literal, which afterInit selects for main-form callers, removes the
					// enum filter so all rows show.
					if ("00000".equals(arg.argObject)) {
						QueryWhereItem whereItem = queryTable.findWhereItem(dataColumn.getName());
						if (whereItem != null) {
							queryTable.queryWhere.remove(whereItem);
						}
					} else {
						GOT_Enum enumEntity = (GOT_Enum) dataColumn.getExtendsEntity();
						// argObject is taken to be an enum item id; an unknown id leaves the
						// filter unchanged but the query still runs again.
						GOT_Enum.GOT_EnumItem enumItem = enumEntity.getEnumItem((String) arg.argObject);
						if (enumItem != null) {
							QueryWhereItem whereItem = queryTable.findOrCreateWhereItem(dataColumn.getName());
							// The filter stores the enum item's value as an Integer, not its id.
							whereItem.setValue(Integer.valueOf(enumItem.getValue()));
						}
					}
					// Tasks are queued in order: first update the client's query, then run it.
					result.updateCurrentQuery(queryTable);
					result.executeQuery();
				}
			}
			return result;
		} else {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("响应Radio切换错误，无效的的Radio名称%s", pluginRadioName));
		}
	}

	/**
	 * Converts a typed value to the stored field value of the referenced record when the data type
	 * has a relation; otherwise newValue comes back unchanged. The check is always on, so a
	 * missing referenced record throws here. Only the data type id and newValue affect the result.
	 */
	@SuppressWarnings("unchecked")
	public final Object doDialogModifiedEditor(String editorType, Object oldValue, Object newValue, String dataTypeId,
			CommandArg arg) {
		GOT_DataType extendsEntity = (GOT_DataType) ObjectContainer.getInstance(GOTManager.class)
				.getDataType(dataTypeId);
		if (extendsEntity instanceof GOT_DataTypeString) {
			GOT_DataTypeString dataTypeString = (GOT_DataTypeString) extendsEntity;
			if (dataTypeString.getDataTypeRelation() != null) {
				newValue = formatRelationValue(dataTypeString, (String) newValue, true, true);
			}
		}
		return newValue;
	}

	/**
	 * 底层modifiedEditor方法，客户端调用
	 * 
	 * @param editorName
	 * @param oldValue
	 * @param newValue
	 * @param arg
	 * @return
	 */
	public final CommandResult doModifiedEditor(String editorName, Object oldValue, Object newValue, CommandArg arg) {
		// Handles an edit in an editor. Values typed by the editor are first converted from
		// strings. For relation-backed string editors, the raw new value is kept and newValue
		// becomes the referenced record's field value; a missing record throws unless the editor
		// is exempt. The event and then modifiedEditor_<name> add tasks. If the normalized value
		// differs from what was typed, a write-back task is put first.
		this.recordOperationLog("doModifiedEditor", null, null, editorName, null);
		
		DravedorDataType type = mapEditorType.get(editorName);
		if (type != null) {
			// The (String) casts assume the client sends both values as strings when the editor
			// has a declared type.
			oldValue = DataTypeHelper.cast(type, (String) oldValue, false, true);
			newValue = DataTypeHelper.cast(type, (String) newValue, false, true);
		}
		
		String origNewValue = null;
		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		GOT_Form.FormDesign.FormItem formItem = form.getFormDesign().getFormItemByName(editorName);
		if (formItem instanceof GOT_Form.FormDesign.FormItem_Editor) {
			GOT_Form.FormDesign.FormItem_Editor formItemEditor = (GOT_Form.FormDesign.FormItem_Editor) formItem;
			GOT_Entity extendsEntity = ObjectContainer.getInstance(GOTManager.class)
					.getEntity(formItemEditor.getExtendsRefEntityId());
			if (extendsEntity instanceof GOT_DataTypeString) {
				GOT_DataTypeString dataTypeString = (GOT_DataTypeString) extendsEntity;
				if (dataTypeString.getDataTypeRelation() != null) {
					// The raw value is what the event and the final comparison see; handlers get
					// the converted value.
					origNewValue = (String) newValue;
					/*不校验：如果当前字段的Lookup校验参数设为false*/
					if (this.lookupNotValidateEditors.contains(editorName)) {
						// Exempt editors still convert a value that is found; only a missing
						// record is let through unchanged.
						newValue = formatRelationValue(dataTypeString, (String) newValue, true, false);
					}else {
						newValue = formatRelationValue(dataTypeString, (String) newValue, true, true);
					}
				}
			}
		}

		// origNewValue is null for editors without a relation.
		ModifiedEditorEvent modifiedEditorEvent = new ModifiedEditorEvent(formId, editorName, oldValue, origNewValue,
				arg);
		ApplicationEventHelper.publishApplicationEvent(modifiedEditorEvent);
		CommandResult result = modifiedEditorEvent.getCommandResult();

		Method method;
		try {
			method = this.getClass().getMethod("modifiedEditor_" + editorName, CommandArg.class, Object.class,
					Object.class);
			CommandResult methodResult = (CommandResult) method.invoke(this, arg, oldValue, newValue);
			if (methodResult != null) {
				// Only the handler's tasks are merged into the event's result; other parts of the
				// handler's result are not copied.
				result.getTasks().addAll(methodResult.getTasks());
			}
		} catch (NoSuchMethodException e) {
		} catch (Exception e) {
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				Throwable t = ite.getCause();
				if (t instanceof ERPException) {
					throw (ERPException) t;
				}
				throw new ERPException("修改值时出现错误", t);
			}
			throw new ERPException("修改值时出现错误", e);
		}
		// A null result from the event is replaced, so a write-back task can still be added.
		if (result == null) {
			result = new CommandResult();
		}
		// For example, typed " A01 " that resolves to "A01" differs, so "A01" is written back.
		if (origNewValue != null && !origNewValue.equals(newValue)) {
			result.doWriteEditor(editorName, newValue);
			// Rotating by one moves the write-back task just added to the front: [a, b, write]
			// becomes [write, a, b]. The client therefore writes the value before running the
			// handler's tasks.
			rotateTasks(result, 1);
		}
		return result;
	}

	/**
	 * A null or blank input returns "" without any lookup, so clearing an editor never fails.
	 * Otherwise the value is trimmed and looked up. A missing record throws when isCheck is set,
	 * and otherwise returns the trimmed input. A found record returns its reference field value
	 * when isFormat is set; otherwise the trimmed input comes back.
	 */
	private static String formatRelationValue(GOT_DataTypeString dataType, String fieldValue, boolean isFormat, boolean isCheck) {
		if (fieldValue == null) {
			return "";
		}
		fieldValue = fieldValue.trim();
		if ("".equals(fieldValue)) {
			return "";
		}
		DravedorRecord lookupRecord = findRelationRecord(dataType, fieldValue);
		if (lookupRecord == null) {
			/*校验：只报错*/
			if (isCheck) {
				throw new ERPException("引用的数据不存在");
			}
			return fieldValue;
		}
		if (isFormat) {
			Object value = DravedorRecordHelper.getFieldValue(lookupRecord, dataType.getRefField().getName());
			return (String) value;
		} else {
			return fieldValue;
		}
	}

	/**
	 * Builds a query like "from E t where t.Code=:autoFlag0 AND t.Kind='A' AND t.Active=true". The
	 * typed value is bound as a named parameter, while each fixed relation item is put into the
	 * text as a literal. Every relation item must be a fixed item, or the cast fails. At most one
	 * row is read, and it is returned only when exactly one comes back.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static DravedorRecord findRelationRecord(GOT_DataTypeString dataType, String fieldValue) {
		GOT_DataTypeString.DataTypeRelation dataTypeRelation = dataType.getDataTypeRelation();
		List relationItems = dataTypeRelation.getRelationItems();
		String fixed = "";
		for (GOT_DataTypeString.DataTypeRelation.DataTypeRelationItemFixed dataTypeRelationItemFixed : (List<GOT_DataTypeString.DataTypeRelation.DataTypeRelationItemFixed>) relationItems) {
			String fixedFieldValue = dataTypeRelationItemFixed.getFixedValue();
			GOT_Table.TableField refTableField = dataTypeRelationItemFixed.getRefTableField();
			// Boolean, long, decimal and enum literals are left bare; every other type is wrapped
			// in single quotes.
			if (refTableField.getDravedorDataType() != DravedorDataType.TypeBoolean
					&& refTableField.getDravedorDataType() != DravedorDataType.TypeLong
					&& refTableField.getDravedorDataType() != DravedorDataType.TypeDecimal
					&& refTableField.getDravedorDataType() != DravedorDataType.TypeEnum) {
				fixedFieldValue = "'".concat(fixedFieldValue).concat("'");
			}
			String fixedFieldName = refTableField.getName();
			fixed += String.format(" AND t.%s=%s", fixedFieldName, fixedFieldValue);
		}
		String hql = String.format("from %s t where t.%s=:autoFlag0 %s",
				MappingUtils.getMappingEntityName(dataType.getRefTable().getName()), dataType.getRefField().getName(),
				fixed);
		Map<String, Object> params = new HashMap<>();
		params.put("autoFlag0", fieldValue);
		// Offset 0 and limit 1 mean only the first match counts.
		List<DravedorRecord> list = DAOHelper.getRecordList(DravedorRecord.class, hql, params, 0, 1);
		DravedorRecord record = null;
		if (list != null && list.size() == 1) {
			record = list.get(0);
		}
		return record;
	}

	/**
	 * Moves the last count tasks to the front and keeps both groups in order. For example, [a, b,
	 * c, d] with count 1 becomes [d, a, b, c]. Nothing changes when the result or its tasks are
	 * null, when count is 0 or less, or when size <= count.
	 */
	private void rotateTasks(CommandResult result, int count) {
		if (result == null)
			return;
		if (count <= 0)
			return;
		if (result.getTasks() == null)
			return;
		int size = result.getTasks().size();
		if (size <= count)
			return;
		List<CommandTask> list = new ArrayList<CommandTask>();
		for (int i = size - count; i < size; i++) {
			list.add(result.getTasks().get(i));
		}
		for (int i = 0; i < size - count; i++) {
			list.add(result.getTasks().get(i));
		}
		// The task list is refilled in place, so every other holder of that list sees the new
		// order.
		result.getTasks().clear();
		result.getTasks().addAll(list);
	}

	/**
	 * 底层activeRecord方法，客户端调用
	 * 
	 * @param groupAlias
	 * @param arg
	 * @return
	 */
	public final CommandResult doActiveRecord(String groupAlias, CommandArg arg) {
		// Returns null for an unknown alias. Otherwise proxies receive the group's main root
		// data-source node and add to the shared result. Then the main source's activeRecord is
		// called, then each plugin data source whose activeRecord is declared outside
		// FormDataSource.
		this.recordOperationLog("doActiveRecord", groupAlias, null, null, null);
		FormDataSourceGroup group = formDataSources.groups.get(groupAlias);
		if (group == null) {
			return null;
		}
		GOT_Form formNode = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		// The main source's id is expected to name a root data-source node; the cast fails
		// otherwise.
		GOT_Form.FormDataSourceRoot formDataSourceNode = (GOT_Form.FormDataSourceRoot) formNode
				.getFormDataSource(group.mainSource.id);
		List<DravedorFormProxy> formProxys = ObjectContainer.getInstance(DravedorFormProxyManager.class)
				.getProxys(formNode);
		formProxys.forEach((formProxy) -> {
			CommandResult result = formProxy.activeRecord(formDataSourceNode, arg);
			if (result != null) {
				DravedorFormProxy.getProxyContext().getCommandResult().appendCommandResult(result);
			}
		});
		CommandResult result = DravedorFormProxy.getProxyContext().getCommandResult();
		CommandResult activeRecordResult = group.mainSource.activeRecord(arg);
		if (activeRecordResult != null) {
			result.appendCommandResult(activeRecordResult);
		}
		/* 调用方案插件数据源activeRecord */
		group.mainSource.getSolutionPluginFormDataSources().entrySet().forEach((entry) -> {
			try {
				Method activeRecordMethod = entry.getValue().getClass().getMethod("activeRecord", CommandArg.class);
				if (activeRecordMethod.getDeclaringClass() != FormDataSource.class) {
					try {
						// A plugin error ends the loop through the thrown ERPException, so later
						// plugins are skipped.
						result.appendCommandResult((CommandResult) activeRecordMethod.invoke(entry.getValue(), arg));
					} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
						throw new ERPException(ERPExceptionType.ERROR,
								String.format("方案插件【%s】Form【%s】数据源【%s】activeRecord方法执行错误", entry.getKey(),
										this.formId, group.mainSource.id),
								e);
					}
				}
			} catch (NoSuchMethodException | SecurityException e) {

			}
		});
		return result;
	}

	/**
	 * 仅修饰符恰为public或protected、且参数中含有CommandArg的方法才算业务逻辑方法
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	private boolean isCommandArgMethod(Method method) {
		// The modifier set must be exactly public or exactly protected. For example, "public
		// final" or "public static" gives a different value, so such a method is not registered. A
		// CommandArg parameter may appear in any position.
		if (method == null) {
			return false;
		}
		if (method.getModifiers() != Modifier.PUBLIC && method.getModifiers() != Modifier.PROTECTED) {
			return false;
		}
		Class[] parms = method.getParameterTypes();
		boolean hasArg = false;
		for (Class parm : parms) {
			if (parm.equals(CommandArg.class)) {
				hasArg = true;
				break;
			}
		}
		if (!hasArg) {
			return false;
		}
		return true;
	}

	/**
	 * 获取业务逻辑方法列表
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	private void collectDataSourceMethods() {
		// For each group it registers the main source's own methods, then its lower-layer methods,
		// then matching plugin data-source methods, then default entries named after the group.
		// Defaults are added only where no entry of that name exists yet. Plugin methods are
		// registered against the main source instance.
		if (formDataSources != null) {
			Iterator itDs = formDataSources.groups.values().iterator();
			while (itDs.hasNext()) {
				FormDataSourceGroup group = (FormDataSourceGroup) itDs.next();
				Method[] methods = group.mainSource.getClass().getDeclaredMethods();
				for (Method method : methods) {
					if (isCommandArgMethod(method)) {
						CommandArgMethodInfo methodInfo = new CommandArgMethodInfo();
						methodInfo.setInfo(group.mainSource, method);
						commandArgMethods.add(methodInfo);
					}
				}

				// Lower layers are scanned after the main source's own methods, so methods of the
				// same name higher up win.
				collectLowerLayerMethods(commandArgMethods, group.mainSource, group.mainSource.getClass());
				/* 收集方案插件数据源方法 */
				group.mainSource.getSolutionPluginFormDataSources().entrySet().forEach((entry) -> {
					String solutionPluginName = entry.getKey();
					Class<?> solutionPluginFormClass = entry.getValue().getClass();
					Method[] declaredMethods = solutionPluginFormClass.getDeclaredMethods();
					if (declaredMethods != null && declaredMethods.length > 0) {
						for (Method method : declaredMethods) {
							/* 收集初级方案插件数据源modifiedField规范的方法 */
							if (isCommandArgMethod(method) && method.getName()
									.startsWith(String.format("modifiedField_%s$", entry.getKey().replace(".", "_")))) {
								Class<?>[] parameterTypes = method.getParameterTypes();
								if (parameterTypes == null || parameterTypes.length != 6
										|| parameterTypes[0] != CommandArg.class || parameterTypes[1] != Object.class
										|| parameterTypes[2] != Object.class || parameterTypes[3] != DravedorRecord.class
										|| parameterTypes[4] != DravedorRecord.class
										|| parameterTypes[5] != CommandResult.class) {
									// TODO:警告方法签名不正确
								} else {
									/* 校验是否存在FormDataSourceField */
									String formDataSourceFieldName = entry.getKey() + "."
											+ method.getName().substring(method.getName().indexOf("$") + 1);
									GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class)
											.getForm(formId);
									GOT_Form.FormDataSource formDataSource = formEntity
											.getFormDataSource(group.mainSource.id);
									// The name built just above joins the plugin key and the part
									// after "$": "modifiedField_p1_ext$Qty" becomes "p1.ext.Qty".
									// The method is registered only if the form defines a
									// data-source field of that name created in the "plg" layer.
									List<GOT_Form.FormDataSource.FormDataSourceField> formDataSourceFields = formDataSource
											.getDataSourceFields()
											.stream()
											.filter((formDataSourceField) -> formDataSourceField.getCreatedLayer()
													.equals("plg"))
											.filter((formDataSourceField) -> formDataSourceField.getName()
													.equals(formDataSourceFieldName))
											.collect(Collectors.toList());
									if (formDataSourceFields.size() > 0) {
										try {
											/* 判断二次开发是否存在与插件modifiedField的签名相同方法 */
											group.mainSource.getClass().getMethod(method.getName(), parameterTypes);
											log.warn(String.format(
													"方案Form【%s】modifiedField二次开发方法【%s】与插件【%s】方法签名冲突，方案方法优先",
													this.formId, method.getName(), entry.getKey()));
										} catch (NoSuchMethodException | SecurityException e) {
											CommandArgMethodInfo methodInfo = new CommandArgMethodInfo();
											methodInfo.setInfo(group.mainSource, method);
											commandArgMethods.add(methodInfo);
										}
									}
								}
							} else if (method.getName()
									.startsWith(String.format("mainForm_%s$", entry.getKey().replace(".", "_")))) {
								// Plugin main-form handlers must be public, return OpenMainFormArg
								// and take exactly (CommandArg, OpenMainFormArg); the
								// isCommandArgMethod rule is not applied here.
								if (Modifier.isPublic(method.getModifiers())
										&& method.getReturnType() == OpenMainFormArg.class) {
									Class<?>[] parameterTypes = method.getParameterTypes();
									if (parameterTypes != null && parameterTypes.length == 2
											&& parameterTypes[0] == CommandArg.class
											&& parameterTypes[1] == OpenMainFormArg.class) {
										CommandArgMethodInfo methodInfo = new CommandArgMethodInfo();
										methodInfo.setInfo(group.mainSource, method);
										commandArgMethods.add(methodInfo);
									}
								}
							}
						}
					}
				});
						
				CommandArgMethodInfo methodInfo;
				// These defaults are keyed by group alias, for example "g1.executeQuery", while
				// the field-level defaults below use the main source's alias.
				if (!CommandArgMethodInfo.isInList(commandArgMethods, group.groupAlias + ".linkActive")) {
					methodInfo = new CommandArgMethodInfo();
					methodInfo.methodName = group.groupAlias + ".linkActive";
					methodInfo.setAutoDefault(this);
					commandArgMethods.add(methodInfo);
				}
				if (!CommandArgMethodInfo.isInList(commandArgMethods, group.groupAlias + ".lookupRefresh")) {
					methodInfo = new CommandArgMethodInfo();
					methodInfo.methodName = group.groupAlias + ".lookupRefresh";
					methodInfo.setAutoDefault(this);
					commandArgMethods.add(methodInfo);
				}
				if (!CommandArgMethodInfo.isInList(commandArgMethods, group.groupAlias + ".executeQuery")) {
					methodInfo = new CommandArgMethodInfo();
					methodInfo.methodName = group.groupAlias + ".executeQuery";
					methodInfo.setAutoDefault(this);
					commandArgMethods.add(methodInfo);
				}
				if (!CommandArgMethodInfo.isInList(commandArgMethods, group.groupAlias + ".activeRecord")) {
					methodInfo = new CommandArgMethodInfo();
					methodInfo.methodName = group.groupAlias + ".activeRecord";
					methodInfo.setAutoDefault(this);
					commandArgMethods.add(methodInfo);
				}
				if (!CommandArgMethodInfo.isInList(commandArgMethods, group.groupAlias + ".clientActiveRecord")) {
					CommandArgMethodInfo mi = new CommandArgMethodInfo();
					mi.methodName = group.groupAlias + ".clientActiveRecord";
					mi.setAutoDefault(this);
					commandArgMethods.add(mi);
				}
				if (group.queryTable.queryJoins != null) {
					for (QueryTable qt : group.queryTable.queryJoins) {
						if (qt.output && qt.queryRelations != null) {
							for (QueryRelationItem qri : qt.queryRelations) {
								if (qri.relatedFieldName != null) {
									// For example, related field "Cust.Name" gives
									// "<alias>.modifiedField_Cust_Name", so changes to joined
									// display fields reach the server.
									String _name = group.mainSource.alias + ".modifiedField_"
											+ qri.relatedFieldName.replaceAll("[.]", "_");
									if (!CommandArgMethodInfo.isInList(commandArgMethods, _name)) {
										methodInfo = new CommandArgMethodInfo();
										methodInfo.methodName = _name;
										methodInfo.setAutoDefault(this);
										commandArgMethods.add(methodInfo);
									}
								}
							}
						}
					}
				}
				if (group.mainSource.lookupQho != null) {
					Iterator itL = group.mainSource.lookupQho.keySet().iterator();
					while (itL.hasNext()) {
						String fieldName = (String) itL.next();
						// Every field that has a lookup query gets a modifiedField default, so
						// editing it triggers server handling.
						String _name = group.mainSource.alias + ".modifiedField_" + fieldName.replaceAll("[.]", "_");
						if (!CommandArgMethodInfo.isInList(commandArgMethods, _name)) {
							CommandArgMethodInfo mi = new CommandArgMethodInfo();
							mi.methodName = _name;
							mi.setAutoDefault(this);
							commandArgMethods.add(mi);
						}
					}
				}
				if (group.mainSource.dataTipQho != null) {
					Iterator itT = group.mainSource.dataTipQho.keySet().iterator();
					while (itT.hasNext()) {
						String fieldName = (String) itT.next();
						// Every field with a data-tip query gets a dataTip default under the same
						// name scheme.
						String _name = group.mainSource.alias + ".dataTip_" + fieldName.replaceAll("[.]", "_");
						if (!CommandArgMethodInfo.isInList(commandArgMethods, _name)) {
							CommandArgMethodInfo mi = new CommandArgMethodInfo();
							mi.methodName = _name;
							mi.setAutoDefault(this);
							commandArgMethods.add(mi);
						}
					}
				}
			}

		}
	}

	/**
	 * Walks up the superclass chain and registers qualifying methods that no entry yet uses by
	 * name, so the most derived class wins and overloads of one name collapse to the first found.
	 * Each step skips one superclass whose package name ends in ".base". The walk stops at
	 * DravedorForm, FormDataSource or Object.
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	private void collectLowerLayerMethods(List<CommandArgMethodInfo> listMethods, Object instance, Class<?> cls) {
		Class lowerLayerClass = cls.getSuperclass();

		// Only one such class is skipped per step; the recursion goes on from the class after it.
		if (lowerLayerClass.getPackage().getName().endsWith(".base")) {
			lowerLayerClass = lowerLayerClass.getSuperclass();
		}

		if (lowerLayerClass.equals(DravedorForm.class) || lowerLayerClass.equals(FormDataSource.class)
				|| lowerLayerClass.equals(Object.class)) {
			return;
		}
		Method[] methods = lowerLayerClass.getDeclaredMethods();
		for (Method method : methods) {
			if (isCommandArgMethod(method)) {
				if (!CommandArgMethodInfo.isInList(listMethods, method.getName())) {
					CommandArgMethodInfo mi = new CommandArgMethodInfo();
					mi.setInfo(instance, method);
					listMethods.add(mi);
				}
			}
		}
		collectLowerLayerMethods(listMethods, instance, lowerLayerClass);
	}

	/**
	 * Builds the form's method registry in this order: its own declared methods, lower layers,
	 * form-level defaults, every method of registered form items, defaults for string editors with
	 * a string data type, plugin form methods the solution class lacks, and finally data-source
	 * methods. Entries added earlier take precedence for the default checks that test names.
	 */
	private void collectFormMethods() {
		// 通过反射来收集 DravedorForm 的业务逻辑方法
		commandArgMethods = new ArrayList<CommandArgMethodInfo>();

		Method[] methods = this.getClass().getDeclaredMethods();
		for (Method method : methods) {
			if (isCommandArgMethod(method)) {
				CommandArgMethodInfo methodInfo = new CommandArgMethodInfo();
				methodInfo.setInfo(this, method);
				commandArgMethods.add(methodInfo);
			}

		}
		collectLowerLayerMethods(commandArgMethods, this, this.getClass());

		CommandArgMethodInfo methodInfo;
		// 窗口级
		if (!CommandArgMethodInfo.isInList(commandArgMethods, "beforeInit")) {
			methodInfo = new CommandArgMethodInfo();
			methodInfo.methodName = "beforeInit";
			methodInfo.setAutoDefault(this);
			commandArgMethods.add(methodInfo);
		}
		if (!CommandArgMethodInfo.isInList(commandArgMethods, "afterInit")) {
			methodInfo = new CommandArgMethodInfo();
			methodInfo.methodName = "afterInit";
			methodInfo.setAutoDefault(this);
			commandArgMethods.add(methodInfo);
		}
		if (!CommandArgMethodInfo.isInList(commandArgMethods, "formClosing")) {
			methodInfo = new CommandArgMethodInfo();
			methodInfo.methodName = "formClosing";
			methodInfo.setAutoDefault(this);
			commandArgMethods.add(methodInfo);
		}
		if (!CommandArgMethodInfo.isInList(commandArgMethods, "formClosed")) {
			methodInfo = new CommandArgMethodInfo();
			methodInfo.methodName = "formClosed";
			methodInfo.setAutoDefault(this);
			commandArgMethods.add(methodInfo);
		}
		if (!CommandArgMethodInfo.isInList(commandArgMethods, "lookupRefresh")) {
			methodInfo = new CommandArgMethodInfo();
			methodInfo.methodName = "lookupRefresh";
			methodInfo.setAutoDefault(this);
			commandArgMethods.add(methodInfo);
		}

		// 控件级
		// 广度优先遍历控件
		LinkedList<FormItemDefinition> formItemDefinitions = new LinkedList<FormItemDefinition>(
				ObjectContainer.getInstance(FormItemRegistry.class).getFormItems(formId));
		while (true) {
			FormItemDefinition formItemDefinition = formItemDefinitions.poll();
			if (formItemDefinition == null) {
				break;
			}
			// Form-item methods are added without a name check, so they may sit beside an entry of
			// the same name.
			formItemDefinition.getFormItemMethods().forEach((formItemMethod) -> {
				Method classMethod = formItemMethod.getClassMethod();
				CommandArgMethodInfo commandArgMethodInfo = new CommandArgMethodInfo();
				commandArgMethodInfo.setInfo(this, classMethod);
				commandArgMethods.add(commandArgMethodInfo);
			});
			formItemDefinitions.addAll(formItemDefinition.getChildFormItemDefinitions());
		}

		// 从设计器读取编辑框是否为字典类型，如果是，则自动生成下拉和修改事件
		GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		List<GOT_Form.FormDesign.FormItem_EditorString> formItemStringEditors = formEntity.getFormDesign()
				.getFormItemsByType(GOT_Form.FormDesign.FormItem_EditorString.class);
		for (GOT_Form.FormDesign.FormItem_EditorString formItemStringEditor : formItemStringEditors) {
			GOT_Entity refEntity = ObjectContainer.getInstance(GOTManager.class)
					.getEntity(formItemStringEditor.getExtendsRefEntityId());
			// Only editors whose referenced entity is a string data type get the lookup,
			// modifiedEditor and dataTip defaults, marked to fetch options for all editors.
			if (refEntity instanceof GOT_DataTypeString) {
				String formItemName = formItemStringEditor.getName();
				if (!CommandArgMethodInfo.isInList(commandArgMethods, "lookup_" + formItemName)) {
					methodInfo = new CommandArgMethodInfo();
					methodInfo.methodName = "lookup_" + formItemName;
					methodInfo.fetchOption = true;
					methodInfo.editors = "all";
					methodInfo.setAutoDefault(this);
					commandArgMethods.add(methodInfo);
				}
				if (!CommandArgMethodInfo.isInList(commandArgMethods, "modifiedEditor_" + formItemName)) {
					methodInfo = new CommandArgMethodInfo();
					methodInfo.methodName = "modifiedEditor_" + formItemName;
					methodInfo.fetchOption = true;
					methodInfo.editors = "all";
					methodInfo.setAutoDefault(this);
					commandArgMethods.add(methodInfo);
				}
				if (!CommandArgMethodInfo.isInList(commandArgMethods, "dataTip_" + formItemName)) {
					methodInfo = new CommandArgMethodInfo();
					methodInfo.methodName = "dataTip_" + formItemName;
					methodInfo.fetchOption = true;
					methodInfo.editors = "all";
					methodInfo.setAutoDefault(this);
					commandArgMethods.add(methodInfo);
				}
			}
		}

		// The plugin classes are loaded again here, apart from loadPluginForms. A missing class is
		// logged at debug level rather than as a warning.
		if ("app".equals(formEntity.getCreatedLayer())) {
			// 获取方案的Form类定义
			Class<?> solutionFormClass = ObjectContainer.getInstance(LayerClassLocator.class)
					.getLayerClass(LayerClassType.Form, formEntity.getName());
			String solutionName = GOTDom4jUtils.getNamespaceById(formEntity.getId());
			List<SolutionPluginDefinition> solutionPluginDefinitions = ObjectContainer
					.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
			for (SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions) {
				File solutionEntityFile = solutionPluginDefinition.getEntityFile(formEntity.getId());
				if (solutionEntityFile != null && solutionEntityFile.exists()) {
					Element solutionPluginFormEntityElement = FileUtils.readFileToDocument(solutionEntityFile)
							.getRootElement();
					String solutionPluginFormName = solutionPluginFormEntityElement.attributeValue("name");
					String solutionPluginFormClassName = String.format("%s.layers.plg.forms.%s.Form_%s",
							solutionPluginDefinition.getName(), GOTDom4jUtils.getSimpleValue(solutionPluginFormName),
							GOTDom4jUtils.getSimpleValue(solutionPluginFormName));
					try {
						LayerAppClassLoader solutionPluginClassLoader = ClassUtils
								.getSolutionPluginClassLoader(solutionPluginDefinition.getName());
						Class<?> solutionPluginFormClass = solutionPluginClassLoader
								.loadClass(solutionPluginFormClassName);

						/* 收集方案插件方法 */
						Method[] declaredMethods = solutionPluginFormClass.getDeclaredMethods();
						if (declaredMethods != null && declaredMethods.length > 0) {
							for (Method declaredMethod : declaredMethods) {
								try {
									// A plugin method is registered only when the solution form
									// class has no public method with the same name and parameter
									// types; it is registered against this form instance.
									solutionFormClass.getMethod(declaredMethod.getName(),
											declaredMethod.getParameterTypes());
								} catch (NoSuchMethodException e) {
									if (isCommandArgMethod(declaredMethod)) {
										CommandArgMethodInfo methodInfoInfo = new CommandArgMethodInfo();
										methodInfoInfo.setInfo(this, declaredMethod);
										commandArgMethods.add(methodInfoInfo);
									}
								} catch (SecurityException e) {
									continue;
								}
							}
						}
					} catch (ClassNotFoundException e) {
						log.debug(String.format("插件【%s】Form【%s】对应Java类【%s】不存在",
								solutionPluginDefinition.getName(), formEntity.getName(), solutionPluginFormClassName),
								e);
					}
				}
			}

		}

		// Last, because it needs formDataSources and should see the form-level entries already in
		// the list.
		collectDataSourceMethods();
	}

	/**
	 * 底层openLookup方法，客户端调用
	 * 
	 * @param groupAlias
	 * @param fieldName
	 * @param arg
	 * @return
	 */
	public final CommandResult doOpenLookup(String groupAlias, String fieldName, CommandArg arg) {
		// A null alias sends the request to a form-level openLookup_ method, which must exist;
		// otherwise the group with that alias handles it.
		this.recordOperationLog("doOpenLookup", groupAlias, fieldName, null, null);
		if (groupAlias == null) {
			return invokeOpenLookup(fieldName, arg);
		} else {
			return formDataSources.groups.get(groupAlias).doOpenLookup(fieldName, arg);
		}
	}

	/**
	 * 底层mainForm方法，客户端调用
	 * 
	 * @param groupAlias
	 * @param fieldName
	 * @param commandArg
	 * @param openMainFormArg
	 * @return
	 */
	public final OpenMainFormArg doMainForm(final String groupAlias, final String fieldName, final CommandArg commandArg,
			OpenMainFormArg openMainFormArg) {
		// With a null alias, the form item must exist. Its handler name depends on the layer. For
		// a "plg" item on an "app" form, plugin "p1.ext" and item "p1.ext.Cust" give
		// mainForm_p1_ext$Cust; otherwise "a.b" gives mainForm_a_b. The returned argument must be
		// non-null and name an existing menu item. A handler missing on both the form and the
		// plugin gives null.
		this.recordOperationLog("doMainForm", groupAlias, fieldName, null, null);
		if (groupAlias == null) {
			GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
			GOT_Form.FormDesign.FormItem formItem = formEntity.getFormDesign().getFormItemByName(fieldName);
			Objects.requireNonNull(formItem, String.format("无效的FormItem：formId=%s, formItemName=%s", formId, fieldName));

			String methodName = fieldName;
			if ("app".equals(formEntity.getCreatedLayer()) && "plg".equals(formItem.getCreatedLayer())) {
				// The plugin key is the item id up to its last dot; the item name is expected to
				// begin with that key and a dot.
				String pluginName = formItem.getId().substring(0, formItem.getId().lastIndexOf("."));
				methodName = String.format("mainForm_%s$%s", pluginName.replace(".", "_"),
						formItem.getName().substring(pluginName.length() + 1).replace(".", "_"));
			} else {
				methodName = String.format("mainForm_%s", fieldName.replace(".", "_"));
			}

			Method mainFormMethod;
			try {
				mainFormMethod = this.getClass().getMethod(methodName, CommandArg.class, OpenMainFormArg.class);
				OpenMainFormArg mainFormArg = (OpenMainFormArg) mainFormMethod.invoke(this, commandArg, openMainFormArg);
				if (mainFormArg == null) {
					throw new ERPException(ERPExceptionType.ERROR, String
							.format("Form【%s】无数据源进入主表二开方法%s返回值不允许为空", this.formId, mainFormMethod.getName()));
				}
				// Checked so the client is never sent to a menu item that does not exist.
				if (ObjectContainer.getInstance(GOTManager.class).getMenuItem(mainFormArg.menuItemId) == null) {
					throw new ERPException(ERPExceptionType.ERROR, String.format(
							"Form【%s】无数据源进入主表二开方法%s返回的MenuItem【%s】不存在", this.formId, mainFormMethod.getName(), mainFormArg.menuItemId));
				}
				return mainFormArg;
			} catch (NoSuchMethodException e) {
				if ("app".equals(formEntity.getCreatedLayer()) && "plg".equals(formItem.getCreatedLayer())) {
					String pluginName = formItem.getId().substring(0, formItem.getId().lastIndexOf("."));
					if (this.pluginForms.containsKey(pluginName)) {
						DravedorForm pluginForm = this.pluginForms.get(pluginName);
						try {
							mainFormMethod = pluginForm.getClass().getMethod(methodName, CommandArg.class,
									OpenMainFormArg.class);
							OpenMainFormArg mainFormArg = (OpenMainFormArg) mainFormMethod.invoke(pluginForm, commandArg,
									openMainFormArg);
							if (mainFormArg == null) {
								throw new ERPException(ERPExceptionType.ERROR, String
										.format("Form【%s】无数据源进入主表二开方法%s返回值不允许为空", this.formId, mainFormMethod.getName()));
							}
							if (ObjectContainer.getInstance(GOTManager.class)
									.getMenuItem(mainFormArg.menuItemId) == null) {
								throw new ERPException(ERPExceptionType.ERROR,
										String.format("Form【%s】无数据源进入主表二开方法%s返回的MenuItem【%s】不存在", this.formId,
												mainFormMethod.getName(), mainFormArg.menuItemId));
							}
							return mainFormArg;
						} catch (NoSuchMethodException | SecurityException e1) {
							return null;
						} catch (ERPException ex) {
							throw ex;
						} catch (Exception ex) {
							if (ex instanceof InvocationTargetException) {
								InvocationTargetException ite = (InvocationTargetException) ex;
								Throwable t = ite.getTargetException();
								if (t instanceof ERPException) {
									throw (ERPException) t;
								}
								throw new ERPException(t);
							}
							throw new ERPException("进入MainForm时出现错误", e);
						}
					}
				}
				return null;
			} catch (ERPException e) {
				throw e;
			} catch (Exception e) {
				if (e instanceof InvocationTargetException) {
					InvocationTargetException ite = (InvocationTargetException) e;
					Throwable t = ite.getTargetException();
					if (t instanceof ERPException) {
						throw (ERPException) t;
					}
					throw new ERPException(t);
				}
				throw new ERPException("进入MainForm时出现错误", e);
			}
		} else {
			// Data-source fields go to the group's own main-form logic.
			return formDataSources.groups.get(groupAlias).doMainForm(fieldName, commandArg, openMainFormArg);
		}
	}

	/**
	 * 底层lookupSelect方法，客户端调用
	 * 
	 * @param gridName
	 * @param arg
	 */
	public final CommandResult doLookupSelect(String gridName, CommandArg arg) {
		// Calls lookupSelect_<gridName> when present; a missing method means nothing to do and
		// returns null.
		this.recordOperationLog("doLookupSelect", null, null, gridName, null);
		Method method;
		try {
			method = this.getClass().getMethod("lookupSelect_" + gridName, CommandArg.class);
			return (CommandResult) method.invoke(this, arg);
		} catch (NoSuchMethodException e) {
			return null;
		} catch (Exception e) {
			if (e instanceof ERPException) {
				throw (ERPException) e;
			}
			if (e instanceof InvocationTargetException) {
				InvocationTargetException ite = (InvocationTargetException) e;
				Throwable t = ite.getTargetException();
				if (t instanceof ERPException) {
					throw (ERPException) t;
				}
				throw new ERPException("下拉表格返回时出现错误", t);
			}
			throw new ERPException("下拉表格返回时出现错误", e);
		}
	}

	/**
	 * 底层uploadAttachment方法，客户端调用
	 * 
	 * @param groupAlias
	 * @param arg
	 * @return
	 */
	public final CommandResult doAttachmentUpload(String groupAlias, CommandArg arg, String attachmentName) {
		// A blank alias returns null. The alias is resolved as a data-source alias, not a group
		// alias.
		this.recordOperationLog("doAttachmentUpload", groupAlias, null, null, null);
		if (StringUtils.isNotBlank(groupAlias)) {
			return formDataSource(groupAlias).attachmentUpload(arg, attachmentName);
		}
		return null;
	}

	/**
	 * 底层deleteAttachment方法，客户端调用
	 * 
	 * @param groupAlias
	 * @param arg
	 * @return
	 */
	public final CommandResult doAttachmentDelete(String groupAlias, CommandArg arg, String attachmentName) {
		this.recordOperationLog("doAttachmentDelete", groupAlias, null, null, null);
		if (StringUtils.isNotBlank(groupAlias)) {
			return formDataSource(groupAlias).attachmentDelete(arg, attachmentName);
		}
		return null;
	}

	/**
	 * 底层renameAttachment方法，客户端调用
	 * 
	 * @param groupAlias
	 * @param arg
	 * @return
	 */
	public final CommandResult doAttachmentRename(String groupAlias, CommandArg arg, String originalName,
			String destName) {
		this.recordOperationLog("doAttachmentRename", groupAlias, null, null, null);
		if (StringUtils.isNotBlank(groupAlias)) {
			return formDataSource(groupAlias).attachmentRename(arg, originalName, destName);
		}
		return null;
	}

	/**
	 * Returns null when the form has no data sources; otherwise resolves by data-source alias.
	 */
	public FormDataSource formDataSource(final String alias) {
		if (formDataSources == null) {
			return null;
		} else {
			return this.formDataSources.getDataSourceByAlias(alias);
		}
	}

	/** 以下为公共方法，供设计器之外使用 */

	/**
	 * 获取Form支持的所有方法列表
	 * 
	 * @return
	 */
	public List<CommandArgMethodInfo> getListMethods() {
		// The live list built in init(); callers share it with this form.
		return commandArgMethods;
	}

	/**
	 * 获取Form中所有Control的属性信息
	 * 
	 * @return
	 */
	public List<FormItemPropertyArg> getListControlProperty() {
		return this.listControlProperty;
	}
	
	/**
	 * 新增临时数据源数据
	 * 
	 * @param dataSourceName
	 * @param dataList
	 */
	public void addTemporaryRecordData(final String dataSourceName, List<? extends DravedorRecord> dataList) {
		// Plugin subforms have no data sources of their own, so they go through parentForm; an
		// unknown alias throws instead of returning quietly.
		FormDataSource formDataSource;
		if (this.pluginFormFlag) {
			formDataSource = this.parentForm.formDataSources.getDataSourceByAlias(dataSourceName);
		} else {
			formDataSource = this.formDataSources.getDataSourceByAlias(dataSourceName);
		}
		if (formDataSource == null) {
			throw new ERPException(String.format("无效的数据源名称：%s", dataSourceName));
		}
		formDataSource.addTemporaryRecordData(dataList);
	}
	
	/**
	 * 新增临时数据源数据
	 * 
	 * @param dataSourceName
	 * @param dataList
	 */
	public void addTemporaryMapData(final String dataSourceName, List<Map<String, Object>> dataList) {
		// Same routing and checks as addTemporaryRecordData, for rows given as maps.
		FormDataSource formDataSource;
		if (this.pluginFormFlag) {
			formDataSource = this.parentForm.formDataSources.getDataSourceByAlias(dataSourceName);
		} else {
			formDataSource = this.formDataSources.getDataSourceByAlias(dataSourceName);
		}
		if (formDataSource == null) {
			throw new ERPException(String.format("无效的数据源名称：%s", dataSourceName));
		}
		formDataSource.addTemporaryMapData(dataList);
	}
	
	/**
	 * 清空临时数据源数据
	 * 
	 * @param dataSourceName
	 */
	public void cleanTemporaryData(final String dataSourceName) {
		// Same routing and checks; doFormClosed and handleTmpRecordTasks also use it.
		FormDataSource formDataSource;
		if (this.pluginFormFlag) {
			formDataSource = this.parentForm.formDataSources.getDataSourceByAlias(dataSourceName);
		} else {
			formDataSource = this.formDataSources.getDataSourceByAlias(dataSourceName);
		}
		if (formDataSource == null) {
			throw new ERPException(String.format("无效的数据源名称：%s", dataSourceName));
		}
		formDataSource.cleanTemporaryData();
	}
	
	/**
	 * 临时数据源记录更新相关消息处理,tmpRecordClear/tmpRecordAdd/tmpRecordDelete/tmpRecordRefresh
	 * 
	 * @param result
	 */
	private void handleTmpRecordTasks(CommandResult result) {
		// Turns tmpRecord* tasks into server-side changes. A clear task empties the target
		// temporary data source and is removed. An add task loads its rows and is replaced, in the
		// same position, by an executeQuery task for that group so the client reloads. Delete and
		// refresh tasks are dropped with no server action, and all other tasks stay unchanged.
		if (result == null) {
			return;
		}
		GOT_Form formNode = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		for (ListIterator<CommandTask> iterator = result.getTasks().listIterator(); iterator.hasNext();) {
			CommandTask task = iterator.next();
			if ("tmpRecordClear".equals(task.getCmd())) {
				GOT_Form.FormDataSourceRoot formDataSource = null;
				if (StringUtils.isBlank(task.getGroup())) {
					// A blank group means the form's first root data source.
					formDataSource = (GOT_Form.FormDataSourceRoot) formNode.getFormDataSourceRoots().get(0);
				} else {
					formDataSource = (GOT_Form.FormDataSourceRoot) formNode
							.getFormDataSourceByName(task.getGroup());
				}
				cleanTemporaryData(formDataSource.getName());
				iterator.remove();
			} else if ("tmpRecordAdd".equals(task.getCmd())) {
				GOT_Form.FormDataSourceRoot formDataSource = null;
				if (StringUtils.isBlank(task.getGroup())) {
					formDataSource = (GOT_Form.FormDataSourceRoot) formNode.getFormDataSourceRoots().get(0);
				} else {
					formDataSource = (GOT_Form.FormDataSourceRoot) formNode
							.getFormDataSourceByName(task.getGroup());
				}
				List<Map<String, Object>> dataList = new ArrayList<>();
				((List<?>)task.getArg()).forEach((dataObject) -> {
					// Rows may be maps or records; records are turned into maps, and any other
					// element is skipped.
					if (dataObject instanceof Map) {
						dataList.add((Map<String, Object>) dataObject);
					}else if (dataObject instanceof DravedorRecord) {
						dataList.add(((DravedorRecord) dataObject).castToMap());
					}
				});
				addTemporaryMapData(formDataSource.getName(), dataList);
				CommandTask queryTask = new CommandTask("executeQuery");
				queryTask.setGroup(task.group);
				// List.set does not change the list's size, so the running iterator stays valid
				// while the task is swapped in place.
				result.getTasks().set(result.getTasks().indexOf(task), queryTask);
			} else if ("tmpRecordDelete".equals(task.getCmd())) {
				iterator.remove();
			} else if ("tmpRecordRefresh".equals(task.getCmd())) {
				iterator.remove();
			}
		}
	}
}
