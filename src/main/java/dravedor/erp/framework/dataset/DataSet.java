/*
 * Holds the data tables of one data set, identified by a random UUID string made at construction.
 * Tables are created only through the two factory methods. Each first looks the name up among all
 * existing tables of either kind and throws if it is taken, then builds the table, appends it and
 * returns it. The list handed out by getDataTables is read-only.
 */
package dravedor.erp.framework.dataset;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class DataSet {
    private String id;

    private List<DataTable> dataTables;

    public DataSet() {
        dataTables = new ArrayList<>();

        id = UUID.randomUUID().toString();
    }

    public String getId() {
        return id;
    }

    public List<DataTable> getDataTables() {
        return Collections.unmodifiableList(dataTables);
    }

    public Optional<DataTable> getDataTable(String dataTableName) {
        // Case-sensitive exact match; the first table in creation order wins.
        return dataTables.stream().filter(x -> x.getName().equals(dataTableName)).findFirst();
    }

    public GeneralDataTable createSimpleDateTable(String dataTableName) {
        Optional<DataTable> oldDataTable = getDataTable(dataTableName);
        if (oldDataTable.isPresent()) {
            throw new ERPException(ERPExceptionType.ERROR,
                    String.format("数据表【%s】已存在，不允许重复添加", dataTableName));
        }

        GeneralDataTable newDataTable = new GeneralDataTable(dataTableName);
        dataTables.add(newDataTable);
        return newDataTable;
    }

    /**
     * A name already used by a general table is rejected here too.
     */
    public PartitionDataTable createSimplePartitionDataTable(String dataTableName) {
        Optional<DataTable> oldDataTable = getDataTable(dataTableName);
        if (oldDataTable.isPresent()) {
            throw new ERPException(ERPExceptionType.ERROR,
                    String.format("数据表【%s】已存在，不允许重复添加", dataTableName));
        }

        PartitionDataTable newDataTable = new PartitionDataTable(dataTableName);
        dataTables.add(newDataTable);
        return newDataTable;
    }
}
