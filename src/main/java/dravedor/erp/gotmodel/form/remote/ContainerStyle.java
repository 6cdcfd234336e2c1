package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Grid、FieldGroup、TabPage等容器控件的自定义样式信息
 */
public class ContainerStyle implements Serializable {
    private static final long serialVersionUID = 1L;


    public Map<String,Object> map = new HashMap<String,Object>();

    /**
     * @param styleName style attribute name, such as backgroundColor,borderColor
     * @param value style attribute value
     * @return this
     */
    public ContainerStyle setStyle(String styleName,Object value){
        map.put(styleName,value);
        return this;
    }
}
