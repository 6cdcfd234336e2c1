package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * <pre>
 * 类实体（无标签属性，以名称作标签）
 * </pre>
 *
 */
public class GOT_Class extends GOT_Entity {

	@Override
	public String getLabel() {
		return this.getName();
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.Class;
	}

}
