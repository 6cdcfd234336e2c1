package dravedor.erp.framework.services;

import java.util.Map;
import java.util.function.Function;

/**
 * 用户会话服务：登录、注销、踢出会话、获取当前会话信息
 */
public interface UserSessionService {

	/**
	 * 账号密码登录
	 * 
	 * @param userId     用户ID
	 * @param password   密码
	 * @param clientInfo 客户端信息（Map）
	 * @param dataArea   数据区
	 */
	void login(String userId, String password, Object clientInfo, String dataArea);

	/**
	 * 令牌登录
	 * 
	 * @param token      登录令牌
	 * @param clientInfo 客户端信息（Map，可含clientParameters）
	 * @param dataArea   数据区
	 */
	void loginByToken(String token, Object clientInfo, String dataArea);

	/**
	 * 授权码登录（默认数据区）
	 * 
	 * @param code           授权码
	 * @param userIdFunction 授权码转换为用户ID的函数
	 */
	void loginByCode(String code, Function<String, String> userIdFunction);

	/**
	 * 注销当前会话
	 */
	void logout();

	/**
	 * 踢出指定会话
	 * 
	 * @param sessionId 会话编号
	 */
	void kickOffSession(String sessionId);

	/**
	 * 获取当前会话信息
	 * 
	 * @return Map<String,Object>
	 */
	Map<String, Object> getCurrentUserSession();
}
