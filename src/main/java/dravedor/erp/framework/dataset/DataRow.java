package dravedor.erp.framework.dataset;

/**
 * 数据行（标记接口）
 */
public interface DataRow {
}
