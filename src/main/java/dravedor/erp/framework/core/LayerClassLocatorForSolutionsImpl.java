/*
 * Maps GOT entities or concrete class names to layer-neutral name patterns whose layer segment is
 * a %s placeholder, then loads the first class that exists, starting at the current layer and
 * walking down through lower layers. All three lookup methods end in the same path: build or
 * rewrite a name with toLayerPattern, check the pattern cache, and on a miss call loadFromLayers,
 * which also swaps record classes for their enhanced form. Solution entities use the solution's
 * package as prefix, and plugin entities extended by a solution are redirected to that solution's
 * package. The cache is guarded by the instance monitor and emptied only by resetAll.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * 在不同层中反射目标Class
 */
class LayerClassLocatorForSolutionsImpl implements LayerClassLocator{
	/**
	 * Keyed by pattern rather than concrete name, so one class requested under different layers'
	 * names shares a single entry; only successful loads are stored because loadFromLayers throws
	 * on a miss.
	 */
	private Map<String,Class<?>> classCache=new HashMap<String,Class<?>>();

	public LayerClassLocatorForSolutionsImpl() {
	}

	@Override
	public synchronized Class<?> getLayerClass(LayerClassType classType, String entityName) {
		// LayerClassType and EntityType must share constant names; valueOf throws
		// IllegalArgumentException for a type without a counterpart.
		EntityType entityType = EntityType.valueOf( classType.toString() );
		
		//通过想要操作的资源的名称获取其对应的Entity对象
		GOT_Entity entityNode = ObjectContainer.getInstance( GOTManager.class ).getEntityByName( entityType,
				entityName );
		
		String name=entityName;
		
		// Both prefixes are nine characters long, so substring(9) strips them; for example
		// "DataType_Amount" is checked as "Amount". The existence check uses the stripped name,
		// while entityNode above was fetched with the name as given.
		if(entityType==EntityType.DataType&&entityName.startsWith("DataType_")){
			name=entityName.substring(9);
		}else if(entityType==EntityType.MenuItem&&entityName.startsWith("MenuItem_")){
			name=entityName.substring(9);
		}
		if(ObjectContainer.getInstance( GOTManager.class ).getEntityByName( entityType,
				name )==null){
			throw new ERPException(ERPExceptionType.WARN,
					String.format("GOT【%s】实体节点【%s】Class类不存在",
							entityType, entityName));
		}
		
		/*如果是Solution代码，则需要在反射前获取Solution相关信息，并基于Solution信息来加载对应的目标Class。
		 * 如果是Solution Plugin中的代码，则需要在反射前获取其对应的Plugin标识及Plugin自身包括的标识，基于本信息来加载对应的目标类。*/
		
		String solutionBasePackage=null;
		String entitySimpleName=ObjectContainer.getInstance( LayeredGOTEntityManager.class ).getEntitySimpleName( entityName );
		
		boolean isSolutionEntity=ObjectContainer.getInstance( LayeredGOTEntityManager.class ).isSolutionEntityName( entityName );
		// A solution entity's base package is its id up to the last dot; an entity created in plg
		// and modified in ext belongs to a plugin extended by a solution, so that plugin's owning
		// solution supplies the package instead.
		if(isSolutionEntity){
			if("plg".equals(entityNode.getCreatedLayer())&& "ext".equals(entityNode.getModifiedLayer())){
				String solutionPluginName=entityNode.getId().substring(0, entityNode.getId().lastIndexOf("."));
				
				//查找plugin定义
				SolutionPluginDefinition solutionPluginDefinition =ObjectContainer.getInstance( SolutionPluginDefinitionManager.class ).getSolutionPlugin(solutionPluginName);
				solutionBasePackage=solutionPluginDefinition.getSolutionName();
			}else{
				solutionBasePackage=entityNode.getId().substring(0, entityNode.getId().lastIndexOf("."));
			}
		}
		
		// buildClassFullName already returns the pattern with %s in the layer slot, so the cache
		// key below does not depend on the current layer.
		String classFullNamePattern=buildClassFullName(LayerClassType.valueOf(entityType.toString()),  entitySimpleName,isSolutionEntity,solutionBasePackage);

		// Check, load and put all run under this method's lock, so concurrent callers for the same
		// pattern load it only once.
		if(!classCache.containsKey( classFullNamePattern )){
			Class layerClass=loadFromLayers( classFullNamePattern);
		
			classCache.put( classFullNamePattern, layerClass );
		}
		
		return classCache.get( classFullNamePattern );
	}

	@Override
	public synchronized  Class<?> getLayerClass(String classFullName) {
		// Converts the concrete name to its pattern first, so asking for the same class by its
		// name in another layer reuses the cached entry.
		String classFullNamePattern=toLayerPattern(classFullName);
		
		if(!classCache.containsKey( classFullNamePattern )){
			Class layerClass=loadFromLayers( classFullNamePattern);
		
			classCache.put( classFullNamePattern, layerClass );
		}
		
		return classCache.get( classFullNamePattern );
	}
	
	/**
	 * Splits the name around the first ".layers." into prefix, layer and suffix;
	 * "std.cloud.group.plg.1_0.layers.plg.tables.SolutionGroup_RequestDraft" gives prefix
	 * "std.cloud.group.plg.1_0", layer "plg" and suffix "tables.SolutionGroup_RequestDraft". The
	 * name must contain ".layers.", otherwise the prefix substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String toLayerPattern(String classFullName){
		int layerNameStartIndex=classFullName.indexOf(".layers.")+".layers.".length();
		int layerNameEndIndex=layerNameStartIndex+classFullName.substring(layerNameStartIndex).indexOf(".");
		
		String prefix=classFullName.substring(0, classFullName.indexOf(".layers."));
		String layerName=classFullName.substring(layerNameStartIndex, layerNameEndIndex);
		String suffix=classFullName.substring(layerNameEndIndex+1);
			
		// Redirection is considered only for a plg-layer name whose plugin is defined and whose
		// solution has an extension; every other name gets the plain pattern at the end.
		if("plg".equals(layerName)){
			String pluginName=prefix;
				
			//查找plugin定义
			SolutionPluginDefinition solutionPluginDefinition =ObjectContainer.getInstance( SolutionPluginDefinitionManager.class ).getSolutionPlugin(pluginName);
					
			if(solutionPluginDefinition!=null
					&& ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class)
						.solutionExtensionExists(solutionPluginDefinition.getSolutionName())
				){
				// The package type is the segment right after the layer, and only datatypes,
				// tables, forms and classes are mapped back to an entity name.
				String packageType=classFullName.substring(layerNameEndIndex+1, classFullName.indexOf(".", layerNameEndIndex+1));
				
				if("datatypes".equals(packageType)||"tables".equals(packageType)||"forms".equals(packageType)||"classes".equals(packageType)){
					EntityType entityType=null;
					String entityName=null;
					if("datatypes".equals(packageType)){
						entityType=EntityType.DataType;
												
						// Skips the nine characters of DataType_ after the last dot, so a simple
						// name "DataType_X" becomes pluginName plus ".X".
						entityName=pluginName+"."+classFullName.substring(classFullName.lastIndexOf(".")+"DataType_".length()+1);
					}else if("tables".equals(packageType)){
						entityType=EntityType.Table;
												
						//std.cloud.group.plg.1_0.layers.plg.tables.base.SolutionGroup_RequestDraft
						//std.cloud.group.plg.1_0.layers.plg.tables.SolutionGroup_RequestDraft
						if(classFullName.substring(layerNameEndIndex).startsWith(".tables.base.")){
							// In the base subpackage the five characters of Base_ after the last
							// dot are skipped; elsewhere the simple name is used whole.
							entityName=pluginName+"."+classFullName.substring(classFullName.lastIndexOf(".")+"Base_".length()+1);
						}else{
							entityName=pluginName+"."+classFullName.substring(classFullName.lastIndexOf(".")+1);
						}
					}else if("forms".equals(packageType)){
						entityType=EntityType.Form;
												
						// The suffix starts with "forms." (six characters), so the entity name is
						// the next segment: suffix "forms.Foo.Form_Foo" gives "Foo".
						entityName=pluginName+"."+suffix.substring(6,suffix.indexOf(".", 6));
					}else if("classes".equals(packageType)){
						entityType=EntityType.Class;
												
						//std.cloud.group.plg.1_0.layers.plg.classes.base.SolutionGroup_RequestDraftCopyHandler
						//std.cloud.group.plg.1_0.layers.plg.classes.SolutionGroup_RequestDraftCopyHandler
						if(classFullName.substring(layerNameEndIndex).startsWith(".classes.base.")){
							// In the classes base subpackage only four characters, the length of
							// Base, are skipped.
							entityName=pluginName+"."+classFullName.substring(classFullName.lastIndexOf(".")+"Base".length()+1);
						}else{
							entityName=pluginName+"."+classFullName.substring(classFullName.lastIndexOf(".")+1);
						}
					}
					
					if(entityType!=null&&StringUtils.isNotBlank(entityName)){
						GOT_Entity entity=ObjectContainer.getInstance( GOTManager.class ).getEntityByName(entityType, entityName);
						
						//解决方案扩展的实体类型节点创建为“plg”，被编辑（即覆盖）为“ext”，即为被扩展实体类型。
						if(entity!=null
								&& "plg".equals(entity.getCreatedLayer())
								&& "ext".equals(entity.getModifiedLayer()))
						{
							// Keeps everything from the layer segment's end and swaps the prefix;
							// the example above becomes the solution name followed by
							// ".layers.%s.tables.SolutionGroup_RequestDraft".
							String classFullNamePattern=solutionPluginDefinition.getSolutionName()+".layers.%s"+classFullName.substring(layerNameEndIndex);
							return classFullNamePattern;
						}
					}
				}
			}
		}
		
		// Replaces only the layer segment: the example gives
		// "std.cloud.group.plg.1_0.layers.%s.tables.SolutionGroup_RequestDraft".
		String classFullNamePattern=classFullName.substring(0, layerNameStartIndex)+"%s"+classFullName.substring(layerNameEndIndex);
	
		return classFullNamePattern;
	}
	
	private static Class<?> loadFromLayers(String classFullNamePattern) {
		LayerDefination currentLayer=ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer();
		
		// Fills the pattern with each layer name in lower case, starting at the current layer and
		// following getLowerLayer until a class loads; the no-more-layer marker or a layer that
		// getLayer cannot find ends the walk.
		while(currentLayer!=null){
			String classFullName=String.format(classFullNamePattern, currentLayer.getLayerName().toLowerCase());
		
			try {
				Class clazz = ClassUtils.loadClass( classFullName );
				
				// Subclasses of DravedorRecord that are not yet enhanced are replaced by the class
				// from DravedorRecordEnhancer before being returned and cached.
				if(DravedorRecord.class.isAssignableFrom( clazz )
						&& !DravedorRecordEnhancer.isEnhanced( clazz )){
					clazz=DravedorRecordEnhancer.loadEnhanceClass( clazz );
				}
				
				return clazz;
			} catch ( ClassNotFoundException e ) {
				// Only ClassNotFoundException moves the search to the lower layer; any other error
				// from loading or enhancing propagates to the caller.
				String lowerLayerName=currentLayer.getLowerLayer();
				
				if(lowerLayerName.equals("Dravedor_ERP_No_More_Layer")){
					break;
				}
								
								
				currentLayer=ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(lowerLayerName);
				
				continue;
			}
		}
		
		
		// The message shows the pattern still containing %s, with a ClassNotFoundException as
		// cause; nothing is cached for a failed lookup.
		throw new ERPException(ERPExceptionType.WARN,
				String.format("在所有层中均未加载到指定的类：%s",classFullNamePattern),new ClassNotFoundException(classFullNamePattern));
	}
	
	@Override
	public synchronized void resetAll(){
		// Replaces the map rather than clearing it, so every later lookup loads from the layers
		// again.
		classCache=new HashMap<String,Class<?>>();
	}

	@Override
	public synchronized Class<?> getLayerClassById( String entityId ) {
		// Same flow as the name-based lookup, except that the entity type comes from the id and
		// solution entities take their simple name from the id.
		EntityType entityType = ObjectContainer.getInstance( LayeredGOTEntityManager.class ).getEntityType(entityId);
		
		//通过实体id获取其对应的Entity对象
		GOT_Entity entityNode = ObjectContainer.getInstance( GOTManager.class ).getEntity( entityId );
		// The node's own name is the default simple name; for solution entities it is replaced
		// below.
		String entitySimpleName=ObjectContainer.getInstance( GOTManager.class ).getEntity( entityId ).getName();
		
		boolean isSolutionEntity=ObjectContainer.getInstance( LayeredGOTEntityManager.class ).isSolutionEntityId( entityId );
		
		String solutionBasePackage=null;
		if(isSolutionEntity){
			// An entity created in plg and modified in ext takes its package from the owning
			// solution of the plugin named by the id prefix; other solution entities use the id
			// prefix directly.
			if("plg".equals(entityNode.getCreatedLayer())&& "ext".equals(entityNode.getModifiedLayer())){
				String solutionPluginName=entityId.substring(0, entityId.lastIndexOf("."));
				
				//查找plugin定义
				SolutionPluginDefinition solutionPluginDefinition =ObjectContainer.getInstance( SolutionPluginDefinitionManager.class ).getSolutionPlugin(solutionPluginName);
				solutionBasePackage=solutionPluginDefinition.getSolutionName();
			}else{
				solutionBasePackage=entityId.substring(0, entityId.lastIndexOf("."));
			}
			
			//解决方案实体使用由实体id得到的简单名称
			entitySimpleName=ObjectContainer.getInstance( LayeredGOTEntityManager.class ).getEntitySimpleName(entityType,entityId);
		}
		
		String classFullNamePattern=buildClassFullName(LayerClassType.valueOf(entityType.toString()), entitySimpleName,isSolutionEntity,solutionBasePackage);
		
		if(!classCache.containsKey( classFullNamePattern )){
			Class layerClass=loadFromLayers( classFullNamePattern);
		
			classCache.put( classFullNamePattern, layerClass );
		}
		
		return classCache.get( classFullNamePattern );
	}
	
	/**
	 * Formats the name using the current layer name as given, then toLayerPattern turns the layer
	 * segment back into %s, so that name's case never reaches the result. A non-solution Form
	 * named X becomes "dravedor.erp.layers.%s.forms.X.Form_X", solution names start with the
	 * solution package, and other types throw ERPException of type WARN.
	 */
	private static String buildClassFullName(LayerClassType classType,String entitySimpleName,
			boolean isSolutionEntity,String solution){
		String classFullName=null;
		
		String currentLayer=ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
		
		if(isSolutionEntity){
			switch(classType){
				case Class:
					classFullName=String.format("%s.layers.%s.classes.%s", solution,currentLayer,entitySimpleName);        
					
					break;
				case DataType:
					classFullName=String.format("%s.layers.%s.datatypes.DataType_%s", solution,currentLayer,entitySimpleName);
					        
					break;
				case Table:
					classFullName=String.format("%s.layers.%s.tables.%s", solution,currentLayer,entitySimpleName);
					        
					break;
				case Form:
					classFullName=String.format("%s.layers.%s.forms.%s.Form_%s", solution,currentLayer,entitySimpleName,entitySimpleName);
					         
					break;
				case Report:
					classFullName=String.format("%s.layers.%s.reports.%s.Report_%s", solution,currentLayer,entitySimpleName,entitySimpleName);
					         
					break;
				default:
					throw new ERPException(ERPExceptionType.WARN,String.format("目前暂不支持%s类型的层类调用！", classType));
			}	
		}else{
			switch(classType){
				case Class:
					classFullName=String.format("dravedor.erp.layers.%s.classes.%s", currentLayer,entitySimpleName);        
					
					break;
				case DataType:
					classFullName=String.format("dravedor.erp.layers.%s.datatypes.DataType_%s", currentLayer,entitySimpleName);
					        
					break;
				case Table:
					classFullName=String.format("dravedor.erp.layers.%s.tables.%s", currentLayer,entitySimpleName);
					        
					break;
				case Form:
					classFullName=String.format("dravedor.erp.layers.%s.forms.%s.Form_%s", currentLayer,entitySimpleName,entitySimpleName);
					         
					break;
				case Report:
					classFullName=String.format("dravedor.erp.layers.%s.reports.%s.Report_%s", currentLayer,entitySimpleName,entitySimpleName);
					         
					break;
				default:
					throw new ERPException(ERPExceptionType.WARN,String.format("目前暂不支持%s类型的层类调用！", classType));
			}
		}
		return toLayerPattern(classFullName);
	}
}
