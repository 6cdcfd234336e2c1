package dravedor.erp.framework.hibernate;

import dravedor.erp.framework.core.DravedorRecordEnhancer;
import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Property_RecordCM;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DatabaseHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 由GOT表实体生成Hibernate映射（hbm.xml），及实体名、属性名的命名规则：<br>
 * 实体名为表名中的"."替换为"_"；类为表的层类（增强的$Proxy类）；RecId为自增主键，RecVersion为版本；
 * 名称空间字段的属性名为 名称空间(.替换为_)$字段名；对象类型字段映射为component，字段名为 字段_维度项
 */
public class MappingUtils {
	private static final Logger logger = Logger.getLogger(MappingUtils.class);

	/** 小数字段的数据库精度 */
	public static final int DECIMAL_PRECISION = 32;

	/** 未设置长度的字符串字段的数据库长度 */
	public static final int DEFAULT_STRING_LENGTH = 255;

	private MappingUtils() {
	}

	/**
	 * 生成表的Hibernate映射文件内容
	 */
	public static InputStream generateMapping(GOT_Table table) {
		Class<?> tableClass = DravedorRecordEnhancer.loadEnhanceClass(getLayerTableClass(table));

		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<!DOCTYPE hibernate-mapping PUBLIC \"-//Hibernate/Hibernate Mapping DTD 3.0//EN\" \"http://hibernate.sourceforge.net/hibernate-mapping-3.0.dtd\">\n");
		xml.append("<hibernate-mapping>\n");
		xml.append(String.format("\t<class entity-name=\"%s\" name=\"%s\" table=\"%s\" lazy=\"false\">\n", escape(getMappingEntityName(table.getName())), escape(tableClass.getName()), escape(table.getDBTableName())));
		xml.append("\t\t<id name=\"RecId\" column=\"RecId\" type=\"long\">\n\t\t\t<generator class=\"identity\"/>\n\t\t</id>\n");
		xml.append("\t\t<version name=\"RecVersion\" column=\"RecVersion\" type=\"long\" unsaved-value=\"negative\"/>\n");

		for (GOT_Table.TableField tableField : table.getTableFields()) {
			String name = tableField.getName();
			if (DravedorRecord._RecId.equals(name) || DravedorRecord._RecVersion.equals(name)) {
				continue;
			}
			if (tableField.getDravedorDataType() == DravedorDataType.TypeComponent) {
				xml.append(String.format("\t\t<component name=\"%s\">\n", escape(getMappingFieldName(tableField))));
				for (GOT_DataTypeComponent.DataTypeArrayItem arrayItem : ((GOT_Table.TableFieldComponent) tableField).getDataTypeArrayItems()) {
					xml.append(String.format("\t\t\t<property name=\"%s\" column=\"%s_%s\" type=\"string\" length=\"%d\"/>\n", escape(arrayItem.getName()), escape(tableField.getDBFieldName()), escape(arrayItem.getName()), getStringLength(arrayItem.getRefDataType() == null ? 0 : arrayItem.getRefDataType().getStringSize())));
				}
				xml.append("\t\t</component>\n");
			} else {
				xml.append(propertyElement(getMappingFieldName(tableField), tableField.getDBFieldName(), tableField));
			}
		}
		xml.append("\t</class>\n");
		xml.append("</hibernate-mapping>\n");

		logger.debug(xml.toString());
		return new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 表记录类的实体名（支持增强的$Proxy类）
	 */
	public static String getMappingEntityName(Class<?> cls) {
		return getMappingEntityName(ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(cls));
	}

	/**
	 * 表名的实体名：a.b.C -> a_b_C
	 */
	public static String getMappingEntityName(String tableName) {
		return tableName.replace(".", "_");
	}

	/**
	 * 字段的属性名：名称空间字段 a.b.F -> a_b$F，其余不变
	 */
	public static String getMappingFieldName(GOT_Table.TableField tableField) {
		return DatabaseHelper.getFieldName(tableField.getName());
	}

	/**
	 * 表的RecordCM所需、但表字段中未定义的系统字段（名称 -> 类型），RecId与RecVersion由映射固定生成，不在其中
	 */
	public static Map<String, DravedorDataType> getMissingSystemFields(GOT_Table table) {
		Map<String, DravedorDataType> fields = new LinkedHashMap<>();
		GOT_Property_RecordCM recordCM = table.getRecordCM();
		if (recordCM == GOT_Property_RecordCM.DateTimeBy || recordCM == GOT_Property_RecordCM.DateTimeBySession) {
			fields.put(DravedorRecord._CreatedBy, DravedorDataType.TypeString);
			fields.put(DravedorRecord._CreatedDate, DravedorDataType.TypeDate);
			fields.put(DravedorRecord._CreatedTime, DravedorDataType.TypeTime);
			fields.put(DravedorRecord._ModifiedBy, DravedorDataType.TypeString);
			fields.put(DravedorRecord._ModifiedDate, DravedorDataType.TypeDate);
			fields.put(DravedorRecord._ModifiedTime, DravedorDataType.TypeTime);
		}
		if (recordCM == GOT_Property_RecordCM.Session || recordCM == GOT_Property_RecordCM.DateTimeBySession) {
			fields.put(DravedorRecord._CreatedSessionId, DravedorDataType.TypeString);
			fields.put(DravedorRecord._ModifiedSessionId, DravedorDataType.TypeString);
		}
		for (GOT_Table.TableField tableField : table.getTableFields()) {
			fields.remove(tableField.getName());
		}
		return fields;
	}

	/**
	 * 字符串类型系统字段的长度：会话编号100，用户60
	 */
	public static int getSystemFieldLength(String systemFieldName) {
		return systemFieldName.endsWith("SessionId") ? 100 : 60;
	}

	/**
	 * 字符串字段的数据库长度
	 */
	public static int getStringLength(int stringSize) {
		return stringSize > 0 ? stringSize : DEFAULT_STRING_LENGTH;
	}

	private static Class<? extends DravedorRecord> getLayerTableClass(GOT_Table table) {
		Class<?> cls = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClassById(table.getId());
		if (cls == null || !DravedorRecord.class.isAssignableFrom(cls)) {
			throw new ERPException(String.format("表【%s】的层类不存在或不是DravedorRecord的子类：%s", table.getName(), cls));
		}
		return cls.asSubclass(DravedorRecord.class);
	}

	private static String propertyElement(String propertyName, String columnName, GOT_Table.TableField tableField) {
		DravedorDataType dataType = tableField.getDravedorDataType();
		String extra = "";
		if (dataType == DravedorDataType.TypeString) {
			extra = String.format(" length=\"%d\"", getStringLength(((GOT_Table.TableFieldString) tableField).getStringSize()));
		} else if (dataType == DravedorDataType.TypeDecimal) {
			extra = String.format(" precision=\"%d\" scale=\"%d\"", DECIMAL_PRECISION, ((GOT_Table.TableFieldDecimal) tableField).getNumOfDecimals());
		}
		return String.format("\t\t<property name=\"%s\" column=\"%s\" type=\"%s\"%s/>\n", escape(propertyName), escape(columnName), hibernateType(dataType), extra);
	}

	private static String hibernateType(DravedorDataType dataType) {
		switch (dataType) {
		case TypeString:
		case TypeClob:
			return "string";
		case TypeLong:
			return "long";
		case TypeDecimal:
			return "big_decimal";
		case TypeDate:
			return "date";
		case TypeTime:
			return "time";
		case TypeDateTime:
			return "timestamp";
		case TypeBoolean:
			return "boolean";
		case TypeEnum:
			return "integer";
		case TypeBlob:
			return "binary";
		default:
			throw new ERPException(String.format("暂不支持映射的数据类型：%s", dataType));
		}
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
