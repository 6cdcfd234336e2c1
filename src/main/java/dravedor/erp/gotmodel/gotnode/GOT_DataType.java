package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * <pre>
 * 数据类型实体
 * </pre>
 *
 */
public abstract class GOT_DataType extends GOT_Entity {

	// 继承
	protected String extends_refid;
	// 标签
	protected String label;
	// 帮助文本
	protected String helpText;
	// 显示长度
	protected int displayLength;

	public abstract DravedorDataType getDravedorDataType();

	/**
	 * 继承的实体（数据类型或枚举）
	 */
	public GOT_Entity getExtendsEntity() {
		if (StringUtils.isBlank(extends_refid)) {
			return null;
		}
		return ObjectContainer.getInstance(GOTManager.class).getEntity(extends_refid);
	}

	@Override
	public String getLabel() {
		if (StringUtils.isNotBlank(label)) {
			return label;
		}
		GOT_Entity extendsEntity = getExtendsEntity();
		if (extendsEntity != null) {
			return extendsEntity.getLabel();
		}
		return this.getName();
	}

	public int getDisplayLength() {
		if (displayLength != -1) {
			return displayLength;
		}
		GOT_Entity extendsEntity = getExtendsEntity();
		if (extendsEntity instanceof GOT_DataType) {
			return ((GOT_DataType) extendsEntity).getDisplayLength();
		} else if (extendsEntity instanceof GOT_Enum) {
			return ((GOT_Enum) extendsEntity).getDisplayLength();
		}
		return displayLength;
	}

	/**
	 * 直接或间接继承此数据类型的全部数据类型
	 */
	public List<GOT_DataType> getSubDataTypes() {
		List<GOT_DataType> subDataTypes = new ArrayList<>();
		List<GOT_DataType> dataTypes = ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_DataType.class);
		for (GOT_DataType dataType : dataTypes) {
			if (dataType == this) {
				continue;
			}
			GOT_Entity extendsEntity = dataType.getExtendsEntity();
			while (extendsEntity instanceof GOT_DataType) {
				if (extendsEntity.getId().equals(this.getId())) {
					subDataTypes.add(dataType);
					break;
				}
				extendsEntity = ((GOT_DataType) extendsEntity).getExtendsEntity();
			}
		}
		return subDataTypes;
	}

	/**
	 * 继承此数据类型的全部表字段
	 */
	public List<GOT_Table.TableField> getRefTableFields() {
		List<GOT_Table.TableField> refTableFields = new ArrayList<>();
		List<GOT_Table> tables = ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Table.class);
		for (GOT_Table table : tables) {
			for (GOT_Table.TableField tableField : table.getTableFields()) {
				if (this.getId().equals(tableField.getExtendsEntityId())) {
					refTableFields.add(tableField);
				}
			}
		}
		return refTableFields;
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.DataType;
	}

}
