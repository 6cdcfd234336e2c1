package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import org.apache.commons.lang.StringUtils;

/**
 * <pre>
 * 菜单项实体
 * </pre>
 *
 */
public class GOT_MenuItem extends GOT_Entity {

	// 标签
	protected String label;
	// 来源类型
	protected GOT_Property_MenuItemSource sourceType;
	// 来源实体
	protected String source_refid;

	/**
	 * 菜单项打开的窗体（来源类型为Form时）
	 */
	public GOT_Form getRefForm() {
		if (sourceType != GOT_Property_MenuItemSource.Form || StringUtils.isBlank(source_refid)) {
			return null;
		}
		return ObjectContainer.getInstance(GOTManager.class).getForm(source_refid);
	}

	/**
	 * 标签，未设置时取来源窗体的标题
	 */
	@Override
	public String getLabel() {
		if (StringUtils.isNotBlank(label)) {
			return label;
		}
		GOT_Form refForm = getRefForm();
		if (refForm != null) {
			return refForm.getFormTitle();
		}
		return this.getName();
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.MenuItem;
	}

}
