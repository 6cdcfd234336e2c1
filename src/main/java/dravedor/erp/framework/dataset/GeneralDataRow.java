/*
 * Holds one row of a GeneralDataTable as a list of cells, each pairing a column name with a value.
 * Construction fills one cell per table column with that column's default value through
 * setCellValue. setCellValue first checks the column exists in the table, then either overwrites
 * the matching cell or appends a new one. Reads look cells up by column name, and a null value
 * reads the same as an absent cell.
 */
package dravedor.erp.framework.dataset;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class GeneralDataRow implements DataRow {
    /**
     * A cell keeps only the column name, so getDataColumn looks it up in the owning table on each
     * call and throws ERPException if the table no longer has that column.
     */
    public class DataCell {
        private String columnName;

        private Object value;

        private DataCell(String columnName, Object value) {
            this.columnName = columnName;
            this.value = value;
        }

        public DataColumn getDataColumn() {
            Optional<DataColumn> dataColumn = dataTable.getDataColumn(columnName);
            if (!dataColumn.isPresent()) {
                throw new ERPException(ERPExceptionType.ERROR,
                        String.format("数据表【%s】中不存在数据列【%s】", dataTable.getLabel(), columnName));
            }
            return dataColumn.get();
        }

        public Object getValue() {
            return value;
        }
    }

    private GeneralDataTable dataTable;

    private List<DataCell> dataCells;

    GeneralDataRow(GeneralDataTable dataTable) {
        // The list must exist before initDefaultCells runs, because setCellValue appends to it.
        dataCells = new ArrayList<>();

        // This check must come before initDefaultCells, which reads the table's columns.
        Objects.requireNonNull(dataTable, "数据行对应数据表不允许为空");
        this.dataTable = dataTable;

        initDefaultCells();
    }

    private void initDefaultCells() {
        dataTable.getDataColumns().forEach(x-> setCellValue(x.getName(), x.getDefaultValue()));
    }

    /**
     * Returns empty both when no cell has this name and when its value is null, so callers cannot
     * tell the two cases apart.
     */
    public Optional<Object> getCellValue(String columnName) {
        Optional<DataCell> cellValue = dataCells.stream().
                filter(x -> x.columnName.equals(columnName)).findFirst();
        if (cellValue.isPresent()) {
            DataCell cell = cellValue.get();
            if (cell.getValue() != null) {
                return  Optional.of(cell.getValue());
            }
        }

        return  Optional.empty();
    }

    public List<DataCell> getDataCells() {
        return Collections.unmodifiableList(dataCells);
    }

    /**
     * Removes every cell with this name.
     */
    void removeDataCell(String columnName) {
        dataCells.removeIf(x -> x.columnName.equals(columnName));
    }

    public void setCellValue(String columnName, Object value) {
        Optional<DataColumn> dataColumn = dataTable.getDataColumn(columnName);
        if (!dataColumn.isPresent()) {
            throw new ERPException(ERPExceptionType.ERROR,
                    String.format("数据表【%s】中不存在数据列【%s】", dataTable.getLabel(), columnName));
        }

        // Looks up the cell by name so a column keeps a single cell: setting "qty" to 5 and then
        // to 7 leaves one cell holding 7.
        Optional<DataCell> oldDataCell = dataCells.stream().
                filter(x -> x.columnName.equals(columnName)).findFirst();
        if (oldDataCell.isPresent()) {
            DataCell cell = oldDataCell.get();
            cell.value = value;
        } else {
            dataCells.add(new DataCell(columnName, value));
        }
    }
}
