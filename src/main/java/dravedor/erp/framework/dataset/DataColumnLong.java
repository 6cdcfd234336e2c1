/*
 * A long-integer column that is right-aligned with a width of 8. It has zero-display and
 * thousand-separator flags and uses a boxed 0L as its default value.
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;

public class DataColumnLong extends DataColumn {
    private boolean showZero;

    private boolean thousandSeperator;

    /**
     * showZero and thousandSeperator are never assigned here, so they stay at Java's default of
     * false, unlike the decimal column, which sets showZero to true.
     */
    DataColumnLong(String name) {
        super(name);

        super.setAlignment(Alignment.Right);
        super.setDisplayLength(8);
    }

    public boolean isShowZero() {
        return showZero;
    }

    public void setShowZero(boolean showZero) {
        this.showZero = showZero;
    }

    public boolean isThousandSeperator() {
        return thousandSeperator;
    }

    public void setThousandSeperator(boolean thousandSeperator) {
        this.thousandSeperator = thousandSeperator;
    }

    @Override
    public DravedorDataType getDataType() {
        return DravedorDataType.TypeLong;
    }

    @Override
    public Object getDefaultValue() {
        // This autoboxes to a Long, so callers get a Long 0 and not an Integer.
        return 0L;
    }
}
