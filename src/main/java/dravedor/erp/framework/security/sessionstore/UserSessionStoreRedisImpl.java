package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * 用户会话存储：保存在Redis中，一个Hash（会话编号 -> 序列化的会话）
 */
public class UserSessionStoreRedisImpl implements UserSessionStore {
	private static final Logger logger = Logger.getLogger(UserSessionStoreRedisImpl.class);

	/**
	 * All sessions share one hash, with the session id as the field.
	 */
	private static final byte[] SESSIONS_KEY = "DravedorERP:UserSessions".getBytes(StandardCharsets.UTF_8);
	//仅当会话仍存在（未被其它请求删除）时写回
	private static final byte[] WRITE_BACK_SCRIPT = "if redis.call('HEXISTS', KEYS[1], ARGV[1]) == 1 then redis.call('HSET', KEYS[1], ARGV[1], ARGV[2]) end".getBytes(StandardCharsets.UTF_8);

	private final JedisPool jedisPool;

	private final Map<String, UserSession> liveSessions = new ConcurrentHashMap<>();

	//本机最近一次与Redis同步的序列化数据，用于发现其它节点的更新
	private final Map<String, byte[]> syncedData = new ConcurrentHashMap<>();

	public UserSessionStoreRedisImpl(String host, int port, String password) {
		// A blank password is passed as null, so no AUTH is sent.
		this.jedisPool = new JedisPool(new JedisPoolConfig(), host, port, Protocol.DEFAULT_TIMEOUT, StringUtils.isBlank(password) ? null : password);
		logger.info(String.format("用户会话存储于Redis：%s:%s", host, port));
	}

	@Override
	public UserSession getUserSession(String sessionId) {
		try (Jedis jedis = jedisPool.getResource()) {
			byte[] data = jedis.hget(SESSIONS_KEY, sessionId.getBytes(StandardCharsets.UTF_8));
			if (data == null) {
				liveSessions.remove(sessionId);
				syncedData.remove(sessionId);
				return null;
			}
			//调用方在会话存储后的修改（如clientParameters、调用时间）保留在本机的会话对象上，取用时写回Redis
			UserSession session = liveSessions.get(sessionId);
			// If Redis no longer holds the bytes this node last synced, another node's version
			// replaces the local object.
			if (session == null || !Arrays.equals(data, syncedData.get(sessionId))) {
				session = (UserSession) SerializationUtils.deserialize(data);
				liveSessions.put(sessionId, session);
			}
			byte[] current = SerializationUtils.serialize(session);
			// The script makes the existence check and the write atomic, so a session deleted
			// meanwhile is not recreated.
			jedis.eval(WRITE_BACK_SCRIPT, 1, SESSIONS_KEY, sessionId.getBytes(StandardCharsets.UTF_8), current);
			// This is recorded even when the script skipped the write. The next read then finds no
			// field and clears both maps.
			syncedData.put(sessionId, current);
			return session;
		}
	}

	@Override
	public List<UserSession> getUserSessions() {
		List<UserSession> sessions = new ArrayList<>();
		try (Jedis jedis = jedisPool.getResource()) {
			// These are fresh copies, not the local objects, so changes to them are not written
			// back.
			for (byte[] data : jedis.hvals(SESSIONS_KEY)) {
				sessions.add((UserSession) SerializationUtils.deserialize(data));
			}
		}
		return sessions;
	}

	@Override
	public void addUserSession(UserSession session) {
		liveSessions.put(session.getUserSessionId(), session);
		byte[] data = SerializationUtils.serialize(session);
		syncedData.put(session.getUserSessionId(), data);
		try (Jedis jedis = jedisPool.getResource()) {
			// HSET replaces any existing entry with the same session id.
			jedis.hset(SESSIONS_KEY, session.getUserSessionId().getBytes(StandardCharsets.UTF_8), data);
		}
	}

	@Override
	public void removeUserSession(String sessionId) {
		liveSessions.remove(sessionId);
		syncedData.remove(sessionId);
		try (Jedis jedis = jedisPool.getResource()) {
			jedis.hdel(SESSIONS_KEY, sessionId.getBytes(StandardCharsets.UTF_8));
		}
	}
}
