package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 调整数据源维度字段（组件字段的维度项）的显示属性
 */
public class DimAdjustFormDataSourceField implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 数据源名称(groupAlias). */
    public String dataSource;

    /** 维度字段名称，如Dimension.Department. */
    public String fieldName;

    /** 要调整的属性，如allowVisible/label/allowEdit. */
    public Map<String, Object> map = new HashMap<String, Object>();

    public DimAdjustFormDataSourceField setDataSource(String dataSource) {
        this.dataSource = dataSource;
        return this;
    }

    public DimAdjustFormDataSourceField setFieldName(String fieldName) {
        this.fieldName = fieldName;
        return this;
    }

    public DimAdjustFormDataSourceField setProperty(String propertyName, Object value) {
        map.put(propertyName, value);
        return this;
    }
}
