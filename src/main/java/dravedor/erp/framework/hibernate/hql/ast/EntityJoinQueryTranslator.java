package dravedor.erp.framework.hibernate.hql.ast;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.hql.ast.QueryTranslatorImpl;
import org.hibernate.hql.ast.tree.FromElement;
import org.hibernate.hql.ast.tree.QueryNode;

/**
 * 含实体名临时连接的查询翻译器：对改写后的HQL翻译得到的SQL还原连接
 */
class EntityJoinQueryTranslator extends QueryTranslatorImpl {
	private final List<ASTQueryTranslatorFactory.EntityJoin> joins;
	private String restoredSql;

	@SuppressWarnings("rawtypes")
	EntityJoinQueryTranslator(String queryIdentifier, String queryString, Map filters, SessionFactoryImplementor factory, List<ASTQueryTranslatorFactory.EntityJoin> joins) {
		super(queryIdentifier, queryString, filters, factory);
		this.joins = joins;
	}

	@Override
	public synchronized String getSQLString() {
		if (restoredSql == null) {
			Map<String, String> tableAliases = new HashMap<>();
			for (Object element : ((QueryNode) getSqlAST()).getFromClause().getFromElements()) {
				FromElement fromElement = (FromElement) element;
				if (fromElement.getClassAlias() != null) {
					tableAliases.put(fromElement.getClassAlias().toLowerCase(Locale.ROOT), fromElement.getTableAlias());
				}
			}
			restoredSql = ASTQueryTranslatorFactory.restoreJoins(super.getSQLString(), joins, tableAliases);
		}
		return restoredSql;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public List collectSqlStrings() {
		return Collections.singletonList(getSQLString());
	}
}
