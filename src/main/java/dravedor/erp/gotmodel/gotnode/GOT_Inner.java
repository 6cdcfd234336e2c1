package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * GOT实体内部节点基类
 * </pre>
 *
 */
public abstract class GOT_Inner extends GOT_Node {

}
