/*
 * Resolves layered ERP model entities (forms, reports, data types and their kinds) to classes,
 * instances and hosting layers. Type detection works either from a class's package name or from
 * the two-digit prefix of an entity id. Hosting-layer lookup walks the layer chain downward from
 * the current layer, checking model XML files and then each entity's modified layer. Form
 * instances are cached per form id in this object's map until a clear method drops them, while
 * reports, data sources and data types are built fresh on each call through the layered class
 * locator.
 */
package dravedor.erp.gotmodel.core;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDecimal;
import dravedor.erp.gotmodel.datatype.DravedorString;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.report.DravedorReport;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LayeredGOTEntityManagerImpl implements LayeredGOTEntityManager {

	/**
	 * Form id to initialised form instance; it is filled only by getFormById and emptied only by
	 * clearFormsCache and clearFormCache.
	 */
	private Map<String, DravedorForm> formCache;

	public LayeredGOTEntityManagerImpl() {

		formCache = new HashMap<String, DravedorForm>();
	}

	@Override
	public EntityType getEntityType(Class<?> entityClass) {

		if (entityClass == null) {
			return null;
		}

		String name = entityClass.getSimpleName();
		String packageName = entityClass.getPackage().getName();

		// Form and report classes sit one package deeper than their folder, so trailing characters
		// are cut: for Form_Cust (9 chars) the length shrinks by 9 - 4 = 5, turning a package
		// ending in .forms.cust into one ending in .forms.
		if (name.startsWith("Form_")) {
			packageName = packageName
					.substring(0, packageName.length() - name.length() + 4);
		} else if (name.startsWith("Report_")) {
			packageName = packageName
					.substring(0, packageName.length() - name.length() + 6);
		}

		// Only packages under the layers root are typed, and the folder is the last package
		// segment; any other folder, or any other root, yields null, and Menu is never returned
		// here.
		if (packageName.startsWith("dravedor.erp.layers.")) {
			String folder = packageName.substring(
					packageName.lastIndexOf(".") + 1, packageName.length());

			if ("tables".equals(folder)) {
				return EntityType.Table;
			} else if ("classes".equals(folder)) {
				return EntityType.Class;
			} else if ("forms".equals(folder)) {
				return EntityType.Form;
			} else if ("reports".equals(folder)) {
				return EntityType.Report;
			} else if ("datatypes".equals(folder)) {
				return EntityType.DataType;
			} else if ("enums".equals(folder)) {
				return EntityType.Enum;
			} else if ("menuitems".equals(folder)) {
				return EntityType.MenuItem;
			}
		}

		return null;
	}

	@Override
	public EntityType getEntityType(String entityId) {

		String simpleEntityId;

		// Only the part after the last dot is checked, so a solution-qualified id such as sol.3012
		// is typed by 3012; entityId must not be null.
		if (entityId.contains(".")) {
			simpleEntityId = entityId
					.substring(entityId.lastIndexOf(".") + 1);
		} else {
			simpleEntityId = entityId;
		}

		// The first two digits select the type, e.g. 4001 gives Form and 7305 gives Report; an
		// unmatched prefix throws a WARN ERPException rather than returning null.
		if (simpleEntityId.startsWith("10")) {
			return EntityType.Enum;
		} else if (simpleEntityId.startsWith("20")) {
			return EntityType.DataType;
		} else if (simpleEntityId.startsWith("30")) {
			return EntityType.Table;
		} else if (simpleEntityId.startsWith("40")) {
			return EntityType.Form;
		} else if (simpleEntityId.startsWith("50")) {
			return EntityType.MenuItem;
		} else if (simpleEntityId.startsWith("60")) {
			return EntityType.Menu;
		} else if (simpleEntityId.startsWith("73")) {
			return EntityType.Report;
		} else if (simpleEntityId.startsWith("80")) {
			return EntityType.Class;
		} else {
			throw new ERPException(ERPExceptionType.WARN, "entityId对应的EntityType不存在："
					+ entityId);
		}
	}

	@Override
	public String getEntityHostingLayer(EntityType entityType, String entityName) {

		LayerDefinationManager layerManager = ObjectContainer.getInstance(
				LayerDefinationManager.class);

		LayerDefination currentLayer = layerManager.getCurrentLayer();

		// Layers are checked from the current layer down, so the highest layer holding the entity
		// wins; the walk also ends if getLayer returns null.
		while (currentLayer != null) {

			if (isEntityInLayer(entityType, entityName,
					currentLayer.getLayerName())) {
				return currentLayer.getLayerName();
			}

			String lowerLayerName = currentLayer.getLowerLayer();

			// The sentinel lower-layer name marks the bottom of the chain, and the same sentinel
			// string is returned when no layer holds the entity.
			if (lowerLayerName.equals("Dravedor_ERP_No_More_Layer")) {
				break;
			}

			currentLayer = layerManager.getLayer(lowerLayerName);
		}

		return "Dravedor_ERP_No_More_Layer";
	}

	private static boolean isEntityInLayer(EntityType entityType,
			String entityName, String layer) {

		LayerDefinationManager layerManager = ObjectContainer.getInstance(
				LayerDefinationManager.class);

		LayerDefination entityLayer = layerManager.getLayer(layer);

		File entityFile = null;

		// Each entity type maps to its own folder under the layer's got model directory; a type
		// without a case here throws instead of checking a file.
		switch (entityType) {
		case Class:
			entityFile = new File(entityLayer.getLayerModelDir()
					+ "/got/classes/" + entityName + ".xml");
			break;
		case Enum:
			entityFile = new File(entityLayer.getLayerModelDir()
					+ "/got/datadictionary/enums/" + entityName + ".xml");
			break;
		case DataType:
			entityFile = new File(entityLayer.getLayerModelDir()
					+ "/got/datadictionary/datatypes/" + entityName + ".xml");
			break;
		case Table:
			entityFile = new File(entityLayer.getLayerModelDir()
					+ "/got/datadictionary/tables/" + entityName + ".xml");
			break;
		case Menu:
			entityFile = new File(entityLayer.getLayerModelDir()
					+ "/got/menus/" + entityName + ".xml");
			break;
		case MenuItem:
			entityFile = new File(entityLayer.getLayerModelDir()
					+ "/got/menuitems/" + entityName + ".xml");
			break;
		case Form:
			entityFile = new File(entityLayer.getLayerModelDir()
					+ "/got/forms/" + entityName + ".xml");
			break;
		case Report:
			entityFile = new File(entityLayer.getLayerModelDir()
					+ "/got/reports/" + entityName + ".xml");
			break;
		default:
			throw new ERPException(ERPExceptionType.WARN,
					String.format("不支持的GOT实体类型：%s", entityType));
		}

		boolean exitEntity = entityFile.exists();

		// 没有文件时，按实体的修改层判断
		if (!exitEntity) {
			// Without a file, the entity counts as being in this layer only if the GOT manager
			// knows it and its modified layer equals this layer name.
			GOTManager gotManager = ObjectContainer.getInstance(
					GOTManager.class);
			GOT_Entity entity = gotManager.getEntityByName(entityType,
					entityName);
			exitEntity = (entity != null)
					&& layer.equals(entity.getModifiedLayer());
		}

		return exitEntity;
	}

	@Override
	public DravedorForm getFormById(String formId) {
		return getFormById(formId, false);
	}

	@Override
	public DravedorForm getFormById(String formId, boolean ignoreCache) {

		// With ignoreCache true the cache is not read but is still overwritten below, so the fresh
		// instance replaces any older one for this id.
		if (!ignoreCache && formCache.containsKey(formId)) {
			return formCache.get(formId);
		}

		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		String formName = gotManager.getForm(formId).getName();
		Class formClass = findFormClass(formName);

		DravedorForm form = (DravedorForm) ObjectContainer.newLayeredInstance(
				formClass);
		// The form is initialised before it is cached, so cached forms are always already
		// initialised.
		form.init();
		formCache.put(formId, form);
		return form;
	}

	@Override
	public <T extends DravedorForm> T getFormById(Class<T> formClass, String formId) {

		return null;
	}

	@Override
	public DravedorForm getFormByName(String formName) {

		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		// The name is resolved to an id and then goes through the cached path, so repeated calls
		// by name return the same instance.
		String formId = gotManager.getEntityByName(GOT_Form.class,
				formName).getId();

		return getFormById(formId);
	}

	@Override
	public void clearFormsCache() {
		formCache.clear();
	}

	@Override
	public FormDataSource getFormDataSource(String formName,
			String datasourceName) {

		String formFullClassName = findFormClass(formName).getName();

		// E.g. form class a.b.forms.Form_Cust with datasource Main gives
		// a.b.forms.datasource.Form_Cust_DataSource_Main; a new instance is made on every call.
		String datasourceFullClassName = formFullClassName.substring(0,
				formFullClassName.lastIndexOf("."))
				+ ".datasource"
				+ formFullClassName.substring(formFullClassName
						.lastIndexOf("."))
				+ "_DataSource_" + datasourceName;

		Class datasourceClass = ObjectContainer.getInstance(
				LayerClassLocator.class).getLayerClass(
				datasourceFullClassName);

		return (FormDataSource) ObjectContainer.newLayeredInstance(
				datasourceClass);
	}

	private static Class<?> findFormClass(String formName) {

		// The Form_ prefix is added only when missing, so Cust and Form_Cust resolve to the same
		// class.
		if (!formName.startsWith("Form_")) {
			formName = "Form_" + formName;
		}

		Class formClass = ObjectContainer.getInstance(LayerClassLocator.class)
				.getLayerClass(LayerClassType.Form, formName);

		return formClass;
	}

	@Override
	public DravedorReport getReport(String reportName) {

		// Same prefix rule as forms, with Report_; each call returns a new layered instance.
		if (!reportName.startsWith("Report_")) {
			reportName = "Report_" + reportName;
		}

		Class reportClass = ObjectContainer.getInstance(
				LayerClassLocator.class).getLayerClass(
				LayerClassType.Report, reportName);

		return (DravedorReport) ObjectContainer.newLayeredInstance(reportClass);
	}

	@Override
	public DravedorString getStringDataType(String dataTypeName) {

		// The located class must actually be a DravedorString subclass, otherwise the cast throws
		// ClassCastException; the decimal and component getters below follow the same rule.
		Class dataTypeClass = findDataTypeClass(dataTypeName);

		return (DravedorString) ObjectContainer.newLayeredInstance(dataTypeClass);
	}

	@Override
	public DravedorDecimal getDecimalDataType(String dataTypeName) {

		Class dataTypeClass = findDataTypeClass(dataTypeName);

		return (DravedorDecimal) ObjectContainer.newLayeredInstance(
				dataTypeClass);
	}

	@Override
	public DravedorComponent getComponentDataType(String dataTypeName) {

		Class dataTypeClass = findDataTypeClass(dataTypeName);

		return (DravedorComponent) ObjectContainer.newLayeredInstance(
				dataTypeClass);
	}

	private static Class<?> findDataTypeClass(String dataTypeName) {

		// DataType_ is prepended only when missing, so both plain and prefixed names work.
		if (!dataTypeName.startsWith("DataType_")) {
			dataTypeName = "DataType_" + dataTypeName;
		}

		Class dataTypeClass = ObjectContainer.getInstance(
				LayerClassLocator.class).getLayerClass(
				LayerClassType.DataType, dataTypeName);

		return dataTypeClass;
	}

	@Override
	public void clearFormCache(String formId) {
		formCache.remove(formId);
	}

	@Override
	public String getEntityName(Class<?> entityClass) {
		return null;
	}

	@Override
	public boolean isSolutionEntityId(String entityId) {

		// Requires both a dot and more than 8 characters: ab.123456 (9 chars) is a solution id,
		// x.301 is not.
		if (entityId.length() > 8
				&& entityId.contains(".")) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isSolutionEntityName(String entityName) {

		// Any dot at all marks a solution name, with no length check unlike isSolutionEntityId.
		if (entityName.contains(".")) {
			return true;
		}

		return false;
	}

	@Override
	public String getEntitySimpleName(EntityType entityType, String entityId) {

		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);

		GOT_Entity entity = gotManager.getEntity(entityId);
		String entityName = entity.getName();

		// The name comes from the GOT entity for this id, and only solution ids get their
		// qualifier stripped, e.g. sol.Cust becomes Cust.
		if (isSolutionEntityId(entityId)) {
			return entityName.substring(entityName.lastIndexOf(".") + 1,
					entityName.length());
		}

		return entityName;
	}

	@Override
	public String getEntitySimpleName(String entityName) {

		// A dot after position 0 returns the part after the last dot with no prefix stripping, so
		// sol.Form_Cust gives Form_Cust; a leading dot falls through to the prefix checks.
		if (entityName.indexOf(".") > 0) {
			String entitySimpleName = entityName.substring(
					entityName.lastIndexOf(".") + 1, entityName.length());
			return entitySimpleName;
		}

		// The substring offsets equal the prefix lengths: DataType_ is 9, Form_ 5 and Report_ 7
		// characters.
		if (entityName.startsWith("DataType_")) {
			entityName = entityName.substring(9);
		} else if (entityName.startsWith("Form_")) {
			entityName = entityName.substring(5);
		} else if (entityName.startsWith("Report_")) {
			entityName = entityName.substring(7);
		}

		return entityName;
	}

	@Override
	public String getEntityHostingSolutionByName(String entityName) {
		return null;
	}

	@Override
	public String getEntityHostingSolution(String entityId) {
		// Returns everything before the last dot, e.g. sol.sub.3012 gives sol.sub; an id without a
		// dot makes substring(0, -1) throw StringIndexOutOfBoundsException.
		return entityId.substring(0, entityId.lastIndexOf("."));
	}
}
