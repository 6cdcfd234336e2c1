package dravedor.erp.framework.security;

/**
 * 用户认证管理器
 */
public interface AuthenticationManager {

	/**
	 * 账号密码认证，认证失败时抛出LoginFailException
	 * 
	 * @param userId 用户ID
	 * @param pwd    密码
	 */
	void login(String userId, String pwd);

	/**
	 * 令牌认证
	 * 
	 * @param token 登录令牌
	 * @return String 用户ID，认证失败时为空
	 */
	String loginByToken(String token);
}
