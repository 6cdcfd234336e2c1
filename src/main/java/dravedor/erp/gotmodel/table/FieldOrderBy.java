package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.query.QueryOrderByType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 检索排序：字段名称及排序方式
 */
public class FieldOrderBy implements Serializable {
	private static final long serialVersionUID = 1L;

	public String fieldName;
	public QueryOrderByType orderBy;

	public FieldOrderBy(String fieldName, QueryOrderByType orderBy) {
		this.fieldName = fieldName;
		this.orderBy = orderBy;
	}

	@Override
	public String toString() {
		return fieldName + " " + orderBy;
	}

	/**
	 * 按表的默认排序索引计算排序列表，表未设置默认排序时为空列表
	 * 
	 * @param cls 表记录类
	 */
	@SuppressWarnings("unchecked")
	public static List<FieldOrderBy> calcListOrderBy(Class<?> cls) {
		List<FieldOrderBy> list = new ArrayList<>();
		GOT_Table tableEntity = GOTHelper.getTableEntity((Class<? extends DravedorRecord>) cls);
		if (tableEntity == null) {
			return list;
		}
		GOT_Table.TableIndex defaultOrderBy = tableEntity.getDefaultOrderBy();
		if (defaultOrderBy == null) {
			return list;
		}
		for (GOT_Table.TableIndex.TableIndexItem indexItem : defaultOrderBy.getIndexItems()) {
			String fieldName = MappingUtils.getMappingFieldName(indexItem.getRefTableField());
			if (StringUtils.isNotBlank(indexItem.getArrayItem())) {
				fieldName = fieldName + "." + indexItem.getArrayItem();
			}
			QueryOrderByType orderBy = "DESC".equals(indexItem.getSortOrder().name()) ? QueryOrderByType.DESC : QueryOrderByType.ASC;
			list.add(new FieldOrderBy(fieldName, orderBy));
		}
		return list;
	}
}
