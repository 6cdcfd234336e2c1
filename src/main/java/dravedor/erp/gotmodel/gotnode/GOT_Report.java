package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import org.apache.commons.lang.StringUtils;

/**
 * <pre>
 * 报表实体
 * </pre>
 *
 */
public class GOT_Report extends GOT_Entity {

	// 标签
	protected String label;
	// 打印的窗体
	protected String form_refid;

	@Override
	public String getLabel() {
		if (StringUtils.isNotBlank(label)) {
			return label;
		}
		return this.getName();
	}

	/**
	 * 报表打印的窗体，未设置时为null
	 */
	public GOT_Form getRefForm() {
		if (StringUtils.isBlank(form_refid)) {
			return null;
		}
		return ObjectContainer.getInstance(GOTManager.class).getForm(form_refid);
	}

	@Override
	public EntityType getEntityType() {
		return EntityType.Report;
	}

}
