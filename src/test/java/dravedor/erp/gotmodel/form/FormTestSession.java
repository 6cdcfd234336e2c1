package dravedor.erp.gotmodel.form;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserDetail;
import dravedor.erp.framework.security.UserDetailDAO;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.table.DAOHelper;

import java.util.UUID;
import java.util.function.Supplier;

/** A logged-in user on the test thread and calls made the way ServiceDispatcher makes a client's command. */
public final class FormTestSession {

	/** The token the client sends with each request. */
	private static String token;

	private FormTestSession() {
	}

	/** Stores the user in the program's account table and opens its session as UserSessionServiceImpl.login does. */
	public static UserSession login(String userId, String groups) {
		// Set before the first call so the container lookups inside it run under the layer's class
		// loader.
		Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
		UserDetail user = call(() -> {
			UserDetailDAO users = ObjectContainer.getInstance(UserDetailDAO.class);
			// The user is loaded once before the insert and that result is dropped; only the load
			// after ttscommit is returned.
			users.loadUserById(userId);
			// The insert is committed inside this call so the reload on the next line reads the
			// stored row.
			DravedorSession.ttsbegin();
			DAOHelper.sqlExecuteUpdate("insert into sys_user_account (user_id, user_name, auto_logout, user_groups) values (?,?,?,?)",
					new Object[] { userId, "User " + userId, 900000L, groups });
			DravedorSession.ttscommit();
			return users.loadUserById(userId);
		});
		UserSession session = new UserSession(SessionType.User, UUID.randomUUID().toString(), user.getUserId());
		session.setUserName(user.getUserName());
		session.setAutoLogout(user.getAutoLogout());
		user.getUserGroups().forEach(session::addUserGroup);
		session.setProperty("Dravedor_ERP_Data_Area", "dynamic");
		// The session is registered in the current data area's manager before its id becomes the
		// token, so requests carry a known session.
		DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).registerNewSession(session);
		use(session);
		return session;
	}

	/** Makes the session the thread's current one, as its token on a request does. */
	public static void use(UserSession session) {
		// Static and shared by every thread: the last session used is the one each later call
		// sends.
		token = session.getUserSessionId();
	}

	/** One client request: the thread's state anew, the token, a fresh trace and Dravedor session, the call inside it. */
	public static <T> T call(Supplier<T> command) {
		// Clearing first keeps properties of the previous command from carrying into this one.
		ThreadLocalManager.clear();
		// Before any login no token is set, so the call runs without an access token.
		if (token != null) {
			ThreadLocalManager.setProperty("X-Access-Token", token);
		}
		String traceId = UUID.randomUUID().toString();
		ThreadLocalManager.setTraceId(traceId);
		// The trace id doubles as the Dravedor session id, so each call gets a fresh one.
		ThreadLocalManager.setDravedorSessionId(traceId);
		return DravedorSessionTemplate.supply(command);
	}

	/** The shared form instance a layerForm command is invoked on. */
	public static DravedorForm form(String formName) {
		return ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormByName(formName);
	}
}
