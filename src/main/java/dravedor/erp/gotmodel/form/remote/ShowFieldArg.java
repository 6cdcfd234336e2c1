/*
 * Identifies a field by the name of its data source and the field name.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 数据源字段参数.
 */
public class ShowFieldArg implements Serializable {
    private static final long serialVersionUID = 1L;
    /** 数据源名称. */
    public String dataSourceName;
    
    /** 字段名称. */
    public String fieldName;
    
}
