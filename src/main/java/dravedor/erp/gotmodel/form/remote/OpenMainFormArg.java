/*
 * Names the menu item of a main form to open, with a string parameter and an array of where-values
 * that findWhereItem searches by key.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 打开主窗体的参数.
 */
public class OpenMainFormArg implements Serializable {
    private static final long serialVersionUID = 1L;

    /**菜单项目编号，打开哪个表单（Form）*/
    public String menuItemId;

    /**传入子窗口的参数，字符串类型*/
    public String paramString;

    /**主窗口条件查询参数**/
    public Object[] mainFormWhereValues = null;


    /**
     * 查找当前查询值.
     * @param fieldName 字段名
     * @return StringKeyValue
     */
    public StringKeyValue findWhereItem(String fieldName) {

        if (this.mainFormWhereValues == null) {
            return null;
        }

        if (fieldName == null) {
            return null;
        }

        // Linear scan that returns the first match; each element is cast and its key read, so
        // every element must be a non-null StringKeyValue.
        for (int j = 0; j < mainFormWhereValues.length; j++) {

            StringKeyValue kv = (StringKeyValue) mainFormWhereValues[j];
            if (fieldName.equals(kv.key)) {
                return kv;
            }
        }

        return null;
    }
}
