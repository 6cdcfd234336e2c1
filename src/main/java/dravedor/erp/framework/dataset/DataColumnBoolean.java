/*
 * Defines a boolean column whose cells start as false and whose display width is 6, with optional
 * texts for the true and false states that this class stores but never uses itself.
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

public class DataColumnBoolean extends DataColumn {
    private String textTrue;

    private String textFalse;

    DataColumnBoolean(String name) {
        super(name);

        super.setDisplayLength(6);
    }

    public String getTextTrue() {
        return textTrue;
    }

    public void setTextTrue(String textTrue) {
        this.textTrue = textTrue;
    }

    public String getTextFalse() {
        return textFalse;
    }

    public void setTextFalse(String textFalse) {
        this.textFalse = textFalse;
    }

    @Override
    public DravedorDataType getDataType() {
        return DravedorDataType.TypeBoolean;
    }

    @Override
    public Object getDefaultValue() {
        return false;
    }
}
