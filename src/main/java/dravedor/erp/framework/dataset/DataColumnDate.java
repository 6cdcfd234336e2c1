/*
 * A date column that keeps an editable display pattern. Its constructor centres it and sets its
 * width to 12, and its default value comes from SysDateHelper.dateNull().
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;
import dravedor.erp.gotmodel.util.SysDateHelper;

public class DataColumnDate extends DataColumn {
    private String displayFormat;

    DataColumnDate(String name) {
        super(name);
        // This is the default pattern; setDisplayFormat replaces it with no validation.
        displayFormat = "yyyy-MM-dd";

        super.setAlignment(Alignment.Center);
        super.setDisplayLength(12);
    }

    public String getDisplayFormat() {
        return displayFormat;
    }

    public void setDisplayFormat(String displayFormat) {
        this.displayFormat = displayFormat;
    }

    @Override
    public DravedorDataType getDataType() {
        return DravedorDataType.TypeDate;
    }

    @Override
    public Object getDefaultValue() {
        // The default comes from the helper and is not a plain null reference.
        return SysDateHelper.dateNull();
    }
}
