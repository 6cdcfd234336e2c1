package dravedor.erp.framework.hibernate.hql.ast;

import dravedor.erp.framework.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.hibernate.MappingException;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.hql.FilterTranslator;
import org.hibernate.hql.QueryTranslator;
import org.hibernate.hql.QueryTranslatorFactory;
import org.hibernate.hql.ast.QueryTranslatorImpl;

/**
 * HQL查询翻译工厂：基于Hibernate的AST翻译器，另外支持按实体名的临时连接（Hibernate 3.3不支持）：<br>
 * <code>from CustTable AS custTable left join Vend AS vend with (custTable.VendAccount=vend.VendId)</code>，以及inner join。<br>
 * 这类连接先改写为θ连接（连接条件带标记移入where），翻译为SQL后再还原为 left outer join / inner join ... on (条件)。
 */
public class ASTQueryTranslatorFactory implements QueryTranslatorFactory {
	private static final Logger logger = Logger.getLogger(ASTQueryTranslatorFactory.class);

	@SuppressWarnings("rawtypes")
	@Override
	public QueryTranslator createQueryTranslator(String queryIdentifier, String queryString, Map filters, SessionFactoryImplementor factory) {
		List<EntityJoin> joins = new ArrayList<>();
		String rewritten = rewriteEntityJoins(queryString, factory, joins);
		if (joins.isEmpty()) {
			return new QueryTranslatorImpl(queryIdentifier, queryString, filters, factory);
		}
		logger.debug(String.format("实体连接改写：%s -> %s", queryString, rewritten));
		return new EntityJoinQueryTranslator(queryIdentifier, rewritten, filters, factory, joins);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public FilterTranslator createFilterTranslator(String queryIdentifier, String queryString, Map filters, SessionFactoryImplementor factory) {
		return new QueryTranslatorImpl(queryIdentifier, queryString, filters, factory);
	}

	/**
	 * 一个按实体名的临时连接
	 */
	static class EntityJoin {
		final int index;
		final boolean leftJoin;
		final String entityName;
		final String alias;

		EntityJoin(int index, boolean leftJoin, String entityName, String alias) {
			this.index = index;
			this.leftJoin = leftJoin;
			this.entityName = entityName;
			this.alias = alias;
		}

		String beginMarker() {
			return String.format("'__DRAVEDOR_JOIN_%d_BEGIN__'='__DRAVEDOR_JOIN_%d_BEGIN__'", index, index);
		}

		String endMarker() {
			return String.format("'__DRAVEDOR_JOIN_%d_END__'='__DRAVEDOR_JOIN_%d_END__'", index, index);
		}
	}

	/**
	 * HQL/SQL的词法单元：单词、引号字符串、括号或其他字符，记录所在括号深度
	 */
	static class Token {
		final String text;
		final int start;
		final int end;
		final int depth;

		Token(String text, int start, int end, int depth) {
			this.text = text;
			this.start = start;
			this.end = end;
			this.depth = depth;
		}

		boolean is(String word) {
			return text.equalsIgnoreCase(word);
		}
	}

	static List<Token> tokenize(String s) {
		List<Token> tokens = new ArrayList<>();
		int depth = 0;
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'') {
				int j = i + 1;
				while (j < s.length()) {
					if (s.charAt(j) == '\'') {
						if (j + 1 < s.length() && s.charAt(j + 1) == '\'') {
							j += 2;
							continue;
						}
						break;
					}
					j++;
				}
				j = Math.min(j + 1, s.length());
				tokens.add(new Token(s.substring(i, j), i, j, depth));
				i = j;
			} else if (Character.isJavaIdentifierPart(c)) {
				int j = i;
				while (j < s.length() && (Character.isJavaIdentifierPart(s.charAt(j)) || s.charAt(j) == '.')) {
					j++;
				}
				tokens.add(new Token(s.substring(i, j), i, j, depth));
				i = j;
			} else if (c == '(') {
				tokens.add(new Token("(", i, i + 1, depth));
				depth++;
				i++;
			} else if (c == ')') {
				depth--;
				tokens.add(new Token(")", i, i + 1, depth));
				i++;
			} else {
				tokens.add(new Token(String.valueOf(c), i, i + 1, depth));
				i++;
			}
		}
		return tokens;
	}

	private static boolean isClauseEnd(Token token) {
		return token.depth == 0 && (token.is("left") || token.is("inner") || token.is("right") || token.is("full") || token.is("cross") || token.is("join") || token.is("where") || token.is("group") || token.is("order") || token.is("having") || token.is(","));
	}

	private static boolean isEntityName(String name, SessionFactoryImplementor factory) {
		if (name.contains(".")) {
			return false;
		}
		try {
			factory.getEntityPersister(factory.getImportedClassName(name));
			return true;
		} catch (MappingException e) {
			return false;
		}
	}

	/*
	 * 将主查询from中的实体名连接改写为θ连接，连接条件带标记放在where的最前面
	 */
	static String rewriteEntityJoins(String hql, SessionFactoryImplementor factory, List<EntityJoin> joins) {
		List<Token> tokens = tokenize(hql);
		int fromIndex = -1;
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).depth == 0 && tokens.get(i).is("from")) {
				fromIndex = i;
				break;
			}
		}
		if (fromIndex < 0) {
			return hql;
		}

		List<int[]> joinSpans = new ArrayList<>();
		List<String> conditions = new ArrayList<>();
		int whereIndex = -1;
		int whereEndIndex = tokens.size();
		for (int i = fromIndex + 1; i < tokens.size(); i++) {
			Token token = tokens.get(i);
			if (token.depth != 0) {
				continue;
			}
			if (whereIndex < 0 && token.is("where")) {
				whereIndex = i;
				continue;
			}
			if (token.is("group") || token.is("order") || token.is("having")) {
				whereEndIndex = i;
				break;
			}
			if (whereIndex >= 0 || !(token.is("left") || token.is("inner"))) {
				continue;
			}
			int j = i + 1;
			if (j < tokens.size() && tokens.get(j).is("outer")) {
				j++;
			}
			if (j + 2 >= tokens.size() || !tokens.get(j).is("join")) {
				continue;
			}
			String entityName = tokens.get(j + 1).text;
			int k = j + 2;
			if (tokens.get(k).is("as")) {
				k++;
			}
			if (k + 1 >= tokens.size() || !tokens.get(k + 1).is("with") || !isEntityName(entityName, factory)) {
				continue;
			}
			String alias = tokens.get(k).text;
			int conditionStart = k + 2;
			int conditionEnd = conditionStart;
			while (conditionEnd < tokens.size() && !isClauseEnd(tokens.get(conditionEnd))) {
				conditionEnd++;
			}
			if (conditionEnd == conditionStart) {
				continue;
			}
			EntityJoin join = new EntityJoin(joins.size() + 1, token.is("left"), entityName, alias);
			joins.add(join);
			int spanEnd = conditionEnd < tokens.size() ? tokens.get(conditionEnd).start : hql.length();
			joinSpans.add(new int[] { token.start, spanEnd });
			conditions.add(hql.substring(tokens.get(conditionStart).start, tokens.get(conditionEnd - 1).end));
			i = conditionEnd - 1;
		}
		if (joins.isEmpty()) {
			return hql;
		}

		StringBuilder blocks = new StringBuilder();
		for (int i = 0; i < joins.size(); i++) {
			if (i > 0) {
				blocks.append(" AND ");
			}
			blocks.append(joins.get(i).beginMarker()).append(" AND (").append(conditions.get(i)).append(") AND ").append(joins.get(i).endMarker());
		}

		StringBuilder result = new StringBuilder(hql);
		int whereEnd = whereEndIndex < tokens.size() ? tokens.get(whereEndIndex).start : hql.length();
		if (whereIndex >= 0) {
			int bodyStart = tokens.get(whereIndex).end;
			String body = hql.substring(bodyStart, whereEnd).trim();
			result.replace(tokens.get(whereIndex).start, whereEnd, "WHERE " + blocks + (body.isEmpty() ? "" : " AND (" + body + ")") + " ");
		} else {
			result.insert(whereEnd, " WHERE " + blocks + " ");
		}
		for (int i = joinSpans.size() - 1; i >= 0; i--) {
			EntityJoin join = joins.get(i);
			result.replace(joinSpans.get(i)[0], joinSpans.get(i)[1], String.format(", %s AS %s ", join.entityName, join.alias));
		}
		return result.toString();
	}

	/**
	 * 将θ连接还原为SQL的连接：每个实体连接的条件（标记之间）移到from中对应表之后的on子句，from中其余的逗号改为cross join
	 */
	static String restoreJoins(String sql, List<EntityJoin> joins, Map<String, String> tableAliases) {
		String result = sql;
		Map<String, String> onConditions = new java.util.HashMap<>();
		for (EntityJoin join : joins) {
			int begin = result.indexOf(join.beginMarker());
			int end = result.indexOf(join.endMarker());
			if (begin < 0 || end < begin) {
				throw new MappingException("无法还原实体连接：" + join.entityName + " " + join.alias);
			}
			String inner = result.substring(begin + join.beginMarker().length(), end).trim();
			if (inner.toLowerCase(Locale.ROOT).startsWith("and ")) {
				inner = inner.substring(4);
			}
			if (inner.toLowerCase(Locale.ROOT).endsWith(" and")) {
				inner = inner.substring(0, inner.length() - 4);
			}
			onConditions.put(join.alias.toLowerCase(Locale.ROOT), inner.trim());
			result = result.substring(0, begin) + "1=1" + result.substring(end + join.endMarker().length());
		}

		List<Token> tokens = tokenize(result);
		int fromIndex = -1;
		int fromEnd = tokens.size();
		for (int i = 0; i < tokens.size(); i++) {
			Token token = tokens.get(i);
			if (token.depth != 0) {
				continue;
			}
			if (fromIndex < 0) {
				if (token.is("from")) {
					fromIndex = i;
				}
			} else if (token.is("where") || token.is("group") || token.is("order") || token.is("having")) {
				fromEnd = i;
				break;
			}
		}
		if (fromIndex < 0) {
			return result;
		}
		int fromStart = tokens.get(fromIndex).end;
		int fromStop = fromEnd < tokens.size() ? tokens.get(fromEnd).start : result.length();
		String fromClause = result.substring(fromStart, fromStop);
		List<String> fragments = new ArrayList<>();
		int last = 0;
		for (Token token : tokenize(fromClause)) {
			if (token.depth == 0 && token.is(",")) {
				fragments.add(fromClause.substring(last, token.start).trim());
				last = token.end;
			}
		}
		fragments.add(fromClause.substring(last).trim());

		StringBuilder rebuilt = new StringBuilder(" ");
		for (int i = 0; i < fragments.size(); i++) {
			String fragment = fragments.get(i);
			EntityJoin join = null;
			for (EntityJoin candidate : joins) {
				String tableAlias = tableAliases.get(candidate.alias.toLowerCase(Locale.ROOT));
				if (tableAlias != null && fragment.toLowerCase(Locale.ROOT).endsWith(" " + tableAlias.toLowerCase(Locale.ROOT))) {
					join = candidate;
					break;
				}
			}
			if (i == 0) {
				rebuilt.append(fragment);
			} else if (join != null) {
				rebuilt.append(join.leftJoin ? " left outer join " : " inner join ").append(fragment).append(" on (").append(onConditions.get(join.alias.toLowerCase(Locale.ROOT))).append(")");
			} else {
				rebuilt.append(" cross join ").append(fragment);
			}
		}
		rebuilt.append(" ");
		return result.substring(0, fromStart) + rebuilt + result.substring(fromStop);
	}
}
