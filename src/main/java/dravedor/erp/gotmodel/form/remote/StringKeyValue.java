/*
 * Plain serializable pair of a string key and a string value, both null until set.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 键值对.
 */
public class StringKeyValue implements Serializable {
    private static final long serialVersionUID = 1L;
    public String key;
    public String value;
}
