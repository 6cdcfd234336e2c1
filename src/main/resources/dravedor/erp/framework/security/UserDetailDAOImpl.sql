-- 用户账号（AuthenticationManagerImpl、UserDetailDAOImpl），保存在数据区数据库中
-- password_hash：密码的SHA-256十六进制摘要；auto_logout：自动注销间隔（毫秒）；
-- user_groups：用户组，逗号分隔；login_token：令牌登录（loginByToken）使用的令牌
-- 不提供默认账号，账号由管理员插入，例如：
-- INSERT INTO sys_user_account (user_id, user_name, password_hash, auto_logout, user_groups) VALUES ('<用户ID>', '<姓名>', '<密码的SHA-256十六进制摘要>', 900000, 'admin')
CREATE TABLE IF NOT EXISTS sys_user_account (
	user_id VARCHAR(64) NOT NULL,
	user_name VARCHAR(200),
	password_hash VARCHAR(64),
	auto_logout BIGINT,
	user_groups VARCHAR(1000),
	login_token VARCHAR(200),
	PRIMARY KEY (user_id)
);
