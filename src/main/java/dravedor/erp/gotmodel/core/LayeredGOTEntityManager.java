package dravedor.erp.gotmodel.core;

import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.datatype.DravedorDecimal;
import dravedor.erp.gotmodel.datatype.DravedorString;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;
import dravedor.erp.gotmodel.report.DravedorReport;

/**
 * <pre>
 * GOT实体与层级类之间的对应：实体类型、实体名称、宿主层与方案，以及窗体、数据源、报表、数据类型的实例
 * </pre>
 *
 */
public interface LayeredGOTEntityManager {

	EntityType getEntityType(Class<?> cls);

	EntityType getEntityType(String entityId);

	String getEntityHostingLayer(EntityType entityType, String entityName);

	DravedorForm getFormById(String formEntityId);

	DravedorForm getFormById(String formEntityId, boolean ignoreCache);

	<T extends DravedorForm> T getFormById(Class<T> dravedorFormClass, String formEntityId);

	DravedorForm getFormByName(String formName);

	void clearFormsCache();

	void clearFormCache(String formEntityId);

	FormDataSource getFormDataSource(String formName, String dataSourceEntityName);

	DravedorReport getReport(String reportName);

	DravedorString getStringDataType(String dataTypeName);

	DravedorDecimal getDecimalDataType(String dataTypeName);

	DravedorComponent getComponentDataType(String dataTypeName);

	boolean isSolutionEntityId(String entityId);

	boolean isSolutionEntityName(String entityName);

	String getEntityName(Class<?> cls);

	String getEntitySimpleName(EntityType entityType, String entityId);

	String getEntitySimpleName(String entityName);

	String getEntityHostingSolution(String entityId);

	String getEntityHostingSolutionByName(String entityName);
}
