/*
 * A component-typed column that stores an array item name and a string size, uses an empty string
 * as its default value and widens the display length to 20.
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

public class DataColumnComponent extends DataColumn {
    private String arrayItemName;

    private int stringSize;

    /**
     * Only code in this package can construct it. The arrayItemName is stored as given, with no
     * check, and stringSize stays 0 until setStringSize is called.
     */
    DataColumnComponent(String columnName, String arrayItemName) {
        super(columnName);
        this.arrayItemName = arrayItemName;

        // This overrides the base width of 0; the Left alignment from the base is kept.
        super.setDisplayLength(20);
    }

    public String getArrayItemName() {
        return arrayItemName;
    }

    public int getStringSize() {
        return stringSize;
    }

    public void setStringSize(int stringSize) {
        this.stringSize = stringSize;
    }

    @Override
    public DravedorDataType getDataType() {
        return DravedorDataType.TypeComponent;
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
