package dravedor.erp.framework.hibernate.dialect;

import org.hibernate.dialect.Dialect;

/**
 * 达梦DM方言：Hibernate 3.3未提供，基于通用方言，支持自增字段及limit/offset分页
 */
public class DMDialect extends Dialect {

	@Override
	public boolean supportsIdentityColumns() {
		return true;
	}

	@Override
	public String getIdentityColumnString() {
		return "identity(1,1)";
	}

	@Override
	public String getIdentitySelectString() {
		return "select scope_identity()";
	}

	@Override
	public boolean supportsLimit() {
		return true;
	}

	@Override
	public String getLimitString(String sql, boolean hasOffset) {
		return new StringBuilder(sql.length() + 20).append(sql).append(hasOffset ? " limit ? offset ?" : " limit ?").toString();
	}

	@Override
	public boolean bindLimitParametersInReverseOrder() {
		return true;
	}
}
