/*
 * Groups named data columns under a section name that must be non-blank and free of the '$'
 * character, with a label that starts out equal to the name. Columns are looked up by exact name,
 * and addDataColumn rejects a second column whose name is already present, so names stay unique
 * within a section.
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

public class DataSection {
    private String name;

    private String label;

    private List<DataColumn> dataColumns;

    DataSection(String name) {
        if (StringUtils.isBlank(name)) {
            throw new ERPException(ERPExceptionType.ERROR, "数据区块名称不允许为空");
        }

        if (name.contains("$")){
            throw new ERPException(ERPExceptionType.ERROR, "数据区块名称不允许包含$字符");
        }

        dataColumns = new ArrayList<>();
        this.name = name;

        this.label = name;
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

    public Optional<DataColumn> getDataColumn(String columnName) {
        // Linear scan with case-sensitive equals; returns the first match or empty.
        return dataColumns.stream().filter(x -> x.getName().equals(columnName)).findFirst();
    }

    public List<DataColumn> getDataColumns() {
        // Read-only view; callers must go through addDataColumn to change the list.
        return Collections.unmodifiableList(dataColumns);
    }

    protected void addDataColumn(DataColumn dataColumn) {
        if (getDataColumn(dataColumn.getName()).isPresent()) {
            throw new ERPException(ERPExceptionType.ERROR,
                    String.format("数据区块【%s】已存在数据列【%s】，不允许重复添加", getName(), dataColumn.getName()));
        }

        dataColumns.add(dataColumn);
    }
}
