/*
 * Checks that a service user id is well formed and then opens a service session for it inside the
 * given data area. ensureFrameworkPolicy requires the "service_" prefix and a length limit read
 * from the user-id data type. It then sets a fresh thread-local session id, starts using the data
 * area and passes the id without its prefix to ensureSecurityPolicy. That method stores a new
 * session id on the thread and registers a Service-type UserSession through the UserSessionManager
 * that getCurrentDataAreaInstance returns.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DataAreaSwitcher;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;

import java.util.UUID;

@Deprecated
public final class ServiceGuard {
	private static final Logger log = Logger.getLogger(ServiceGuard.class);
	/**
	 * Id of the data type whose string size sets the maximum length of a service user id.
	 */
	private static final String USERID_DATATYPE = "20000003";

	public static void ensureFrameworkPolicy(String serviceUserId, String dataArea) {
		if(!serviceUserId.startsWith("service_")) {
			throw new ERPException(ERPExceptionType.WARN, String.format("%s并不符合服务标识的设计规范", serviceUserId));
		}
		// If the data type is absent or its lookup throws, the limit falls back to 32 characters.
		int maxUserIdLength = 0;
		try {
			GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
			GOT_DataTypeString dataType = (GOT_DataTypeString) gotManager.getDataType(USERID_DATATYPE);
			if(dataType!=null) {
				maxUserIdLength = dataType.getStringSize();
			}else {
				log.warn(String.format("获取UserId对应DattaType为空：dataTypeId=%s", USERID_DATATYPE));
				maxUserIdLength = 32;
			}
		}catch(Exception e) {
			log.warn(String.format("获取UserId对应DattaType错误：dataTypeId=%s", USERID_DATATYPE), e);
			maxUserIdLength = 32;
		}
		// The limit counts the whole id, prefix included, so "service_abc" has 11 characters and
		// passes a limit of 32.
		if(serviceUserId.length()>maxUserIdLength) {
			throw new ERPException(ERPExceptionType.WARN, String.format("%s, %s并不符合服务标识的设计规范，长度不允许大于%s", dataArea, serviceUserId, maxUserIdLength));
		}
		ThreadLocalManager.setDravedorSessionId(UUID.randomUUID().toString());
		DataAreaSwitcher dataAreaManagerExtension = ObjectContainer.getInstance(DataAreaSwitcher.class,		
				"6F8618FF-8B86-D011-B52D-00C06FC868FF");
		dataAreaManagerExtension.startUsingDataArea(dataArea);
		
		// strip the "service_" prefix
		ensureSecurityPolicy(serviceUserId.substring(8), dataArea);
		
		dataAreaManagerExtension.endUsingDataArea(dataArea);
	}
	private static void ensureSecurityPolicy(String serviceUserId, String dataArea){
		// A new random id is built on every call, so getSession below only finds a session already
		// registered under this exact id.
		String userSessionId = "service_" + UUID.randomUUID().toString();
		ThreadLocalManager.setProperty(ThreadConstants.USER_SESSION_ID, userSessionId);
		UserSessionManager userSessionManager = DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class);
		UserSession userSession = userSessionManager.getSession(userSessionId);
		if(userSession==null){
			userSession = new UserSession(SessionType.Service, userSessionId, serviceUserId);
			userSession.setUserName(serviceUserId);
			// Automatic logout after 15 minutes, which is 900000 milliseconds.
			userSession.setAutoLogout(60 * 15 * 1000);
			
			userSession.setProperty("Dravedor_ERP_Data_Area", dataArea);
			
			DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).registerNewSession(userSession);
		}
	}

}
