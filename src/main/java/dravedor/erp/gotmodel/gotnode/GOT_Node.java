package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * GOT模型节点基类（实体节点与实体内部节点）
 * </pre>
 *
 */
public abstract class GOT_Node {

	// 编号
	protected String id;
	// 名称
	protected String name;
	// 创建层
	protected String createdLayer;
	// 修改层
	protected String modifiedLayer;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCreatedLayer() {
		return createdLayer;
	}

	public String getModifiedLayer() {
		return modifiedLayer;
	}

}
