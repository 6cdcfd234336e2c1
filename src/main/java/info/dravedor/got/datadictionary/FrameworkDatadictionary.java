package info.dravedor.got.datadictionary;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DatabaseHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.Table;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;

import org.apache.commons.lang.StringUtils;

/**
 * 基于GOTManager中已加载的GOT表实体的数据字典，与MappingUtils生成的映射使用同一套数据库名称、类型及长度
 */
class FrameworkDatadictionary implements Datadictionary {

	@Override
	public Table readerTable(String gotTableName) {
		GOT_Table tableEntity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, gotTableName);
		if (tableEntity == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("GOT表【%s】不存在", gotTableName));
		}

		Table table = new Table(tableEntity.getName(), tableEntity.getDBTableName());
		if (tableEntity.getTableFieldByName(DravedorRecord._RecId) == null) {
			table.getTableFields().add(new TableField(table, DravedorRecord._RecId, DravedorRecord._RecId, false, GOTDataType.Long, 0, 0, false));
		}
		if (tableEntity.getTableFieldByName(DravedorRecord._RecVersion) == null) {
			table.getTableFields().add(new TableField(table, DravedorRecord._RecVersion, DravedorRecord._RecVersion, false, GOTDataType.Long, 0, 0, true));
		}
		for (GOT_Table.TableField gotField : tableEntity.getTableFields()) {
			table.getTableFields().add(toTableField(table, gotField));
		}

		for (GOT_Table.TableIndex gotIndex : tableEntity.getTableIndexes()) {
			TableIndex tableIndex = new TableIndex(table, gotIndex.getName(), DatabaseHelper.getFieldName(gotIndex.getName()), false, gotIndex.isUnique());
			for (GOT_Table.TableIndex.TableIndexItem indexItem : gotIndex.getIndexItems()) {
				GOT_Table.TableField refField = indexItem.getRefTableField();
				if (StringUtils.isNotBlank(indexItem.getArrayItem())) {
					tableIndex.addIndexField(refField.getName() + "_" + indexItem.getArrayItem(), refField.getDBFieldName() + "_" + indexItem.getArrayItem());
				} else {
					tableIndex.addIndexField(refField.getName(), refField.getDBFieldName());
				}
			}
			table.getTableIndexs().add(tableIndex);
		}
		return table;
	}

	private static TableField toTableField(Table table, GOT_Table.TableField gotField) {
		String gotName = gotField.getName();
		String dbName = gotField.getDBFieldName();
		DravedorDataType dravedorDataType = gotField.getDravedorDataType();
		GOTDataType dataType = toGOTDataType(dravedorDataType);
		switch (dravedorDataType) {
		case TypeString:
			return new TableField(table, gotName, dbName, false, dataType, MappingUtils.getStringLength(((GOT_Table.TableFieldString) gotField).getStringSize()), 0, true);
		case TypeDecimal:
			return new TableField(table, gotName, dbName, false, dataType, MappingUtils.DECIMAL_PRECISION, ((GOT_Table.TableFieldDecimal) gotField).getNumOfDecimals(), true);
		case TypeDate:
			return new TableField(table, gotName, dbName, false, dataType, 0, 0, !((GOT_Table.TableFieldDate) gotField).getNotNull());
		case TypeTime:
			return new TableField(table, gotName, dbName, false, dataType, 0, 0, !((GOT_Table.TableFieldTime) gotField).getNotNull());
		case TypeDateTime:
			return new TableField(table, gotName, dbName, false, dataType, 0, 0, !((GOT_Table.TableFieldDateTime) gotField).getNotNull());
		case TypeComponent:
			TableField componentField = new TableField(table, gotName, dbName, false, dataType, 0, 0, true);
			for (GOT_DataTypeComponent.DataTypeArrayItem arrayItem : ((GOT_Table.TableFieldComponent) gotField).getDataTypeArrayItems()) {
				componentField.addArrayItem(arrayItem.getName(), GOTDataType.String, MappingUtils.getStringLength(arrayItem.getRefDataType() == null ? 0 : arrayItem.getRefDataType().getStringSize()));
			}
			return componentField;
		default:
			return new TableField(table, gotName, dbName, false, dataType, 0, 0, !DravedorRecord._RecId.equals(gotName));
		}
	}

	private static GOTDataType toGOTDataType(DravedorDataType dravedorDataType) {
		switch (dravedorDataType) {
		case TypeString:
			return GOTDataType.String;
		case TypeLong:
			return GOTDataType.Long;
		case TypeDecimal:
			return GOTDataType.Decimal;
		case TypeDate:
			return GOTDataType.Date;
		case TypeTime:
			return GOTDataType.Time;
		case TypeDateTime:
			return GOTDataType.DateTime;
		case TypeBoolean:
			return GOTDataType.Boolean;
		case TypeEnum:
			return GOTDataType.Enum;
		case TypeClob:
			return GOTDataType.Clob;
		case TypeBlob:
			return GOTDataType.Blob;
		case TypeComponent:
			return GOTDataType.Component;
		default:
			throw new ERPException(ERPExceptionType.ERROR, String.format("暂不支持的数据类型：%s", dravedorDataType));
		}
	}
}
