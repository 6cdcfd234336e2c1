package dravedor.erp.gotmodel.gotnode;

/**
 * <pre>
 * 索引项排序：ASC 升序、DESC 降序
 * </pre>
 *
 */
public enum GOT_Property_SortOrder {
	ASC, DESC
}
