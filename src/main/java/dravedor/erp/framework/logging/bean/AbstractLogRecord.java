/*
 * Base for log records persisted through MyBatis. insert and update open a session from
 * getSqlSession and run the statement named "<simple class name>.<id>" with this record as
 * parameter. They always close the session. Any Throwable is swallowed and logged only at debug
 * level, so callers never see a persistence failure.
 */
package dravedor.erp.framework.logging.bean;

import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.logging.utils.MyBatisUtils;

import org.apache.ibatis.session.SqlSession;

public abstract class AbstractLogRecord {

	private static Logger log = Logger.getLogger(AbstractLogRecord.class);
	/**
	 * Starts at 0 for every new record; this class never changes it except through the setter.
	 */
	private long recVersion = 0;

	public long getRecVersion() {
		return recVersion;
	}

	public void setRecVersion(long recVersion) {
		this.recVersion = recVersion;
	}

	public final void insert() {
		SqlSession session = null;
		try {
			session = this.getSqlSession();
			String statement = this.getStatement("insert");
			// No commit is called here, so whether the row persists depends on the session opened
			// by getSqlSession with the argument true.
			session.insert(statement, this);
		} catch (Throwable e) {
			//日志写入失败不应影响系统正常运行，但需要记录到调试日志中
			log.debug(String.format("日志写入失败：%s", this.getClass().getSimpleName()), e);
		} finally {
			// Runs on success and failure; session stays null if getSqlSession itself threw.
			if (session != null) {
				session.close();
				session = null;
			}
		}
	}

	public final void update() {
		SqlSession session = null;
		try {
			session = this.getSqlSession();
			String statement = this.getStatement("update");
			session.update(statement, this);
		} catch (Throwable e) {
			//日志更新失败不应影响系统正常运行，但需要记录到调试日志中
			log.debug(String.format("日志更新失败：%s", this.getClass().getSimpleName()), e);
		} finally {
			if (session != null) {
				session.close();
				session = null;
			}
		}
	}

	protected SqlSession getSqlSession() {
		// Subclasses may override to supply a different session source.
		return MyBatisUtils.getInstance().openSession(true);
	}

	protected String getStatement(String id) {
		// E.g. id "insert" on Log_ClientException gives "Log_ClientException.insert", so the
		// mapped statement namespace must match the subclass's simple name.
		return this.getClass().getSimpleName() + "." + id;
	}
}
