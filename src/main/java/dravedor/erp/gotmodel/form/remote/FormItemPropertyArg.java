package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 控件(FormItem)的属性参数，key为属性名称
 */
public class FormItemPropertyArg implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 控件名称. */
    public String controlName;

    /** 控件属性. */
    public Map<String, Object> map = new HashMap<String, Object>();

    public FormItemPropertyArg setControlName(String controlName) {
        this.controlName = controlName;
        return this;
    }

    public FormItemPropertyArg setProperty(String propertyName, Object value) {
        map.put(propertyName, value);
        return this;
    }
}
