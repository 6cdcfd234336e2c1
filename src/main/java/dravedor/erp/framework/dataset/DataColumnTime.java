/*
 * Defines a time column, centred with a display width of 12, that carries a display format string
 * defaulting to HH:mm:ss and takes its default cell value from SysTimeHelper.timeNull().
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;
import dravedor.erp.gotmodel.util.SysTimeHelper;

public class DataColumnTime extends DataColumn {
    private String displayFormat;

    DataColumnTime(String name) {
        super(name);

        displayFormat = "HH:mm:ss";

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
        return DravedorDataType.TypeTime;
    }

    @Override
    public Object getDefaultValue() {
        // New rows fill this column's cell with this value.
        return SysTimeHelper.timeNull();
    }
}
