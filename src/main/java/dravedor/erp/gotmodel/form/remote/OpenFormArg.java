/*
 * Describes which form to open from a menu item and what to pass it: a string, a serialized
 * object, a popup flag and parent-child relation settings.
 */
package dravedor.erp.gotmodel.form.remote;

import dravedor.erp.framework.tools.Base64;
import dravedor.erp.framework.tools.SerializeHelper;

import java.io.Serializable;

/**
 * 打开表单的参数.
 */
public class OpenFormArg implements Serializable {
    private static final long serialVersionUID = 1L;
    /** 菜单项编码，打开哪个form. */
    public String menuItemId;

    /** 主窗口调用子窗口后，子窗口的返回事件，会触发主窗口的“OpenFormResultCmd”命令. */
    public String callerKey;

    /** 传入子窗口的参数，字符串类型. */
    public String paramString;

    /** 传入子窗口的参数，Java对象参数. 对象需要实现 Serializable 接口. */
    public void setParamObject(Object paramObject) {
        // A null argument clears the stored value; otherwise SerializeHelper turns the object into
        // bytes and those are Base64-encoded, so the field ends up holding a String.
        if (paramObject == null) {
            this.paramObject = null;
        } else {
            byte[] bytes = SerializeHelper.ObjectToByte(paramObject);
            String base64 = Base64.encode(bytes);
            this.paramObject = base64;
        }
    }

    /**
     * Returns the Base64 text stored by setParamObject, not the original object.
     */
    public Object getParamObject() {
        return this.paramObject;
    }

    private Object paramObject;


    /** 建立主子窗口关系. 子窗体按人工定义设置两窗体的关系 */
    @Deprecated
    public Boolean addFixedGroupRelation = false;
    /** 建立主子窗口后，向子窗体传递关联主表的记录组. */
    @Deprecated
    public String linkGroupAlias = null;

    /**
     * Sets the fixed flag and clears the auto flag, so at most one of the two is true afterwards;
     * setAutoRelation does the reverse with the same alias handling.
     */
    public void setManualRelation(String linkGroupAlias) {
    	addAutoGroupRelation = false;
        addFixedGroupRelation = true;
        this.linkGroupAlias = linkGroupAlias;
    }

    /** 建立主子窗口关系. 子窗体按当前定义设置两窗体的关系 */
    @Deprecated
    public Boolean addAutoGroupRelation = false;

    public void setAutoRelation(String linkGroupAlias) {
    	addFixedGroupRelation = false;
    	addAutoGroupRelation = true;
        this.linkGroupAlias = linkGroupAlias;
    }

    /**子窗体是否以弹出窗体出现*/
    public Boolean isPopUp = false;
}
