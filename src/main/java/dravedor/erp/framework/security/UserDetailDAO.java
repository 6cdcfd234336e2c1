package dravedor.erp.framework.security;

/**
 * 用户详细信息读取
 */
public interface UserDetailDAO {

	/**
	 * 根据用户ID读取用户详细信息
	 * 
	 * @param userId 用户ID
	 * @return UserDetail，用户不存在时为null
	 */
	UserDetail loadUserById(String userId);
}
