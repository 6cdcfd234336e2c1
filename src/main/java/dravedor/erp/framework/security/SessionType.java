package dravedor.erp.framework.security;

/**
 * 会话类型
 */
public enum SessionType {
	/** 用户登录会话 */
	User,
	/** 后台服务会话，会话编号以"service_"开头 */
	Service
}
