package dravedor.erp.gotmodel.form.plugins.tree;

import java.io.Serializable;

/**
 * 树型插件，设置数据源 参数
 * 包括：数据地址（暂时不提供这个，还存在疑问）  和 援引数据
 *
 */
public class TreeSetDataArg implements Serializable {
    private static final long serialVersionUID = 1L;

    public Object data;
    public int expanddeep=0;  //树结构 展开的深度，maxInt:完全展开；小于0,但不是-maxInt:完全折叠；0：不展开；1：只展开root；2：再展开一层；以此类推
    public String expandNodeId=null;//null 不进行展开。
    public String selectedId = null;
}
