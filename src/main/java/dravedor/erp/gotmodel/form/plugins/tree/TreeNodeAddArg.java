package dravedor.erp.gotmodel.form.plugins.tree;

import java.io.Serializable;

/**
 * 树结构组件 添加子节点的  参数
 */
public class TreeNodeAddArg implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String data;//一个空字符串 ，将无法选择它（node无法重命名） ，undefined将导致无限递归
}
