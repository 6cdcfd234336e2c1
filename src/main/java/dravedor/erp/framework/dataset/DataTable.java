package dravedor.erp.framework.dataset;

/**
 * 数据表
 */
public interface DataTable {

    String getId();

    String getName();

    String getLabel();
}
