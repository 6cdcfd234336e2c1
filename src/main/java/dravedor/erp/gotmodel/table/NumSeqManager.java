package dravedor.erp.gotmodel.table;

import java.util.Map;

/**
 * 编号序列管理（每个账套一个实例）
 */
public interface NumSeqManager {

	/**
	 * 获取序列的下一个编号
	 */
	public String fetchNextNumSeq(String sysTableName, DravedorRecord record);

	/**
	 * 获取序列的下一个编号
	 */
	public String fetchNextNumSeq(String sysTableName, Map<String, Object> map);

	/**
	 * 释放一个未使用的编号，以便再次分配
	 */
	public void releaseNumSeq(String sysTableName, DravedorRecord record, String numSeq);

	/**
	 * 释放一个未使用的编号，以便再次分配
	 */
	public void releaseNumSeq(String sysTableName, Map<String, Object> map, String numSeq);
}
