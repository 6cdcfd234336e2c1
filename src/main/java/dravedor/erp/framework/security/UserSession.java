package dravedor.erp.framework.security;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * 会话对象
 */
public final class UserSession implements Serializable {

	private static final long serialVersionUID = -1384091954545806163L;

	/** 会话类型 */
	private SessionType sessionType;
	/** 会话编号 */
	private String userSessionId;
	/** 会话用户 */
	private String userId;
	/** 用户姓名 */
	private String userName;
	/** 用户组 */
	private List<String> userGroups;
	/** 登录时间 */
	private long loginDate;
	/*** 上次调用微服务推服务时间 */
	private long lastCallPrefix;
	/*** 上次调用微服务结果时间 */
	private long lastCallSuffix;
	/** 上次心跳检测时间 */
	private long lastPresenceTime;
	/** 自动注销间隔 */
	private long autoLogout;
	
	/** 会话属性集合 */
	private Map<String, String> properties = new HashMap<>();

	/**
	 * 
	 * @param sessionType   会话类型
	 * @param userSessionId 会话编号
	 * @param userId        会话用户
	 */
	public UserSession(SessionType sessionType, String userSessionId, String userId) {
		Objects.requireNonNull(sessionType, "会话类型不允许为空");
		this.sessionType = sessionType;
		Objects.requireNonNull(userSessionId, "会话编号不允许为空");
		this.userSessionId = userSessionId;
		Objects.requireNonNull(userId, "会话用户不允许为空");
		this.userId = userId;
		this.userName = "";
		this.userGroups = new ArrayList<String>();
		validateServiceSessionId();
		this.loginDate = System.currentTimeMillis();
		this.lastCallPrefix = this.loginDate;
		this.lastCallSuffix = this.lastCallPrefix;
		this.lastPresenceTime = this.lastCallPrefix;
	}

	/**
	 * 获取会话类型
	 * 
	 * @return {@link SessionType}
	 */
	public SessionType getSessionType() {
		return sessionType;
	}

	/**
	 * 获取会话编号
	 * 
	 * @return String
	 */
	public String getUserSessionId() {
		return userSessionId;
	}

	/**
	 * 获取会话用户
	 * 
	 * @return String
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * 获取用户姓名
	 * 
	 * @return String
	 */
	public String getUserName() {
		return userName;
	}

	/**
	 * 设置用户姓名
	 * 
	 * @param userName 用户姓名
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * 获取用户所属用户组集合
	 * 
	 * @return List<String>
	 */
	public List<String> getUserGroups() {
		return Collections.unmodifiableList(userGroups);
	}

	/**
	 * 添加用户组
	 * 
	 * @param userGroup 用户组
	 */
	public void addUserGroup(String userGroup) {
		if (StringUtils.isNotBlank(userGroup))
			this.userGroups.add(userGroup);
	}

	/**
	 * 登录时间
	 * 
	 * @return long 自1970年1月1日起至今的毫秒数
	 */
	public long getLoginDate() {
		return loginDate;
	}

	/**
	 * 设置登录时间
	 * 
	 * @param loginDate 自1970年1月1日起至今的毫秒数
	 */
	public void setLoginDate(long loginDate) {
		this.loginDate = loginDate;
	}

	/**
	 * 上次调用微服务推服务时间
	 * 
	 * @return long 自1970年1月1日起至今的毫秒数
	 */
	public long getLastCallPrefix() {
		return lastCallPrefix;
	}

	/**
	 * 设置【上次调用微服务推服务时间】
	 * 
	 * @param lastCallPrefix 自1970年1月1日起至今的毫秒数
	 */
	public void setLastCallPrefix(long lastCallPrefix) {
		this.lastCallPrefix = lastCallPrefix;
	}

	/**
	 * 上次调用微服务结果时间
	 * 
	 * @return long 自1970年1月1日起至今的毫秒数
	 */
	public long getLastCallSuffix() {
		return lastCallSuffix;
	}

	/**
	 * 设置【上次调用微服务结果时间】
	 * 
	 * @param lastCallSuffix 自1970年1月1日起至今的毫秒数
	 */
	public void setLastCallSuffix(long lastCallSuffix) {
		this.lastCallSuffix = lastCallSuffix;
	}
	
	/**
	 * 上次心跳检测时间
	 * 
	 * @return long 自1970年1月1日起至今的毫秒数
	 */
	public long getLastPresenceTime() {
		return lastPresenceTime;
	}

	/**
	 * 设置【上次心跳检测时间】
	 * 
	 * @param lastPresenceTime 自1970年1月1日起至今的毫秒数
	 */
	public void setLastPresenceTime(long lastPresenceTime) {
		this.lastPresenceTime = lastPresenceTime;
	}

	/**
	 * 自动注销间隔
	 */
	public long getAutoLogout() {
		return autoLogout;
	}
	
	/**
	 * set【自动注销间隔】
	 * 
	 * @param autoLogout 自动注销间隔
	 */
	public void setAutoLogout(long autoLogout) {
		this.autoLogout = autoLogout;
	}
	
	/**
	 * 获取会话属性值
	 * 
	 * @param key 属性键值
	 * @return String
	 */
	public String getProperty(String key) {
		return this.properties.get(key);
	}

	/**
	 * 获取所有属性集合
	 * 
	 * @return Map<String,String>
	 */
	public Map<String, String> getPropertys() {
		return Collections.unmodifiableMap(this.properties);
	}

	/**
	 * 设置属性
	 * 
	 * @param key   属性键值
	 * @param value 属性值
	 */
	public void setProperty(String key, String value) {
		this.properties.put(key, value);
	}

	/**
	 * 设置属性集合
	 * 
	 * @param propertys 属性集合
	 */
	public void setPropertys(Map<String, String> propertys) {
		if (propertys != null)
			this.properties.putAll(propertys);
	}

	/**
	 * 删除属性
	 * 
	 * @param key 属性键值
	 */
	public void removeProperty(String key) {
		this.properties.remove(key);
	}

	/**
	 * 清除所有属性
	 */
	public void clearPropertys() {
		this.properties.clear();
	}

	/**
	 * 获取当前用户会话
	 * 
	 * @return UserSession
	 */
	public static UserSession current() {
		UserSessionManager userSessionManager = DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class);
		if (userSessionManager != null)
			return userSessionManager.getCurrentSession();
		return null;
	}

	private void validateServiceSessionId() {
		if (this.sessionType == SessionType.Service) {
			if (!userSessionId.startsWith("service_"))
				throw new ERPException(ERPExceptionType.WARN, String.format("%s并不符合服务标识的设计规范", userSessionId));
		}
	}
}
