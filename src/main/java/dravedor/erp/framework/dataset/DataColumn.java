/*
 * Defines the shared display metadata for a named data column: label, visibility, help text,
 * display length, alignment and two field ids, all open to setters. Subclasses supply the data
 * type and the default value, and their constructors call this constructor first, then overwrite
 * the alignment and display length defaults. The name is checked once here and cannot change
 * afterwards.
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.property.Alignment;

import org.apache.commons.lang.StringUtils;

public abstract class DataColumn {
    private String name;

    private String label;

    private boolean visible;

    private String helpText;

    /**
     * Starts at 0 in this class; each subclass shown here sets its own width in its constructor.
     */
    private int displayLength;

    private Alignment alignment;

    private String tableFieldId;

    private String dataSourceFieldId;

    /**
     * Each subclass returns one fixed type constant, which does not depend on any field.
     */
    public abstract DravedorDataType getDataType();

    /**
     * The value to use when no value is given; its Java type follows the column kind, for example
     * a Long 0 or a BigDecimal zero.
     */
    public abstract Object getDefaultValue();

    /**
     * The defaults are set before the name check. A null, empty or whitespace-only name fails
     * StringUtils.isBlank and throws an ERPException of type ERROR, so no column with a blank name
     * can be built.
     */
    protected DataColumn(String name) {
        visible = true;
        alignment = Alignment.Left;

        if (StringUtils.isBlank(name)) {
            throw new ERPException(ERPExceptionType.ERROR, "DataColumn名称不允许为空");
        }

        // There is no setter for name, so it stays fixed after construction.
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getHelpText() {
        return helpText;
    }

    public void setHelpText(String helpText) {
        this.helpText = helpText;
    }

    public int getDisplayLength() {
        return displayLength;
    }

    public void setDisplayLength(int displayLength) {
        this.displayLength = displayLength;
    }

    public Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

    public String getTableFieldId() {
        return tableFieldId;
    }

    public void setTableFieldId(String tableFieldId) {
        this.tableFieldId = tableFieldId;
    }

    public String getDataSourceFieldId() {
        return dataSourceFieldId;
    }

    public void setDataSourceFieldId(String dataSourceFieldId) {
        this.dataSourceFieldId = dataSourceFieldId;
    }
}
