package dravedor.erp.framework.security;

import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.LoginFailException;
import dravedor.erp.gotmodel.table.DAOHelper;
import dravedor.erp.gotmodel.table.DatabaseHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 用户认证：账号保存在当前数据区数据库的sys_user_account表中（见UserDetailDAOImpl.sql），
 * 密码以SHA-256十六进制摘要保存
 */
public class AuthenticationManagerImpl implements AuthenticationManager {

	public AuthenticationManagerImpl() {
	}

	@Override
	public void login(String userId, String pwd) {
		if (StringUtils.isBlank(userId) || pwd == null)
			throw new LoginFailException(ERPExceptionType.WARN, "用户名或密码错误");
		DatabaseHelper.ensureSchema(UserDetailDAOImpl.class);
		Map<String, Object> params = new HashMap<>();
		params.put("userId", userId);
		String passwordHash = (String) DAOHelper.sqlQueryToUniqueResult("select password_hash from sys_user_account where user_id = :userId", params);
		if (passwordHash == null || !passwordHash.trim().equalsIgnoreCase(DigestUtils.sha256Hex(pwd)))
			throw new LoginFailException(ERPExceptionType.WARN, "用户名或密码错误");
	}

	@Override
	public String loginByToken(String token) {
		if (StringUtils.isBlank(token))
			return null;
		DatabaseHelper.ensureSchema(UserDetailDAOImpl.class);
		Map<String, Object> params = new HashMap<>();
		params.put("token", token);
		return (String) DAOHelper.sqlQueryToUniqueResult("select user_id from sys_user_account where login_token = :token", params);
	}
}
