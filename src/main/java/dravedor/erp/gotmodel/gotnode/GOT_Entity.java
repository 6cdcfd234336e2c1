package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * <pre>
 * GOT实体节点基类（Enum、DataType、Table、Form、MenuItem、Menu、Class、Report）
 * </pre>
 *
 */
public abstract class GOT_Entity extends GOT_Node {

	// 版本
	protected int version;

	// 实体XML文本
	protected String xmlText;

	/**
	 * 实体XML文本
	 */
	public String getEntityXml() {
		return xmlText;
	}

	/**
	 * 实体标签
	 */
	public abstract String getLabel();

	/**
	 * 实体类型
	 */
	public abstract EntityType getEntityType();

}
