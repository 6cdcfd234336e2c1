package info.dravedor.got;

import java.util.ArrayList;
import java.util.List;

/**
 * 表字段：名称（GOT名称及数据库名称）、类型、长度、精度、是否允许空；对象类型（Component）的字段包含维度项
 */
public class TableField {
	private final Table table;
	private final String gotFieldName;
	private final String dbFieldName;
	private final boolean fromDatabase;
	private final GOTDataType dataType;
	private final int max_length;
	private final int scale;
	private final boolean allowNull;
	private final List<ArrayItem> arrayItems = new ArrayList<>();

	/**
	 * @param table 所属表
	 * @param gotFieldName GOT字段名称
	 * @param dbFieldName 数据库字段名称
	 * @param fromDatabase 是否读取自数据库（决定getFieldName返回哪个名称）
	 */
	public TableField(Table table, String gotFieldName, String dbFieldName, boolean fromDatabase, GOTDataType dataType, int max_length, int scale, boolean allowNull) {
		this.table = table;
		this.gotFieldName = gotFieldName;
		this.dbFieldName = dbFieldName;
		this.fromDatabase = fromDatabase;
		this.dataType = dataType;
		this.max_length = max_length;
		this.scale = scale;
		this.allowNull = allowNull;
	}

	public Table getTable() {
		return table;
	}

	/**
	 * 字段名称：数据字典的字段为GOT名称，数据库的字段为数据库名称
	 */
	public String getFieldName() {
		return fromDatabase ? dbFieldName : gotFieldName;
	}

	public String getGOTFieldName() {
		return gotFieldName;
	}

	public String getDBFieldName() {
		return dbFieldName;
	}

	public GOTDataType getDataType() {
		return dataType;
	}

	public int getMax_length() {
		return max_length;
	}

	public int getScale() {
		return scale;
	}

	public boolean isAllowNull() {
		return allowNull;
	}

	public List<ArrayItem> getArrayItems() {
		return arrayItems;
	}

	public ArrayItem addArrayItem(String itemName, GOTDataType itemDataType, int itemMaxLength) {
		ArrayItem arrayItem = new ArrayItem(itemName, itemDataType, itemMaxLength);
		arrayItems.add(arrayItem);
		return arrayItem;
	}

	/**
	 * 按名称查找维度项
	 * 
	 * @param itemName 维度项名称
	 * @param cs 是否区分大小写
	 */
	public ArrayItem getArrayItemByName(String itemName, boolean cs) {
		for (ArrayItem arrayItem : arrayItems) {
			if (cs ? arrayItem.getItemName().equals(itemName) : arrayItem.getItemName().equalsIgnoreCase(itemName)) {
				return arrayItem;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return String.format("%s(%s)", getFieldName(), dataType);
	}

	/**
	 * 对象类型字段的维度项，数据库中对应字段名称为：字段_维度项
	 */
	public class ArrayItem {
		private final String itemName;
		private final GOTDataType dataType;
		private final int max_length;

		ArrayItem(String itemName, GOTDataType dataType, int max_length) {
			this.itemName = itemName;
			this.dataType = dataType;
			this.max_length = max_length;
		}

		public TableField getTableField() {
			return TableField.this;
		}

		public String getItemName() {
			return itemName;
		}

		/**
		 * 维度项在数据库中的字段名称
		 */
		public String getDBFieldName() {
			return TableField.this.getDBFieldName() + "_" + itemName;
		}

		public GOTDataType getDataType() {
			return dataType;
		}

		public int getMax_length() {
			return max_length;
		}
	}
}
