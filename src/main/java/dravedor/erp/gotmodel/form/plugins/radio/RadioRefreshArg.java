package dravedor.erp.gotmodel.form.plugins.radio;

import java.io.Serializable;

/**
 * 单选按钮组 刷新 参数

 */
public class RadioRefreshArg implements Serializable {
    private static final long serialVersionUID = 1L;

    public String opr;//操作指令
    public Object arg;//操作参数

    //opr指令：
    public static final String SET_DATA="SET_DATA";//设置数据源
    public static final String SELECT_ITEM="SELECT_ITEM";//选择某个节点（参数为id值）

    public int rowsOrColumns;//横排：列数；纵排：行数
}
