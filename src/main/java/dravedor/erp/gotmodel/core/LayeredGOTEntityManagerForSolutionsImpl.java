/*
 * Resolves entities of a layered ERP model to their type, hosting layer, name and runtime
 * instance. Types come either from a class's package naming or from a two-digit entity id prefix,
 * and names come from class-name prefixes and the package segment after ".layers.". Forms,
 * reports, data types and form data sources are found through LayerClassLocator and built with
 * ObjectContainer.newLayeredInstance. Form instances are kept in formCache, keyed by entity id,
 * which the getFormById overloads, getFormByName and both clear methods share. When a
 * plugin-created data source class is missing, getFormDataSource loads the plugin's class and
 * generates a cglib subclass under the expected name.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.DravedorRecordEnhancer;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.cls.DravedorClass;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDecimal;
import dravedor.erp.gotmodel.datatype.DravedorString;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.report.DravedorReport;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.sf.cglib.beans.BeanGenerator;
import net.sf.cglib.core.NamingPolicy;
import net.sf.cglib.core.Predicate;

import org.dom4j.Document;
import org.dom4j.Element;

public class LayeredGOTEntityManagerForSolutionsImpl implements LayeredGOTEntityManager{

	/**
	 * Plain HashMap with no synchronization, filled only by getFormById; entries stay until
	 * clearFormCache or clearFormsCache removes them.
	 */
	private Map<String,DravedorForm> formCache = new HashMap<String,DravedorForm>();
	
	@Override
	public EntityType getEntityType(Class<?> cls) {
		// A null class has no type, so null is returned rather than thrown.
		if(cls==null){
			return null;
		}
		// Enhanced records and cglib subclasses are unwrapped first, so the package and simple
		// name read below belong to the real entity class.
		if (DravedorRecord.class.isAssignableFrom(cls)
				&& DravedorRecordEnhancer.isEnhanced(cls)) {
			cls = DravedorRecordEnhancer.getActualClass(cls);
		} else if (DravedorClass.class.isAssignableFrom(cls)
				&& cls.getName().contains("$$EnhancerByCGLIB$$")) {
			cls = cls.getSuperclass();// 去掉 $$EnhancerByCGLIB$$
		}
		
		//Record\Form\Report类名前缀为tables\forms\reports，其他为该类所在的包名
		String clsName = cls.getSimpleName();
		String pkgName = cls.getPackage().getName();
		// Form and report classes sit in a package named after the entity, so that segment is cut
		// off: for Form_Foo in a.layers.app.forms.Foo, length 8 minus 4 removes ".Foo" and leaves
		// a.layers.app.forms ("Form_" is 5 chars, so name plus dot is length minus 4).
		if(clsName.startsWith("Form_")){
			pkgName = pkgName.substring(0, pkgName.length()-clsName.length()+4);
		}else if(clsName.startsWith("Report_")){
			// Same cut for reports: "Report_" is 7 chars, so the simple name plus its dot is
			// length minus 6.
			pkgName = pkgName.substring(0, pkgName.length()-clsName.length()+6);
		}
		// With no dot, lastIndexOf gives -1 and the whole package name is used.
		String lastPkgName = pkgName.substring(pkgName.lastIndexOf(".")+1,pkgName.length());
		if("tables".equals(lastPkgName)){
			return EntityType.Table;
		}else if("classes".equals(lastPkgName)){
			return EntityType.Class;
		}else if("forms".equals(lastPkgName)){
			return EntityType.Form;
		}else if("reports".equals(lastPkgName)){
			return EntityType.Report;
		}else if("datatypes".equals(lastPkgName)){
			return EntityType.DataType;
		}else if("enums".equals(lastPkgName)){
			return EntityType.Enum;
		}else if("menuitems".equals(lastPkgName)){
			return EntityType.MenuItem;
		}
		// Any other last package segment, for example "menus", yields null.
		return null;
	}

	@Override
	public EntityType getEntityType(String entityId) {
		String entityId_vsn = entityId;
		// Solution ids carry a dotted prefix: "acme.3000123" becomes "3000123", whose prefix "30"
		// maps to Table.
		if(isSolutionEntityId(entityId)){//去除方案包名
			entityId_vsn = entityId.substring(entityId.lastIndexOf(".")+1,entityId.length());
		}
		// An id shorter than two characters makes substring throw StringIndexOutOfBoundsException
		// before any prefix is matched.
		String prefix = entityId_vsn.substring(0,2);
		if("10".equals(prefix)){
			return EntityType.Enum;
		}else if("20".equals(prefix)){
			return EntityType.DataType;
		}else if("30".equals(prefix)){
			return EntityType.Table;
		}else if("40".equals(prefix)){
			return EntityType.Form;
		}else if("50".equals(prefix)){
			return EntityType.MenuItem;
		}else if("60".equals(prefix)){
			return EntityType.Menu;
		}else if("73".equals(prefix)){
			return EntityType.Report;
		}else if("80".equals(prefix)){
			return EntityType.Class;
		}else {
			// Unknown prefixes throw an ERPException of type WARN instead of returning null.
			throw new ERPException(ERPExceptionType.WARN, "entityId对应的EntityType不存在："+entityId);
		}
	}

	@Override
	public String getEntityHostingLayer(EntityType entityType, String entityName) {
		LayerDefinationManager layerDefMgr = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layerDef = layerDefMgr.getCurrentLayer();
		// Walks from the current layer down through getLowerLayer until a layer holds the entity
		// file; the loop also ends if getLayer returns null.
		while(layerDef!=null){
			File entityFile = layerDef.getEntityFile(entityType, entityName);
			if (entityFile != null){
				return layerDef.getLayerName();
			}else{
				String lowerLayer = layerDef.getLowerLayer();
				// "Dravedor_ERP_No_More_Layer" marks the bottom of the chain, and the same string
				// is returned when no layer holds the entity.
				if(lowerLayer.equals("Dravedor_ERP_No_More_Layer")){
					break;
				}else{
					layerDef = layerDefMgr.getLayer(lowerLayer);
				}
			}
		}
		//找不到
		return "Dravedor_ERP_No_More_Layer";
	}

	@Override
	public DravedorForm getFormById(String formEntityId) {
		// Delegates with caching on.
		return getFormById(formEntityId,false);
	}
	
	@Override
	public DravedorForm getFormById(String formEntityId, boolean ignoreCache) {
		// A cache hit returns the same instance each time; with ignoreCache true a fresh form is
		// built and replaces the cached entry.
		if(ignoreCache==false && formCache.containsKey(formEntityId)){
			return formCache.get(formEntityId);
		}
		// The entity id is first turned into a form name through GOTManager, because the layer
		// class is located by name.
		String formName = ObjectContainer.getInstance(GOTManager.class)
				.getForm(formEntityId).getName();
		Class<DravedorForm> formCls = ObjectContainer.getInstance(LayerClassLocator.class)
				.getLayerClass(LayerClassType.Form, formName);
		DravedorForm form = ObjectContainer.newLayeredInstance(formCls);
		// init runs before caching, so cached forms are always initialized.
		form.init();
		formCache.put(formEntityId, form);
		return form;
	}
	
	@Override
	public <T extends DravedorForm> T getFormById(Class<T> dravedorFormClass,
			String formEntityId) {
		return null;
	}

	@Override
	public DravedorForm getFormByName(String formName) {
		// Resolves the name to an entity id so the lookup goes through the id-keyed cache.
		String entityId = ObjectContainer.getInstance(GOTManager.class).getEntityByName(
				GOT_Form.class, formName).getId();
		return this.getFormById(entityId);
	}
	
	@Override
	public void clearFormsCache() {
		formCache.clear();
	}

	@Override
	public FormDataSource getFormDataSource(String formName, String dataSourceEntityName) {
		//读取form实体数
		GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Form.class, formName);
		//读取form下指定的dataSource节点
		GOT_Form.FormDataSource formDataSource = formEntity.getFormDataSourceByName(dataSourceEntityName);

		String lastName = getEntitySimpleName(formName);
		String dsLastName = getEntitySimpleName(dataSourceEntityName);
		// May be "Dravedor_ERP_No_More_Layer" if no layer holds the form; the name is still put
		// into the class name.
		String layerName = getEntityHostingLayer(EntityType.Form, formName);
		//从当前层开始找DS类
		String dataSourceClassName = null;
		//方案实体包名加上layers.layerName.forms
		if(isSolutionEntityName(formName)){
			String solutionName;
			// A plg-created form's id starts with the plugin name; only when it was modified in
			// ext is that mapped to the owning solution.
			if("plg".equals(formEntity.getCreatedLayer())){//原包名为插件名，需要修改为方案名
				String solutionPluginName = getEntityHostingSolution(formEntity.getId());
				if("ext".equals(formEntity.getModifiedLayer())){
					SolutionPluginDefinition spd = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
					solutionName = spd.getSolutionName();
				}else{
					solutionName = solutionPluginName;
				}
			} else{//原包名就是方案名
				// getEntityHostingSolution keeps everything before the last dot of the id.
				solutionName = getEntityHostingSolution(formEntity.getId());
			}
			dataSourceClassName = String.format("%s.layers.%s.forms.%s.datasource.Form_%s_DataSource_%s", 
					solutionName, layerName, lastName, lastName,dsLastName);
		}else{
			dataSourceClassName = String.format("dravedor.erp.layers.%s.forms.%s.datasource.Form_%s_DataSource_%s", 
					layerName, lastName, lastName,dsLastName);
		}
		Class<FormDataSource> dataSourceClass;
		try{
			dataSourceClass = ObjectContainer.getInstance(LayerClassLocator.class)
					.getLayerClass(dataSourceClassName);
		}catch(ERPException e){
			// The fallback runs only when the locator failed with a ClassNotFoundException cause
			// and the data source was created in plg; every other failure is rethrown unchanged.
			if((e.getCause() instanceof java.lang.ClassNotFoundException) 
					&& "plg".equals(formDataSource.getCreatedLayer())){//如果插件层不存在，有可能是插件层没发布，那么从方案层找原始插件设计
				// A plugin-created data source id must carry the plugin name before its last dot,
				// which the steps below take apart.
				if(!formDataSource.getId().contains(".")){
					String errMsg = String.format("Form【%s】数据源【%s】编号【%s】格式错误，数据源为插件层创建，但编号不存在插件编号信息",
							formEntity.getId(),dataSourceEntityName,formDataSource.getId());
					throw new ERPException(errMsg,e);
				}
				if("plg".equals(formDataSource.getModifiedLayer())){//在插件层修改的
					// The id prefix names the solution plugin whose form XML holds the original
					// data source design.
					String spEntityName = formDataSource.getId().substring(0, formDataSource.getId().lastIndexOf("."));
					SolutionPluginDefinition spd = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
							.getSolutionPlugin(spEntityName);
					File formFile = spd.getEntityFile(formEntity.getId());
					if(formFile==null){
						String errMsg = String.format("方案插件【%s】不存在Form【%s】", spEntityName,formEntity.getName());
						throw new ERPException(errMsg,e);
					}
					Document doc = FileUtils.readFileToDocument(formFile);
					Element rootEle = doc.getRootElement();
					// Finds the FormDataSource element whose id attribute equals the data source
					// id.
					Element datasourceEle = (Element)rootEle.selectSingleNode(
							String.format("./FormDataSources/FormDataSource[@id='%s']", formDataSource.getId()));
					if(datasourceEle==null){
						String errMsg = String.format("方案插件【%s】Form【%s】数据源【%s】不存在", spEntityName,formEntity.getName(),
								formDataSource.getId(),formDataSource.getName());
						throw new ERPException(errMsg,e);
					}else{
						try {
							//加载插件层类
							String spFormEntityName = rootEle.attributeValue("name");
							String spDsName = datasourceEle.attributeValue("name");
							String spDsClassName = String.format("%s.layers.plg.forms.%s.datasource.Form_%s_DataSource_%s", 
									spEntityName, getEntitySimpleName(spFormEntityName), getEntitySimpleName(spFormEntityName), getEntitySimpleName(spDsName));
							@SuppressWarnings("unchecked")
							LayerClassLoader spClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
									.getLayerClassLoader("plg");
							// The plugin class must be loaded by the plugin's own app class loader
							// in the plg layer.
							LayerAppClassLoader solutionClassLoader = spClassLoader.getAppClassLoader(spEntityName);
							Class<FormDataSource> spDsClass = (Class<FormDataSource>)solutionClassLoader.loadClass(spDsClassName);
							ObjectContainer.getInstance(ClassLoaderManager.class)
									.getLayerClassLoader("app").getAppClassLoader(spd.getSolutionName());
							// Generates a subclass of the plugin class in the plugin loader, so
							// the class the locator could not find now exists with its code coming
							// from the plugin design.
							BeanGenerator generator = new BeanGenerator(); 
							generator.setClassLoader(solutionClassLoader);
							generator.setSuperclass(spDsClass);
							// The naming policy ignores prefix, source and key and always returns
							// dataSourceClassName; the setter returns this so it can be chained
							// inside the argument.
							generator.setNamingPolicy(new NamingPolicy() {
								private String proxyClassName;
								@Override
								public String getClassName(String prefix, String source ,Object key,Predicate names){
									return proxyClassName;
								}
								private NamingPolicy setProxyClassName(String proxyClassName){
									this.proxyClassName = proxyClassName;
									return this;
								};
							}.setProxyClassName(dataSourceClassName));
							dataSourceClass = (Class<FormDataSource>) generator.createClass();
						} catch (ClassNotFoundException e1) {
							// A missing plugin class is wrapped in an ERPException.
							throw new ERPException(e1);
						}
					}
				}else{
					// A plugin-created data source modified outside plg ends here with an
					// ERPException.
					throw new ERPException("功能暂未实现");
				}
			} else{
				throw e;
			}
		}
		// Data sources are not cached: each call builds a new layered instance.
		return ObjectContainer.newLayeredInstance(dataSourceClass);
	}

	@Override
	public DravedorReport getReport(String reportName) {
		// Reports are not cached; every call builds a new instance from the located class.
		Class<DravedorReport> reportCls = ObjectContainer.getInstance(LayerClassLocator.class)
				.getLayerClass(LayerClassType.Report,reportName);
		return ObjectContainer.newLayeredInstance(reportCls);
	}
	
	@Override
	public DravedorString getStringDataType(String dataTypeName){
		// The three data type getters share loadDataTypeClass and cast its result to the requested
		// type.
		Class<DravedorString> dataTypeCls = (Class<DravedorString>) loadDataTypeClass(dataTypeName);
		return ObjectContainer.newLayeredInstance(dataTypeCls);
	}

	@Override
	public DravedorDecimal getDecimalDataType(String dataTypeName){
		Class<DravedorDecimal> dataTypeCls = (Class<DravedorDecimal>) loadDataTypeClass(dataTypeName);
		return ObjectContainer.newLayeredInstance(dataTypeCls);
	}

	@Override
	public DravedorComponent getComponentDataType(String dataTypeName) {
		Class<DravedorComponent> dataTypeCls = (Class<DravedorComponent>) loadDataTypeClass(dataTypeName);
		return ObjectContainer.newLayeredInstance(dataTypeCls);
	}
	
	private Class<?> loadDataTypeClass(String dataTypeName) {
		Class<?> dataTypeCls = ObjectContainer.getInstance(LayerClassLocator.class)
				.getLayerClass(LayerClassType.DataType,dataTypeName);
		return dataTypeCls;
	}
	private String getClassLayerName(Class<?> cls){
		if (DravedorRecord.class.isAssignableFrom(cls)
				&& DravedorRecordEnhancer.isEnhanced(cls)) {
			cls = DravedorRecordEnhancer.getActualClass(cls);
		}
		//取包名中.layers.之后的层名
		String pkgName = cls.getPackage().getName();
		// ".layers." is 8 characters, so for acme.layers.ext.tables the index lands on "ext" and
		// the substring runs to the next dot.
		int layerIndex = pkgName.lastIndexOf(".layers.")+8;
		return pkgName.substring(layerIndex, pkgName.indexOf(".", layerIndex));
	}

	@Override
	public void clearFormCache(String formEntityId) {
		// Drops a single form; the next getFormById for that id rebuilds it.
		formCache.remove(formEntityId);
	}
	
	
	@Override
	public boolean isSolutionEntityId(String guid){
		// An id counts as a solution id only if it is longer than 8 characters and contains a dot:
		// "acme.30001" (10 chars) is, "30001" is not.
		if(guid.length()>8 && guid.contains(".")){
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isSolutionEntityName(String entityName){
		// Any dot at all marks a solution entity name.
		if(entityName.contains(".")){
			return true;
		}
		return false;
	}

	@Override
	public String getEntityName(Class<?> cls) {
		if (DravedorRecord.class.isAssignableFrom(cls)
				&& DravedorRecordEnhancer.isEnhanced(cls)) {
			cls = DravedorRecordEnhancer.getActualClass(cls);
		} else if (DravedorClass.class.isAssignableFrom(cls)
				&& cls.getName().contains("$$EnhancerByCGLIB$$")) {
			cls = cls.getSuperclass();// 去掉 $$EnhancerByCGLIB$$
		}
		String lastName = null;
		String clsSimpName = cls.getSimpleName();
		// Strips the type prefix: DataType_Currency becomes Currency and Form_SalesOrder becomes
		// SalesOrder.
		if(clsSimpName.startsWith("DataType_")){
			lastName = clsSimpName.substring(9);
		}else if(clsSimpName.startsWith("Form_")){
			lastName = clsSimpName.substring(5);
		}else if(clsSimpName.startsWith("Report_")){
			lastName = clsSimpName.substring(7);
		}else if(clsSimpName.startsWith("MenuItem_")){
			lastName = clsSimpName.substring(9);
		}else{
			lastName = clsSimpName;
		}
		EntityType entityType = getEntityType(cls);
		String layerName = getClassLayerName(cls);
		//下面根据entityType、layerName、lastName确定实体名称
		if("app".equals(layerName)){
			String packageName = cls.getPackage().getName();
			String prefix = packageName.substring(0,packageName.indexOf(".layers."));
			return prefix+"."+lastName;
		}else if("plg".equals(layerName)){
			String packageName = cls.getPackage().getName();
			String prefix = packageName.substring(0,packageName.indexOf(".layers."));
			GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(entityType, prefix+"."+lastName);
			// If the plugin-qualified name is unknown, the plugin is mapped to its solution and
			// "<solution>.<name>" is tried; if that is unknown too, the plugin-qualified name is
			// returned.
			if(entity==null){//插件层不存在，可能是原始插件类，需要找对应的方案层编号，插件修改的时候插件包名跟方案包名一致
				SolutionPluginDefinition pd = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(prefix);
				entity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(entityType, pd.getSolutionName()+"."+lastName);
				return entity!=null?entity.getName():(prefix+"."+lastName);
			}
			return prefix+"."+lastName;
		}else if("ext".equals(layerName)){
			String packageName = cls.getPackage().getName();
			String prefix = packageName.substring(0,packageName.indexOf(".layers."));
			@SuppressWarnings("unchecked")
			Collection<GOT_Entity> entitys = ObjectContainer.getInstance(GOTManager.class).getEntitys(entityType);
			// In ext, all entities of the type are scanned; the first one whose name ends in
			// ".lastName", was modified in ext and belongs to the package's solution wins, and no
			// match returns null.
			for(GOT_Entity entity:entitys){
				if(entity.getName().endsWith("."+lastName) && "ext".equals(entity.getModifiedLayer())){//名称匹配，并且是在扩展层修改的
					//判断创建的是该包名的
					String solName = null;
					// For plg-created entities, the plugin part of the name is mapped to its
					// solution before being compared with the package prefix.
					if("plg".equals(entity.getCreatedLayer())){
						String spName = entity.getName().substring(0, entity.getName().lastIndexOf("."));
						SolutionPluginDefinition spd = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(spName);
						solName = spd.getSolutionName();
					}else if("app".equals(entity.getCreatedLayer()) || "ext".equals(entity.getCreatedLayer())){
						solName = entity.getName().substring(0, entity.getName().lastIndexOf("."));
					}
					if(prefix.equals(solName)){
						return entity.getName();
					}
				}
			}
			return null;
		}else{//框架层，方案全名就是实体名称
			// Any other layer returns the bare last name.
			return lastName;
		}
	}

	@Override
	public String getEntitySimpleName(EntityType entityType,
			String entityConfigId) {
		GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntity(entityConfigId);
		String entityName = entity.getName();
		// The solution prefix is stripped only for solution ids, so framework entity names come
		// back whole.
		if(isSolutionEntityId(entityConfigId)){
			return entityName.substring(entityName.lastIndexOf(".")+1, entityName.length());
		}else{
			return entityName;
		}
	}

	@Override
	public String getEntitySimpleName(String entityName) {
		// Only a dot after the first character counts: "acme.SalesOrder" gives "SalesOrder", while
		// "Form_SalesOrder" goes to the prefix branch and also gives "SalesOrder".
		if(entityName.indexOf(".")>0){
			String simpleName = entityName.substring(entityName.lastIndexOf(".")+1, entityName.length());
			return simpleName;
		} else {
			if(entityName.startsWith("DataType_")){
				entityName = entityName.substring(9);
			} else if(entityName.startsWith("Form_")){
				entityName = entityName.substring(5);
			} else if(entityName.startsWith("Report_")){
				entityName = entityName.substring(7);
			}
			return entityName;
		}
	}

	@Override
	public String getEntityHostingSolution(String entityId) {
		// Keeps everything before the last dot: "acme.sol.30001" gives "acme.sol"; an id without a
		// dot makes substring(0, -1) throw StringIndexOutOfBoundsException.
		return entityId.substring(0, entityId.lastIndexOf("."));
	}

	@Override
	public String getEntityHostingSolutionByName(String entityName) {
		// Same rule on names: "acme.SalesOrder" gives "acme", and a name without a dot throws.
		return entityName.substring(0, entityName.lastIndexOf("."));
	}
	
}
