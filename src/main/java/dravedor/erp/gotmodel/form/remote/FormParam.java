package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * Form被打开时的参数.
 */
public class FormParam implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Form的调用方式
     */
    public enum CallerType {
        /** 由菜单打开. */
        Menu,
        /** 由openForm命令打开. */
        Form,
        /** 由openSubForm命令打开. */
        SubForm,
        /** 由openMainForm命令（查看主表单）打开. */
        MainForm
    }

    /** 调用方式. */
    public CallerType callerType;

    /** 菜单项编码. */
    public String menuItemId;

    /** 调用方的标识，子窗口返回时回传给调用方. */
    public String callerKey;

    /** 传入的参数，字符串类型. */
    public String paramString;

    /** 传入的参数，Java对象参数经序列化后的Base64字符串. */
    public Object paramObject;
}
