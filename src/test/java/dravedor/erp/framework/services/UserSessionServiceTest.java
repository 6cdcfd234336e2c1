package dravedor.erp.framework.services;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.TestServer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.exception.LoginFailException;
import dravedor.erp.framework.security.ExtensionUserSessionProvider;
import dravedor.erp.framework.security.ExtensionUserSessionProviderHttpImpl;
import dravedor.erp.framework.security.UserDetailDAOImpl;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.security.UserSessionProviderManager;
import dravedor.erp.framework.security.UserSessionProviderManagerImpl;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import redis.clients.jedis.Jedis;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.*;

/** Password, token and code login, the current-session map, logout, kick-off; the three session stores; an extension provider. */
public class UserSessionServiceTest {

	private static final String USER = "sec2user";
	private static final Map<String, String> responseHeaders = new HashMap<>();

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		String script = IOUtils.toString(UserDetailDAOImpl.class.getResourceAsStream("UserDetailDAOImpl.sql"), StandardCharsets.UTF_8);
		try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
			// Comment lines are removed and every ';' is dropped so the script runs as one
			// statement. It must therefore hold a single statement with no ';' inside its values.
			s.execute(script.replaceAll("(?m)^--.*$", "").replace(";", ""));
			// The password is stored as the SHA-256 hex of "secret". 900000 comes back as
			// autoLogout 900000L, 'admin, sales' comes back as the groups [admin, sales], and
			// tok-1 is the token loginByToken accepts.
			s.execute("INSERT INTO sys_user_account (user_id, user_name, password_hash, auto_logout, user_groups, login_token) VALUES ('" + USER
					+ "', 'Sec Two', '" + DigestUtils.sha256Hex("secret") + "', 900000, 'admin, sales', 'tok-1')");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	/** A fresh request on this thread, bound the way HttpContextFilter and ServiceDispatcher bind it. */
	private static void newRequest(String headerName, String headerValue) {
		// Clears all thread-local state first so nothing from the previous request, such as a
		// current session, carries over.
		ThreadLocalManager.clear();
		ThreadLocalManager.setDravedorSessionId(UUID.randomUUID().toString());
		responseHeaders.clear();
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getHeader") && args[0].equals(headerName) ? headerValue
						: method.getName().equals("getRemoteAddr") ? "127.0.0.1" : method.getReturnType() == int.class ? 0 : null);
		// The response proxy records setHeader calls so the Set-Cookie written at login can be
		// checked. A repeated header keeps its last value.
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(), new Class[] { HttpServletResponse.class },
				(proxy, method, args) -> method.getName().equals("setHeader") ? responseHeaders.put((String) args[0], (String) args[1]) : null);
		HttpContext.bind(request, response);
	}

	private static UserSessionService service() {
		return ObjectContainer.getInstance(UserSessionService.class);
	}

	private static UserSessionManager sessions() {
		return DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class);
	}

	@Test
	public void loginByPasswordTokenAndCodeThenLogoutAndKickOff() {
		newRequest(null, null);
		try {
			DravedorSessionTemplate.run(() -> service().login(USER, "wrong", null, "dynamic"));
			fail("a wrong password must be refused");
		} catch (LoginFailException e) {
			// A refused login leaves no current session.
			assertNull(UserSession.current());
		}

		Map<String, Object> clientInfo = new HashMap<>();
		clientInfo.put("browserInfo", "junit");
		DravedorSessionTemplate.run(() -> service().login(USER, "secret", clientInfo, "dynamic"));
		Map<String, Object> current = service().getCurrentUserSession();
		String sessionId = (String) current.get("userSessionId");
		assertEquals("User", current.get("sessionType"));
		assertEquals(USER, current.get("userId"));
		assertEquals("Sec Two", current.get("userName"));
		assertEquals(Arrays.asList("admin", "sales"), current.get("userGroups"));
		assertEquals(900000L, current.get("autoLogout"));
		// Login also sets the token as an HttpOnly cookie on the response.
		assertEquals("X-Access-Token=" + sessionId + "; Path=/; HttpOnly;", responseHeaders.get("Set-Cookie"));
		// The data area given at login is kept as a session property.
		assertEquals("dynamic", UserSession.current().getProperty("Dravedor_ERP_Data_Area"));
		service().logout();
		assertNull(sessions().getSession(sessionId));
		// After logout the current-session call returns an empty map.
		assertEquals(Collections.emptyMap(), service().getCurrentUserSession());

		newRequest(null, null);
		DravedorSessionTemplate.run(() -> service().loginByToken("tok-1", Collections.singletonMap("clientParameters", "p=1"), "dynamic"));
		UserSession byToken = UserSession.current();
		assertEquals(USER, byToken.getUserId());
		assertEquals("p=1", byToken.getProperty("clientParameters"));
		service().kickOffSession(byToken.getUserSessionId());
		assertNull(sessions().getSession(byToken.getUserSessionId()));

		newRequest(null, null);
		// The resolver maps the code to a user id. Any other code resolves to null.
		DravedorSessionTemplate.run(() -> service().loginByCode("code-7", code -> "code-7".equals(code) ? USER : null));
		assertEquals(USER, UserSession.current().getUserId());
		service().logout();
		assertNull(UserSession.current());
	}

	@Test
	public void eachSessionStoreKeepsTheSessionAndFindsItByItsToken() throws Exception {
		// The store is switched on the live configuration section. A fresh
		// UserSessionProviderManagerImpl is registered after each switch so the new store is used.
		ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("session-configuration");
		try (Jedis jedis = new Jedis("127.0.0.1", 6379); Connection c = TestServer.connection(); Statement s = c.createStatement()) {
			for (String store : new String[] { "Memory", "Redis", "JDBC" }) {
				section.setProperty("dravedor.framework.security.session.store", store);
				ObjectContainer.registerInstance(UserSessionProviderManager.class, new UserSessionProviderManagerImpl());
				newRequest(null, null);
				DravedorSessionTemplate.run(() -> service().login(USER, "secret", null, "dynamic"));
				String sessionId = UserSession.current().getUserSessionId();

				// A new request that carries only the token, so the session has to be found
				// through the store.
				newRequest("X-Access-Token", sessionId);
				UserSession found = UserSession.current();
				assertEquals(store, sessionId, found.getUserSessionId());
				assertEquals(store, "Sec Two", found.getUserName());
				if (store.equals("Redis")) {
					// The Redis store keeps sessions as fields of one hash, keyed by session id.
					assertTrue(jedis.hexists("DravedorERP:UserSessions", sessionId));
				} else if (store.equals("JDBC")) {
					try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM SysUserSession WHERE SessionId='" + sessionId + "'")) {
						rs.next();
						assertEquals(1, rs.getInt(1));
					}
				}
				service().logout();
				newRequest("X-Access-Token", sessionId);
				// After logout the token finds no session, whichever store is in use.
				assertNull(store, UserSession.current());

				// what is changed on the session after it was stored (loginByToken's clientParameters, a call's marks) is kept,
				// in the same request, the next, and in the store as a fresh provider (another server) reads it
				newRequest(null, null);
				DravedorSessionTemplate.run(() -> service().loginByToken("tok-1", Collections.singletonMap("clientParameters", "p=1"), "dynamic"));
				assertEquals(store, "p=1", UserSession.current().getProperty("clientParameters"));
				UserSession.current().setLastCallSuffix(42L);
				String tokenSessionId = UserSession.current().getUserSessionId();
				newRequest("X-Access-Token", tokenSessionId);
				assertEquals(store, 42L, UserSession.current().getLastCallSuffix());
				// For Redis and JDBC, a fresh manager has to read the session back from the store,
				// as another server would. Memory is left as it is.
				if (!store.equals("Memory")) {
					ObjectContainer.registerInstance(UserSessionProviderManager.class, new UserSessionProviderManagerImpl());
				}
				newRequest("X-Access-Token", tokenSessionId);
				assertEquals(store, "p=1", UserSession.current().getProperty("clientParameters"));
				assertEquals(store, 42L, UserSession.current().getLastCallSuffix());
				service().logout();
			}
		} finally {
			// Restored in finally so later tests run on the Memory store whichever store failed.
			section.setProperty("dravedor.framework.security.session.store", "Memory");
			ObjectContainer.registerInstance(UserSessionProviderManager.class, new UserSessionProviderManagerImpl());
		}
	}

	public static class HeaderTokenProvider extends ExtensionUserSessionProviderHttpImpl {
		public HeaderTokenProvider() {
			super("x-sec2-token", false);
		}

		@Override
		protected String validateToken(String token) {
			// Accepts only "good-token", as the test user. null turns away any other token.
			return "good-token".equals(token) ? USER : null;
		}
	}

	@Test
	public void anExtensionProviderRecognisesItsHeaderToken() {
		ObjectContainer.registerInstance(ExtensionUserSessionProvider.class, new HeaderTokenProvider());
		try {
			newRequest("x-sec2-token", "good-token");
			UserSession session = UserSession.current();
			assertEquals(USER, session.getUserId());
			// The extension token itself becomes the session id, and the groups come from the
			// user's account row.
			assertEquals("good-token", session.getUserSessionId());
			assertEquals(Arrays.asList("admin", "sales"), session.getUserGroups());
			newRequest("x-sec2-token", "bad-token");
			assertNull(UserSession.current());
		} finally {
			// The provider is removed and the HTTP context cleared so neither reaches other tests.
			ObjectContainer.removeInstance(ExtensionUserSessionProvider.class);
			HttpContext.clear();
		}
	}
}
