/*
 * Listens for user-session-created events and writes one pipe-separated login line to a dedicated
 * logger, then passes the same values to Log.logUserLogin. Sessions with the debug session id or
 * in the anonymous group are skipped. Client address and port come from the current HTTP request
 * when there is one. Computer name and browser info come from the event's client-info map. Any
 * exception while building or recording the entry is caught and logged with a fixed message, so it
 * does not leave the listener.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.UserSessionCreatedEvent;
import dravedor.erp.framework.logging.Log;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.logging.utils.DateTimeUtils;
import dravedor.erp.framework.tools.StringHelper;

import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 用户会话日志记录
 */
public class UserSessionCreatedLogging implements ApplicationListener<UserSessionCreatedEvent> {

	private static Logger log = Logger.getLogger(UserSessionCreatedLogging.class);

	@Override
	public void onApplicationEvent(UserSessionCreatedEvent event) {
		UserSession userSession = event.getUserSession();
		if (userSession.getUserSessionId().equals("debugClientSessionId"))
			return;
		if (userSession.getUserGroups().contains("anonymous"))
			return;
		// Outside a request the request is null, so the address stays empty and the port stays 0
		// in the log line.
		HttpServletRequest request = HttpContext.current().getRequest();
		String clientAddress = "";
		long clientPort = 0;
		if (request != null) {
			clientAddress = resolveClientAddress(request);
			clientPort = Integer.valueOf(request.getRemotePort());
		}

		String computerName = "";
		String browserInfo = "";
		Map<String, String> clientInfo = event.getClientInfo();
		if (clientInfo != null && !clientInfo.isEmpty()) {
			// A missing key yields null, which StringBuilder.append writes as the text "null".
			computerName = clientInfo.get("ComputerUserName");
			browserInfo = clientInfo.get("browserInfo");
		}

		try {
			StringBuilder builder = new StringBuilder();
			String slog = "|";
			// Eleven fields are joined by ten "|" separators; the login time is formatted to
			// milliseconds.
			builder.append(ServerStat.getStat().getServerStatId()).append(slog) //
					.append(DataAreaHelper.getCurrentDataArea()).append(slog) //
					.append(userSession.getUserId()).append(slog) //
					.append(userSession.getUserName()).append(slog) //
					.append(userSession.getSessionType().name()).append(slog) //
					.append(userSession.getUserSessionId()).append(slog) //
					.append(DateTimeUtils.formatToMillisecond(new Date(userSession.getLoginDate()))).append(slog) //
					.append(clientAddress).append(slog) //
					.append(computerName).append(slog) //
					.append(clientPort).append(slog) //
					.append(browserInfo);
			// Written under a fixed category name rather than this class's logger, so session
			// lines can be routed on their own.
			Logger.getLogger("dravedor.erp.framework.logging.UserSession").info(builder.toString());
			this.recordUserLogin(userSession, clientAddress, computerName, clientPort, browserInfo);
		} catch (Exception e) {
			log.error("用户登录日志记录异常");
		}
	}

	private void recordUserLogin(UserSession userSession, String clientAddress, String computerName, long clientPort, String browseInfo) {
		Log.logUserLogin(ServerStat.getStat().getServerStatId(), DataAreaHelper.getCurrentDataArea(), userSession.getUserId(), userSession.getUserName(), userSession.getSessionType().name(), userSession.getUserSessionId(), new Date(userSession.getLoginDate()), clientAddress, computerName, clientPort, browseInfo, "");
	}

	/**
	 * 优先取x-forwarded-for中的第一个地址，否则取请求的远程地址
	 */
	private String resolveClientAddress(HttpServletRequest request) {
		if (request == null)
			return null;
		String ip = request.getHeader("x-forwarded-for");
		if (StringHelper.isNotBlank(ip)) {
			if (ip.indexOf(',') != -1) {
				ip = ip.substring(0, ip.indexOf(','));
			} else {
				// Without a comma, substring over the full length keeps the whole header value.
				ip = ip.substring(0, ip.length());
			}
		} else {
			ip = request.getRemoteAddr();
		}
		return ip;
	}
}
