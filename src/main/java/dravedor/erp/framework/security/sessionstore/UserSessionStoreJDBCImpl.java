package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DravedorHibernateSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SerializationUtils;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;

/**
 * 用户会话存储：保存在默认账套的数据库中，一张表（会话编号 -> Base64编码的序列化会话）。<br>
 * 表结构见同名的UserSessionStoreJDBCImpl.sql，首次使用时创建。会话存取不依赖当前线程的内部会话，每次操作使用独立的连接及事务。
 */
public class UserSessionStoreJDBCImpl implements UserSessionStore {
	private static final Logger logger = Logger.getLogger(UserSessionStoreJDBCImpl.class);

	/**
	 * Set only after the schema script has fully run. If the script fails, the flag stays false
	 * and the next call tries again.
	 */
	private volatile boolean schemaReady = false;

	/**
	 * Local session objects keyed by session id. They carry changes callers make after the session
	 * was stored.
	 */
	private final Map<String, UserSession> liveSessions = new ConcurrentHashMap<>();

	/**
	 * Base64 text this node last read or wrote for each session. If the database value differs,
	 * another server has updated the session.
	 */
	private final Map<String, String> storedData = new ConcurrentHashMap<>();

	private interface JdbcWork<T> {
		T execute(Connection connection) throws SQLException;
	}

	public UserSessionStoreJDBCImpl() {
	}

	@Override
	public UserSession getUserSession(String sessionId) {
		String data = execute(connection -> {
			try (PreparedStatement ps = connection.prepareStatement("SELECT SessionData FROM SysUserSession WHERE SessionId=?")) {
				ps.setString(1, sessionId);
				try (ResultSet rs = ps.executeQuery()) {
					return rs.next() ? rs.getString(1) : null;
				}
			}
		});
		// A missing row means the session was removed, possibly by another server, so both local
		// copies are dropped.
		if (data == null) {
			liveSessions.remove(sessionId);
			storedData.remove(sessionId);
			return null;
		}
		//调用方在会话存储后的修改（如clientParameters、调用时间）保留在本机的会话对象上，取用时写回数据库
		//数据库中的数据已被其他服务器更新时，以数据库中的数据为准
		UserSession session = data.equals(storedData.get(sessionId)) ? liveSessions.get(sessionId) : null;
		// The local object is reused only when the database still holds exactly the text this node
		// last synced.
		if (session == null) {
			session = decode(data);
			liveSessions.put(sessionId, session);
		}
		// Re-serialise and write back so local changes reach the database. The SELECT and the
		// UPDATE run in separate transactions, and a row deleted in between is not recreated,
		// because the UPDATE then matches no rows.
		String current = Base64.getEncoder().encodeToString(SerializationUtils.serialize(session));
		storedData.put(sessionId, current);
		execute(connection -> {
			try (PreparedStatement ps = connection.prepareStatement("UPDATE SysUserSession SET SessionData=? WHERE SessionId=?")) {
				ps.setString(1, current);
				ps.setString(2, sessionId);
				return ps.executeUpdate();
			}
		});
		return session;
	}

	@Override
	public List<UserSession> getUserSessions() {
		return execute(connection -> {
			List<UserSession> sessions = new ArrayList<>();
			// Every element is freshly decoded and is not the local object, so changes made to it
			// are never written back.
			try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery("SELECT SessionData FROM SysUserSession")) {
				while (rs.next()) {
					sessions.add(decode(rs.getString(1)));
				}
			}
			return sessions;
		});
	}

	@Override
	public void addUserSession(UserSession session) {
		liveSessions.put(session.getUserSessionId(), session);
		String data = Base64.getEncoder().encodeToString(SerializationUtils.serialize(session));
		storedData.put(session.getUserSessionId(), data);
		execute(connection -> {
			// Delete then insert in one transaction works as an upsert without dialect-specific
			// SQL.
			try (PreparedStatement delete = connection.prepareStatement("DELETE FROM SysUserSession WHERE SessionId=?")) {
				delete.setString(1, session.getUserSessionId());
				delete.executeUpdate();
			}
			try (PreparedStatement insert = connection.prepareStatement("INSERT INTO SysUserSession (SessionId, SessionData) VALUES (?, ?)")) {
				insert.setString(1, session.getUserSessionId());
				insert.setString(2, data);
				return insert.executeUpdate();
			}
		});
	}

	@Override
	public void removeUserSession(String sessionId) {
		liveSessions.remove(sessionId);
		storedData.remove(sessionId);
		execute(connection -> {
			try (PreparedStatement ps = connection.prepareStatement("DELETE FROM SysUserSession WHERE SessionId=?")) {
				ps.setString(1, sessionId);
				return ps.executeUpdate();
			}
		});
	}

	private static UserSession decode(String data) {
		return (UserSession) SerializationUtils.deserialize(Base64.getDecoder().decode(data));
	}

	/*
	 * 在默认账套数据库的独立连接及事务中执行
	 */
	private <T> T execute(JdbcWork<T> work) {
		// Always uses the default data area, whatever data area the calling thread is using.
		String dataArea = ObjectContainer.getInstance(DataAreaManager.class).getDefaultDataArea();
		DravedorHibernateSessionFactory sessionFactory = ObjectContainer.getInstance(DravedorHibernateSessionFactory.class, dataArea);
		// Every store operation fails until the default data area's session factory is registered.
		if (sessionFactory == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("账套【%s】尚未初始化，无法访问用户会话存储", dataArea));
		}
		// A stateless session with its own transaction keeps these writes apart from the thread's
		// Hibernate session.
		StatelessSession session = sessionFactory.openStatelessSession();
		Transaction transaction = null;
		try {
			transaction = session.beginTransaction();
			Connection connection = session.connection();
			ensureSchema(connection);
			T result = work.execute(connection);
			transaction.commit();
			return result;
		} catch (SQLException | RuntimeException e) {
			if (transaction != null && transaction.isActive()) {
				transaction.rollback();
			}
			throw new ERPException("访问用户会话存储时出现错误", e);
		} finally {
			session.close();
		}
	}

	/*
	 * 首次使用时创建用户会话表
	 */
	private synchronized void ensureSchema(Connection connection) throws SQLException {
		// The script runs again for every new instance, so its statements must tolerate an
		// existing table.
		if (schemaReady) {
			return;
		}
		String script;
		try (InputStream in = UserSessionStoreJDBCImpl.class.getResourceAsStream("UserSessionStoreJDBCImpl.sql")) {
			script = IOUtils.toString(in, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new ERPException("读取用户会话表结构UserSessionStoreJDBCImpl.sql时出现错误", e);
		}
		try (Statement st = connection.createStatement()) {
			// Splits on every semicolon, so no statement or literal in the script may contain one.
			for (String statement : script.split(";")) {
				if (statement.trim().length() > 0) {
					st.execute(statement.trim());
				}
			}
		}
		logger.info("用户会话表已就绪");
		schemaReady = true;
	}
}
