/*
 * A date-time column that mirrors the date column but uses a pattern that includes hours, minutes
 * and seconds. Its width is 24, it is centred, and its default comes from
 * SysDateTimeHelper.dateTimeNull().
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;
import dravedor.erp.gotmodel.util.SysDateTimeHelper;

public class DataColumnDateTime extends DataColumn {
    private String displayFormat;

    DataColumnDateTime(String name) {
        super(name);
        // The pattern is longer than the date column's, which is why the width set below is 24 and
        // not 12.
        displayFormat = "yyyy-MM-dd HH:mm:ss";

        super.setAlignment(Alignment.Center);
        super.setDisplayLength(24);
    }

    public String getDisplayFormat() {
        return displayFormat;
    }

    @Override
    public DravedorDataType getDataType() {
        return DravedorDataType.TypeDateTime;
    }

    public void setDisplayFormat(String displayFormat) {
        this.displayFormat = displayFormat;
    }

    @Override
    public Object getDefaultValue() {
        // The default comes from the helper and is not a plain null reference.
        return SysDateTimeHelper.dateTimeNull();
    }
}
