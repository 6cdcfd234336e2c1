package dravedor.erp.framework.security.sessionstore;

/**
 * 用户会话存储类型
 */
public enum UserSessionStoreType {
	Memory, Redis, JDBC
}
