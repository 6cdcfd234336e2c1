package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;

public class DataColumnString extends DataColumn {
    private int stringSize;

    DataColumnString(String name, int stringSize) {
        super(name);
        this.stringSize = stringSize;

        // Display length starts at 20 whatever stringSize is. Storage size and display width are
        // set independently.
        super.setDisplayLength(20);
    }

    public int getStringSize() {
        return stringSize;
    }

    public void setStringSize(int stringSize) {
        this.stringSize = stringSize;
    }

    @Override
    public DravedorDataType getDataType() {
        return DravedorDataType.TypeString;
    }

    @Override
    public Object getDefaultValue() {
        // The default is an empty string, never null.
        return "";
    }
}
