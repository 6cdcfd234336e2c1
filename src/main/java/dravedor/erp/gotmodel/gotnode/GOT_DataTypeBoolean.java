/*
 * Boolean data type entity holding a display style and true/false texts. A null display style sets
 * the texts to "1" and "0"; getDisplayStyle falls back through the extended entity chain and ends
 * in an empty string.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

public class GOT_DataTypeBoolean extends GOT_DataType {

    protected String displayStyle;// 显示风格
    private String textTrue;
    private String textFalse;

    public void setDisplayStyle(String displayStyle) {
        this.displayStyle = displayStyle;
        if (displayStyle == null) {
            textTrue = "1";
            textFalse = "0";
        }
    }

    public String getTextTrue() {
        return textTrue;
    }

    public String getTextFalse() {
        return textFalse;
    }

    @Override
    public DravedorDataType getDravedorDataType() {
        return DravedorDataType.TypeBoolean;
    }

    public String getDisplayStyle() {
        if (displayStyle != null)
            return displayStyle;
        // The cast requires the extended entity to be a boolean type as well; the recursion climbs
        // until it finds a style.
        GOT_DataTypeBoolean extendsEntity = (GOT_DataTypeBoolean) getExtendsEntity();
        if (extendsEntity != null)
            return extendsEntity.getDisplayStyle();
        return "";
    }

}
