package dravedor.erp.gotmodel.form.plugins.tree;

import java.io.Serializable;

/**
 * 树结构  刷新 参数

 */
public class TreeRefreshArg implements Serializable {
    private static final long serialVersionUID = 1L;

    public String opr;//操作指令
    public Object arg;//操作参数

    //opr指令：
    public static final String SET_DATA="SET_DATA";//设置数据源
    public static final String SET_ICONS="SET_ICONS";//设置nodeId==》icon的映射
    public static final String ADD_NODE="ADD_NODE";//增加新节点(参数为 TreeNodeAddArg 对象）
    public static final String DELETE_NODE="DELETE_NODE";//删除节点（参数为 nodeId/微件id）
    public static final String UPDATE_NODE="UPDATE_NODE";//更新节点（参数为 TreeNodeUpdateArg 对象）
    public static final String SELECT_NODE="SELECT_NODE";//选择某个节点（参数为id值）
}
