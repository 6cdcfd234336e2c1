package dravedor.erp.gotmodel.sqlquery;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * 查询项基类：所属表、字段名称（表字段或SQL表达式）及字段类型
 */
public abstract class QueryAbstractItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String tableId;
	public String fieldName;
	public DravedorDataType fieldType;

	/**
	 * 按表编号与字段名称取得字段类型，字段名称为空时不处理
	 */
	public void init() {
		if (StringUtils.isBlank(fieldName)) {
			return;
		}
		GOT_Table.TableField eField = dravedor.erp.gotmodel.query.QueryAbstractItem.findTableField(tableId, fieldName);
		fieldType = dravedor.erp.gotmodel.query.QueryAbstractItem.getQueryDataType(eField, fieldName);
	}

	public void copyFrom(QueryAbstractItem item) {
		this.tableId = item.tableId;
		this.fieldName = item.fieldName;
		this.fieldType = item.fieldType;
	}

	/**
	 * 字段名称；表字段为数据库中的列名：复合字段的元素 A.B 为 A_B（与映射的列名相同）
	 */
	public String getFieldName() {
		return "Field".equals(getType()) ? fieldName.replace('.', '_') : fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * 项的类型："Field" 表字段（字段名、复合字段元素 A.B），生成SQL时加表别名；
	 * "Expression" 其他SQL表达式（函数、运算等），原样输出
	 */
	public String getType() {
		if (fieldName != null && fieldName.matches("[A-Za-z_]\\w*(\\.[A-Za-z_]\\w*)?")) {
			return "Field";
		}
		return "Expression";
	}
}
