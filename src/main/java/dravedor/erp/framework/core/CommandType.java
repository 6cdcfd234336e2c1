package dravedor.erp.framework.core;

/**
 * 命令类型
 */
public enum CommandType {
	/**
	 * 普通服务调用
	 */
	Service,
	/**
	 * 客户端日志上传，不需要登录和证书
	 */
	ClientLogging,
	/**
	 * 获取数据区
	 */
	GetDataAreas,
	/**
	 * 登录
	 */
	Login
}
