package dravedor.erp.gotmodel.gotnode.dynamic;

import java.util.List;

/**
 * <pre>
 * 动态注入的实体内部节点定义
 * </pre>
 *
 */
public interface InnerNodeDefinition {

	/**
	 * 所属实体编号
	 */
	String getEntityId();

	/**
	 * 内部节点编号
	 */
	String getId();

	String getName();

	List<GOTProperty> getProperties();

	/**
	 * 父节点编号
	 */
	String getParentId();

	/**
	 * 同级前一个兄弟节点编号
	 */
	String getPrevSiblingId();

	/**
	 * 按名称取属性，不存在时返回null
	 */
	default GOTProperty getProperty(String name) {
		for (GOTProperty property : getProperties()) {
			if (property.getName().equals(name)) {
				return property;
			}
		}
		return null;
	}
}
