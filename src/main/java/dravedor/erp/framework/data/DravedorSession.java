/*
 * Wraps a lazily opened Hibernate Session and StatelessSession and keeps a nesting counter over
 * one real transaction on the stateless session. beginTransaction opens that transaction only at
 * level zero and otherwise just raises ttsLevel. commitTransaction commits only when the level
 * falls from one. rollbackTransaction rolls back and resets the level to zero from any depth. The
 * static tts methods find the current session through DravedorSessionFactory and delegate to these
 * methods, while queries and connection-id lookup go through the stateless session.
 */
package dravedor.erp.framework.data;

import com.alibaba.druid.pool.DruidPooledConnection;
import com.alibaba.druid.proxy.jdbc.ConnectionProxyImpl;
import com.mysql.cj.jdbc.ConnectionImpl;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.TransactionRollbackNotifyException;

import java.sql.Connection;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.engine.SessionImplementor;

/**
 * 底层会话机制，类似于数据库连接的概念
 * 
 */
public abstract class DravedorSession {

	/**
	 * 会话Id，存入GongqiSessionFactory中时作为Key值
	 */
	private String id;
	public String getUserSessionId() {
		return userSessionId;
	}

	void setUserSessionId(String userSessionId) {
		this.userSessionId = userSessionId;
	}

	private String userSessionId;

	// Hibernate的Session关键字
	static final String hibernateSessionKey = "6F9619FF-8B86-D011-B42D-00C04FC964FF";

	// Hibernate会话
	private Session hibernateSession;
	private StatelessSession hibernateStatelessSession;

	// 事务管理层级
	private Transaction transaction = null;
	/**
	 * Nesting depth of the transaction: a non-zero level goes with a non-null transaction, so
	 * begin, begin, commit leaves the level at 1 with nothing committed yet.
	 */
	private int ttsLevel = 0;

	protected DravedorSession() {

	}

	String getId() {
		return id;
	}

	void setId(String id) {
		this.id = id;
	}

	// Hibernate的查询对象Query的创建类方法，参数hql指待执行的hql语句
	public Query getQuery(String hql) {
		// Passes the class's own key, so the check in getStatelessSession always succeeds here.
		return getStatelessSession(hibernateSessionKey).createQuery(hql);
	}

	// Hibernate的查询对象SQLQuery的创建类方法，参数sql指待执行的sql语句
	public SQLQuery getSQLQuery(String sql) {
		return getStatelessSession(hibernateSessionKey).createSQLQuery(sql);
	}

	/**
	 * 获取Hibernate的Session【不推荐】
	 * 
	 * @param sessionKey Hibernate的Session关键字
	 * @return Hibernate的Session
	 */
	protected Session getSession(String sessionKey) {
		// The constant is the receiver of equals, so a null key takes the throwing branch rather
		// than failing with a NullPointerException.
		if (hibernateSessionKey.equals(sessionKey))
			return getHibernateSession();
		else
			throw new ERPException(ERPExceptionType.WARN, "二次开发代码中不允许直接访问Hibernate的Session！");
	}

	/**
	 * 获取Hibernate的StatelessSession
	 * 
	 * @param sessionKey Hibernate的Session关键字
	 * @return Hibernate的StatelessSession
	 */
	public StatelessSession getStatelessSession(String sessionKey) {
		if (hibernateSessionKey.equals(sessionKey))
			return getHibernateStatelessSession();
		else
			throw new ERPException(ERPExceptionType.WARN, "二次开发代码中不允许直接访问Hibernate的StatelessSession！");
	}

	// 获取当前Hibernate的Session。
	protected synchronized Session getHibernateSession() {
		// Opened on first use from the current data area's DravedorHibernateSessionFactory; being
		// synchronized keeps two callers from opening two sessions.
		if (hibernateSession == null)
			hibernateSession = DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class)
					.openSession();
		return hibernateSession;
	}

	// 获取当前Hibernate的StatelessSession。
	protected synchronized StatelessSession getHibernateStatelessSession() {
		if (hibernateStatelessSession == null)
			hibernateStatelessSession = DataAreaObjectContainer.getCurrentDataAreaInstance(DravedorHibernateSessionFactory.class)
					.openStatelessSession();
		return hibernateStatelessSession;
	}

	protected synchronized int getTTSLevel() {
		return ttsLevel;
	}

	protected Transaction getTransaction() {
		return transaction;
	}

	/**
	 * 创建数据库事务，该方法禁止在应用层或逻辑处理层调用，否则引发未知错误
	 * 
	 * @return 当前事务
	 */
	protected synchronized Transaction beginTransaction() {
		// 如果还从未创建过事务
		if (ttsLevel == 0 && transaction == null) {
			// The level is raised only after beginTransaction succeeds, so a failure leaves level
			// 0 and a null transaction, and a later begin can retry.
			try {
				// 创建新的事务
				transaction = getHibernateStatelessSession().beginTransaction();
				// 更新事务管理层级
				ttsLevel++;
			} catch (Exception e) {
				throw new ERPException("开启事务失败", e);
			}
		} else if (ttsLevel > 0 && transaction != null) {
			// 表示已存在事务，增加事务管理层级
			ttsLevel++;
		} else {
			// Reached when level and transaction disagree, such as a positive level with a null
			// transaction.
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("开启新事务或加入已有事务的调用(ttsbegin)违反设计规范：ttsLevel=%s, %s", ttsLevel,
							transaction == null ? "tts=null" : "tts!=null"));
		}
		return transaction;
	}

	// 获取当前的数据库连接Id；在数据库事务不存在情况下，则报空返回
	// 数据库方言不同，获取数据库连接Id的手段也不同
	public synchronized String acquireConnectionId() {
		// Outside a transaction this returns null without touching the session.
		if (!existsTransaction()) {
			return null;
		}

		// The JDBC connection is reached only when the stateless session is also a
		// SessionImplementor; otherwise the result is null.
		if (hibernateStatelessSession instanceof SessionImplementor) {
			Connection con = ((SessionImplementor) hibernateStatelessSession).getJDBCContext().connection();
			// 【SessionFactory配置】若使用druid作为数据源管理，则需从DruidPooledConnection中获取实际的jdbc连接
			if (con instanceof DruidPooledConnection) {
				// Druid wraps the driver connection in a pooled connection and then a proxy, so
				// both layers are peeled off to reach MySQL's ConnectionImpl.
				con = ((DruidPooledConnection) con).getConnection();
				if (con instanceof ConnectionProxyImpl) {
					con = ((ConnectionProxyImpl) con).getConnectionRaw();
				}
			}
			if (con instanceof ConnectionImpl) {
				ConnectionImpl conImpl = (ConnectionImpl) con;
				// Any connection that is not a MySQL ConnectionImpl falls through to null.
				return Long.toString(conImpl.getId());

			}

		}
		return null;
	}

	/**
	 * 提交数据库事务，该方法禁止在应用层或逻辑处理层调用，否则引发未知错误
	 */
	protected synchronized Transaction commitTransaction() {
		// t stays null for nested commits, so a non-null return means a real commit was attempted.
		Transaction t = null;
		// 如果ttsLevel为1表示仅存在1个事务，将调用该Connection的commit()，并将transaction置空
		if (ttsLevel == 1 && transaction != null) {
			// 事务管理层级减一
			ttsLevel--;
			t = transaction;
			// The level is already lowered, and finally clears the transaction even if commit
			// throws, so the state returns to 0 and null and a new begin is allowed.
			try {
				// 提交数据库事务
				transaction.commit();
			} finally {
				// 置空事务（提交失败时事务同样已结束）
				transaction = null;
			}
		}
		// 如果ttsLevel大于1表示存在多层事务，仅将ttsLevel减一
		else if (ttsLevel > 1 && transaction != null) {
			// 事务管理层级减一
			ttsLevel--;
		} else {
			// For example, a commit with no begin, at level 0 with a null transaction.
			throw new ERPException(ERPExceptionType.WARN,
					String.format("提交事务的调用(ttscommit)违反设计规范：ttsLevel=%s, %s", ttsLevel,
							transaction == null ? "tts=null" : "tts!=null"));
		}
		return t;
	}

	synchronized void close() {
		ObjectContainer.getInstance(DravedorSessionFactory.class).closeDravedorSession(this);
	}

	protected synchronized void rollbackTransaction() {
		if (existsTransaction()) {
			// Rolling back at depth 3 drops all levels at once; the outer callers' later commits
			// then find level 0 and throw.
			try {
				// 数据库回滚
				transaction.rollback();
			} finally {
				// 事务管理层级归零
				ttsLevel = 0;
				// 置空事务
				transaction = null;
			}
		} else {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("回滚事务的调用(ttsRollback)违反设计规范：ttsLevel=%s, %s", ttsLevel,
							transaction == null ? "tts=null" : "tts!=null"));
		}
	}

	public synchronized boolean existsTransaction() {
		return ttsLevel > 0 && transaction != null;
	}

	/**
	 * 开启数据库事务，该方法禁止在逻辑处理层中调用，否则引发未知错误
	 */
	public static void ttsbegin() {
		// Each static helper needs a current session for the caller and throws a WARN ERPException
		// when there is none.
		DravedorSession dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class)
				.getCurrentDravedorSession();
		if (dravedorSession == null)
			throw new ERPException(ERPExceptionType.WARN, "dravedorSession==null");
		dravedorSession.beginTransaction();
	}

	/**
	 * 提交数据库事务，该方法禁止在应用层或逻辑处理层调用，否则引发未知错误
	 */
	public static void ttscommit() {
		DravedorSession gs = ObjectContainer.getInstance(DravedorSessionFactory.class)
				.getCurrentDravedorSession();
		if (gs == null)
			throw new ERPException(ERPExceptionType.WARN, "dravedorSession==null");
		gs.commitTransaction();
	}

	/**
	 * 回滚当前数据库事务，该方法禁止在应用层或逻辑处理层调用，否则引发未知错误
	 */
	public static void ttsrollback() throws TransactionRollbackNotifyException {
		DravedorSession gs = ObjectContainer.getInstance(DravedorSessionFactory.class)
				.getCurrentDravedorSession();
		if (gs == null)
			throw new ERPException(ERPExceptionType.WARN, "dravedorSession==null");
		gs.rollbackTransaction();
		// Thrown every time the rollback returns normally, so the caller's following code does not
		// run; if rollback itself throws, that exception propagates instead.
		throw new TransactionRollbackNotifyException();
	}

}
