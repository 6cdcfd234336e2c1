package dravedor.erp.gotmodel.table;

import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.Map;

/**
 * 编号序列管理：序列及已释放的编号保存在账套数据库中（表结构见同名的NumSeqManagerImpl.sql，首次使用时创建）。<br>
 * 编号为按序列名称连续递增的数字，已释放的编号优先再次分配。
 */
public class NumSeqManagerImpl implements NumSeqManager {
	public NumSeqManagerImpl() {
	}

	@Override
	public String fetchNextNumSeq(String sysTableName, DravedorRecord record) {
		return fetchNext(sysTableName);
	}

	@Override
	public String fetchNextNumSeq(String sysTableName, Map<String, Object> map) {
		return fetchNext(sysTableName);
	}

	@Override
	public void releaseNumSeq(String sysTableName, DravedorRecord record, String numSeq) {
		release(sysTableName, numSeq);
	}

	@Override
	public void releaseNumSeq(String sysTableName, Map<String, Object> map, String numSeq) {
		release(sysTableName, numSeq);
	}

	private String fetchNext(String seqName) {
		DatabaseHelper.ensureSchema(NumSeqManagerImpl.class);
		DravedorSession.ttsbegin();
		long num;
		Object next = DAOHelper.sqlQueryToUniqueResult("SELECT NextNum FROM SysNumSeq WHERE SeqName=? FOR UPDATE", new Object[] { seqName });
		Object released = DAOHelper.sqlQueryToUniqueResult("SELECT MIN(Num) FROM SysNumSeqReleased WHERE SeqName=?", new Object[] { seqName });
		if (released != null && DAOHelper.sqlExecuteUpdate("DELETE FROM SysNumSeqReleased WHERE SeqName=? AND Num=?", new Object[] { seqName, ((Number) released).longValue() }) > 0) {
			num = ((Number) released).longValue();
		} else {
			if (next == null) {
				num = 1L;
				DAOHelper.sqlExecuteUpdate("INSERT INTO SysNumSeq (SeqName, NextNum) VALUES (?, ?)", new Object[] { seqName, num + 1 });
			} else {
				num = ((Number) next).longValue();
				DAOHelper.sqlExecuteUpdate("UPDATE SysNumSeq SET NextNum=? WHERE SeqName=?", new Object[] { num + 1, seqName });
			}
		}
		DravedorSession.ttscommit();
		return String.valueOf(num);
	}

	private void release(String seqName, String numSeq) {
		long num;
		try {
			num = Long.parseLong(numSeq.trim());
		} catch (NumberFormatException e) {
			throw new ERPException(ERPExceptionType.WARN, String.format("编号序列【%s】无法释放非本序列分配的编号：%s", seqName, numSeq));
		}
		DatabaseHelper.ensureSchema(NumSeqManagerImpl.class);
		DravedorSession.ttsbegin();
		Object next = DAOHelper.sqlQueryToUniqueResult("SELECT NextNum FROM SysNumSeq WHERE SeqName=? FOR UPDATE", new Object[] { seqName });
		if (next == null || num < 1 || num >= ((Number) next).longValue() || DAOHelper.sqlQueryToUniqueResult("SELECT Num FROM SysNumSeqReleased WHERE SeqName=? AND Num=?", new Object[] { seqName, num }) != null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("编号序列【%s】无法释放非本序列分配的编号：%s", seqName, numSeq));
		}
		DAOHelper.sqlExecuteUpdate("INSERT INTO SysNumSeqReleased (SeqName, Num) VALUES (?, ?)", new Object[] { seqName, num });
		DravedorSession.ttscommit();
	}

}
