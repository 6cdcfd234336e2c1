/*
 * Turns a tree of QueryTable objects into an HQL string plus a named-parameter map, returned as a
 * QueryHqlObject. createQueryHqlObject first resolves an Auto_JoinParent join by running a one-row
 * lookup. A fresh QueryBuilder then walks the root table and, through buildWhereClause, the joined
 * tables it recurses into, each visit appending fragments to shared clause buffers that are
 * concatenated in SELECT, FROM, WHERE, GROUP BY, HAVING, ORDER BY order. Each condition value
 * becomes an :autoFlagN placeholder whose formatted literal and field type are recorded by
 * toParamPlaceholder and cast to typed objects in buildParams. The queryType field, shared by all
 * visited tables, rejects mixing whole-entity and property outputs in one query.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DAO;
import dravedor.erp.gotmodel.table.DatabaseHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class QueryBuilder {
	/**
	 * Keyed by the placeholder including its leading colon, e.g. ":autoFlag0"; holds the literal
	 * as formatted by toSqlLiteral, so string, date and time values still carry their single
	 * quotes until buildParams strips them.
	 */
	private Map<String, String> paramValues;// 参数值的对照表
	/**
	 * Same keys as paramValues; the type stored here picks the DataTypeHelper cast that
	 * buildParams applies.
	 */
	private Map<String, DravedorDataType> paramTypes; // 参数类型的对照表
	/**
	 * Also the suffix of the next placeholder name; when it is still 0 after the walk, buildParams
	 * returns null.
	 */
	private int paramIndex; // 参数个数
	private StringBuffer hqlBuffer;
	private StringBuffer selectBuffer;
	/**
	 * The FROM, WHERE, ORDER BY, GROUP BY and HAVING buffers stay null until some table
	 * contributes; the first contribution writes the keyword with a leading space and later ones
	 * add their own separator, so createQueryHqlObject just appends every non-null buffer.
	 */
	private StringBuffer fromBuffer;
	private StringBuffer whereBuffer;
	private StringBuffer orderByBuffer;
	private StringBuffer groupByBuffer;
	private StringBuffer aggregateBuffer;
	private StringBuffer havingBuffer;
	/**
	 * Set by the first table that outputs anything: Records for a whole entity, Properties for
	 * fields, group-by columns or aggregates; a later contribution of the other kind throws
	 * ERPException.
	 */
	private QueryType queryType = QueryType.NONE;
	/**
	 * HQL aliases of tables selected as whole entities, in select order; copied into the result
	 * through addOutEntityAliasName.
	 */
	private List<String> outAliasNames = new ArrayList<String>();


	/**
	 * Replaces the first join aliased Auto_JoinParent with plain conditions on queryTable itself.
	 * A lookup query is built from the join's relations that carry a dataField; when it returns
	 * non-null, each relation item with a relatedFieldName becomes a where item tagged
	 * Auto_JoinParent, valued from the matching dataField value or, when fieldName is empty, from
	 * relatedFieldValue. When the lookup is skipped or returns null, a RecId condition is added
	 * instead. Either way the join is removed from queryJoins.
	 */
	private static void resolveAutoJoinParent(QueryTable queryTable) {
		if(queryTable==null || queryTable.queryJoins==null) {
			return;
		}
		for(QueryTable qt:queryTable.queryJoins) {
			if(!"Auto_JoinParent".equals(qt.aliasName) || qt.queryRelations==null) {
				continue;
			}
			// The lookup query is built and altered on this copy, while qt itself is read again
			// below for the conditions to add.
			QueryTable tmp = qt.copy();
			List listForRemove = new ArrayList();
			Map mapDataField = new HashMap();
			boolean parentNull = false;
			// Items with a dataField record fieldName to fieldValue, e.g. fieldName DeptId with
			// value 5 lets a later item with fieldName DeptId and relatedFieldName X set X to 5 on
			// the root table. A #null# value marks the parent as absent and ends the scan.
			for(QueryRelationItem qri:tmp.queryRelations) {
				if(qri.dataField!=null) {
					// 对空值的处理
					if("#null#".equals(qri.fieldValue)) {
						parentNull = true;
						break;
					}
					mapDataField.put(qri.fieldName,qri.fieldValue);
				}
				// Items linked to another field are dropped from the lookup; because the test
				// compares against the empty string, a null relatedFieldId also counts as linked
				// and is dropped.
				if(!"".equals(qri.relatedFieldId)) {
					listForRemove.add(qri);
				}
			}
			Object parentObj=null;
			if(parentNull) {
				parentObj = null;
			}else {
				tmp.queryRelations.removeAll(listForRemove);
				// Output on and join mode None make the copy an independent root, so the recursive
				// createQueryHqlObject builds a complete query with its own parameters for it.
				tmp.output = true;
				tmp.relationJoinMode = QueryRelationJoinMode.None;
				QueryHqlObject qho = createQueryHqlObject(tmp);
				parentObj = DataAreaObjectContainer.getCurrentDataAreaInstance(DAO.class).getList(qho.hql,qho.params,0,1);
			}
			if(parentObj==null) {
				// Adds RecId = Integer.MIN_VALUE to the root table in place of the parent's field
				// values.
				queryTable.createWhereItem("RecId").setValue(Integer.MIN_VALUE);
			}else {
				// Only items with a relatedFieldName other than the empty string produce a
				// condition; a null relatedFieldName passes this test as well.
				for(QueryRelationItem qri:qt.queryRelations) {
					if(!"".equals(qri.relatedFieldName)) {
						Object value;
						if("".equals(qri.fieldName)) {
							value = qri.relatedFieldValue;
						}else {
							value = mapDataField.get(qri.fieldName);
						}
						QueryWhereItem qwi = queryTable.createWhereItem(qri.relatedFieldName);
						qwi.setValue(value);
						qwi.tag="Auto_JoinParent";
					}
				}	
			}
			// Only the first Auto_JoinParent join is handled; returning right after the removal
			// means the for-each never advances over the list it just modified.
			queryTable.queryJoins.remove(qt);
			return;
		}
	}

	/**
	 * Returns null for a null table, a QueryHqlObject whose hql is the #null# marker when the
	 * first join has a dataField relation valued #null#, or the assembled HQL with its parameters.
	 * The passed tree is changed on the way: the Auto_JoinParent join is removed, where items may
	 * be added and have their fieldValue trimmed, and joins get their parentProperty set.
	 */
	public static QueryHqlObject createQueryHqlObject(QueryTable queryTable) {
		if(queryTable==null) {
			return null;
		}
		resolveAutoJoinParent(queryTable);
		// Only the first join is inspected, after Auto_JoinParent resolution may already have
		// removed it; no params are set on the marker result.
		if(queryTable!=null && queryTable.queryJoins!=null && queryTable.queryJoins.size()>0) {
			QueryTable qj = queryTable.queryJoins.get(0);
			if(qj!=null && qj.queryRelations!=null) {
				for(QueryRelationItem item:qj.queryRelations) {
					if(item.dataField==null || "".equals(item.dataField)) {
						continue;
					}
					if("#null#".equals(item.fieldValue)) {
						QueryHqlObject qho = new QueryHqlObject();
						qho.hql = "#null#";
						return qho;
					}
				}
			}
		}
		// A new builder per call, because every buffer and the parameter counter accumulate across
		// the recursive walk.
		QueryBuilder queryBuilder = new QueryBuilder();
		// The root is passed as both arguments; rootQueryTable is carried through recursion so
		// #.(field) references can climb back up from any join.
		queryBuilder.buildQuery(queryTable,queryTable);
		queryBuilder.hqlBuffer = new StringBuffer(100);
		// selectBuffer is null when no visited table has output set; aggregates alone do not
		// create it.
		if (queryBuilder.selectBuffer == null) {
			throw new ERPException(ERPExceptionType.WARN, "no select");
		} else {
			queryBuilder.hqlBuffer.append("SELECT ");
			queryBuilder.hqlBuffer.append(queryBuilder.selectBuffer);
			// With an empty selectBuffer, as for an output table without fields under aggregation,
			// only a space precedes the aggregates, giving "SELECT  SUM(...) as total"; otherwise
			// a comma separates them from the selected fields.
			if (queryBuilder.aggregateBuffer != null) {
				if (queryBuilder.selectBuffer.length() > 0) {
					queryBuilder.hqlBuffer.append(", ");
				} else {
					queryBuilder.hqlBuffer.append(" ");
				}
				queryBuilder.hqlBuffer.append(queryBuilder.aggregateBuffer);
			}
			if (queryBuilder.fromBuffer != null) {
				queryBuilder.hqlBuffer.append(queryBuilder.fromBuffer);
			}
			if (queryBuilder.whereBuffer != null) {
				queryBuilder.hqlBuffer.append(queryBuilder.whereBuffer);
			}
			if (queryBuilder.groupByBuffer != null) {
				queryBuilder.hqlBuffer.append(queryBuilder.groupByBuffer);
			}
			if (queryBuilder.havingBuffer != null) {
				queryBuilder.hqlBuffer.append(queryBuilder.havingBuffer);
			}
			if (queryBuilder.orderByBuffer != null) {
				queryBuilder.hqlBuffer.append(queryBuilder.orderByBuffer);
			}
			QueryHqlObject qho = new QueryHqlObject();
			qho.hql = queryBuilder.hqlBuffer.toString();
			// buildParams returns null when no placeholder was created.
			qho.params = queryBuilder.buildParams();
			qho.isAggregate = queryBuilder.aggregateBuffer!=null;
			for (String outAliasName:queryBuilder.outAliasNames) {
				qho.addOutEntityAliasName(outAliasName);
			}
			qho.queryType = queryBuilder.queryType;
			qho.calcNames(queryTable);
			return qho;
		}
	}

	/**
	 * 以Map形式建立参数
	 *
	 * @return Map形式参数
	 */
	private Map<String, Object> buildParams() {
		// Converts the recorded literals into typed values keyed without the colon, e.g.
		// ":autoFlag0" holding "'abc'" with TypeString becomes autoFlag0 mapped to
		// castString("abc"). Returns null rather than an empty map when there are no parameters.
		if (paramIndex == 0) {
			return null;
		}
		Map map = new HashMap();
		for (String key : paramTypes.keySet()) {
			String value = paramValues.get(key);
			// 连续两个单引号是正确的空字符串
			if (!"'".equals(value) && !"\"".equals(value)) {
				if ((value.startsWith("'") && value.endsWith("'"))
						|| ((value.startsWith("\"")) && (value.endsWith("\"")))) {
					value = value.substring(1, value.length() - 1);
				}
			}
			try {
				Object result;
				DravedorDataType type = paramTypes.get(key);
				// TypeComponent and any type not listed keep the string unchanged.
				if (type.equals(DravedorDataType.TypeString)) {
					result = DataTypeHelper.castString(value);
				} else if (type.equals(DravedorDataType.TypeLong)) {
					result = DataTypeHelper.castLong(value);
				} else if (type.equals(DravedorDataType.TypeDecimal)) {
					result = DataTypeHelper.castDecimal(value);
				} else if (type.equals(DravedorDataType.TypeDate)) {
					result = DataTypeHelper.castDate(value);
				} else if (type.equals(DravedorDataType.TypeTime)) {
					result = DataTypeHelper.castTime(value);
				} else if (type.equals(DravedorDataType.TypeDateTime)) {
					result = DataTypeHelper.castDateTime(value);
				} else if (type.equals(DravedorDataType.TypeBoolean)) {
					result = DataTypeHelper.castBoolean(value);
				} else if (type.equals(DravedorDataType.TypeEnum)) {
					result = DataTypeHelper.castEnum(value);
				} else if (type.equals(DravedorDataType.TypeComponent)) {
					result = value;
				} else {
					result = value;
				}
				map.put(key.substring(1), result);
			} catch (Exception e) {
				// A NumberFormatException from a cast is reported with the offending value;
				// ERPExceptions pass through unchanged and anything else is wrapped.
				if (e instanceof NumberFormatException) {
					throw new ERPException("数值格式错误：" + value);
				} else if (e instanceof ERPException) {
					throw e;
				} else {
					throw new ERPException(e);
				}
			}
		}
		return map;
	}

	public static QueryTable getQueryTableFromObject(Object obj) {
		if (obj == null)
			return null;
		// Returns null for null; a String or any other non-QueryTable object raises a WARN-level
		// ERPException instead of a ClassCastException.
		if ("String".equals(obj.getClass().getSimpleName())
				|| obj instanceof QueryTable == false)
			throw new ERPException(ERPExceptionType.WARN,
					"无法将指定对象转换为QueryTable，类型不匹配！");
		QueryTable queryTable = (QueryTable) obj;
		return queryTable;
	}

	/**
	 * 建立条件查询语句
	 * <p>
	 * <p>
	 * QueryBy， OrderBy, Output
	 *
	 * @param queryTable 就是QueryTable对象
	 */
	private void buildQuery(QueryTable rootQueryTable, QueryTable queryTable) {
		// Order matters: buildAggregation runs before buildSelectFields, which checks
		// aggregateBuffer to decide whether to select the whole entity and whether to add
		// separators, and buildWhereClause runs last because it recurses into joined tables, whose
		// fragments must follow this table's. Placeholders are numbered in visit order, starting
		// with with-conditions written by buildFromClause.
		buildFromClause(queryTable);
		buildOrderBy(queryTable);
		buildGroupBy(queryTable);
		buildAggregation(queryTable);
		buildSelectFields(queryTable);
		buildWhereClause(rootQueryTable,queryTable);
	}

	/**
	 * 处理汇总
	 *
	 * @param queryTable
	 */
	private void buildAggregation(QueryTable queryTable) {
		// Temp tables and tables without aggregation add nothing. When queryAggregation is
		// present, even empty, the group-by columns are emitted first as "alias.field as name", so
		// they appear ahead of the aggregates and also fill aggregateBuffer.
		if (queryTable.isTempTable) {
			return;
		}
		// 对汇总的处理
		if (queryTable.queryAggregation == null) {
			return;
		}
		StringBuffer buffer = null;
		StringBuffer bufferHaving = null;
		boolean flag = false;

		for (QueryGroupByItem item : queryTable.queryGroupBy) {
			if (flag == false) {
				flag = true;
				buffer = new StringBuffer(40);
			} else {
				buffer.append(",");
			}

			buffer.append(String.format("%s.%s as %s",
					DatabaseHelper.getTableName(queryTable.aliasName),
					item.getMappingFieldName(), item.aliasName));
			// Every emitted column forces the Properties query type; a table already selected as
			// an entity makes this throw.
			if (queryType==QueryType.NONE) {
				queryType = QueryType.Properties;
			} else if (queryType!=QueryType.Properties) {
				throw new ERPException("不允许混合查询类型");
			}
		}

		for (QueryAggregationItem item : queryTable.queryAggregation) {
			if (flag == false) {
				flag = true;
				buffer = new StringBuffer(40);
			} else {
				buffer.append(",");
			}

			if (queryType == QueryType.NONE) {
				queryType = QueryType.Properties;
			} else if (queryType != QueryType.Properties) {
				throw new ERPException("不允许混合查询类型");
			}
			StringBuffer tmp = new StringBuffer();
			// Const becomes a quoted literal, JoinField the bare mapped field name without table
			// alias, Count "COUNT(*)", Distinct "DISTINCT alias.field", and any other type its
			// upper-cased enum text used as a function, e.g. a type printing as Sum on field
			// amount gives "SUM(alias.amount)".
			if (item.aggregationType == QueryAggregationType.Const) {
				tmp.append("'");
				tmp.append(item.constValue.toString());
				tmp.append("'");
			} else if (item.aggregationType == QueryAggregationType.JoinField) {
				tmp.append(item.getMappingFieldName());
			} else if (item.aggregationType == QueryAggregationType.Count) {
				tmp.append("COUNT(*)");
			} else if (item.aggregationType == QueryAggregationType.Distinct) {
				tmp.append("DISTINCT ");
				tmp.append(DatabaseHelper.getTableName(queryTable.aliasName));
				tmp.append(".");
				tmp.append(item.getMappingFieldName());
				tmp.append("");
			} else {
				tmp.append(item.aggregationType.toString().toUpperCase());
				tmp.append("(");
				tmp.append(DatabaseHelper.getTableName(queryTable.aliasName));
				tmp.append(".");
				tmp.append(item.getMappingFieldName());
				tmp.append(")");
			}
			buffer.append(tmp).append(" as ").append(item.aliasName);

			// 处理having
			if (item.having == null || "".equals(item.having)) {
				continue;
			}
			// The having text is appended right after the aggregate expression, so it must begin
			// with an operator: having ">100" gives "(SUM(alias.amount)>100", and having2 "<500"
			// with a havingAndOr printing as OR extends it to "(SUM(alias.amount)>100 OR
			// SUM(alias.amount)<500)". Several items are joined with AND.
			if (bufferHaving == null) {
				bufferHaving = new StringBuffer("");
			} else {
				bufferHaving.append(" AND ");
			}
			bufferHaving.append("(");
			bufferHaving.append(tmp.toString());
			bufferHaving.append(item.having);

			// 如果有第二个having条件，直接追加
			if (item.having2 != null && !"".equals(item.having2)) {
				bufferHaving.append(" ");
				bufferHaving.append(item.havingAndOr.toString());
				bufferHaving.append(" ");
				bufferHaving.append(tmp.toString());
				bufferHaving.append(item.having2);
			}

			bufferHaving.append(")");
		}

		if (flag == false) {
			return;
		}
		// aggregateBuffer and havingBuffer collect fragments from every table visited, separated
		// by ", " and " AND "; the HAVING keyword is written once.
		if (aggregateBuffer == null) {
			aggregateBuffer = new StringBuffer(40);
		} else {
			aggregateBuffer.append(", ");
		}
		aggregateBuffer.append(buffer);

		// 附加having的查询条件
		if (bufferHaving != null && bufferHaving.length() > 0) {
			if (havingBuffer == null) {
				havingBuffer = new StringBuffer(40);
				havingBuffer.append(" HAVING ");
			} else {
				havingBuffer.append(" AND ");
			}
			havingBuffer.append(bufferHaving);
		}

	}

	/**
	 * 处理分组
	 *
	 * @param queryTable
	 */
	private void buildGroupBy(QueryTable queryTable) {
		// Produces "alias.f1,alias.f2" from the table's group-by items; later tables are appended
		// after ", " under the single " GROUP BY " keyword. Temp tables are skipped.
		if (queryTable.isTempTable) {
			return;
		}
		// 对分组的处理
		if (queryTable.queryGroupBy == null) {
			return;
		}
		StringBuffer buffer = null;
		boolean flag = false;

		for (QueryGroupByItem item : queryTable.queryGroupBy) {
			if (flag == false) {
				flag = true;
				buffer = new StringBuffer(40);
			} else {
				buffer.append(",");
			}

			buffer.append(DatabaseHelper.getTableName(queryTable.aliasName));
			buffer.append(".");
			buffer.append(item.getMappingFieldName());
		}

		if (flag == false) {
			return;
		}
		if (groupByBuffer == null) {
			groupByBuffer = new StringBuffer(40);
			groupByBuffer.append(" GROUP BY ");
		} else {
			groupByBuffer.append(", ");
		}
		groupByBuffer.append(buffer);
	}

	/**
	 * 处理需要输出的字段
	 *
	 * @param queryTable
	 */
	private void buildSelectFields(QueryTable queryTable) {
		// Only tables with output set contribute. The first creates selectBuffer; later ones add
		// ", " only while no aggregation has been written.
		if (!queryTable.output)
			return;
		if (selectBuffer == null) {
			selectBuffer = new StringBuffer(40);
		} else {
			if (aggregateBuffer == null) {
				selectBuffer.append(", ");
			}
		}
		// With no explicit fields the whole entity is selected by its alias, unless aggregates
		// exist, in which case this table adds nothing to the select list.
		if (queryTable.queryFields.isEmpty()) {
			if (aggregateBuffer == null) {
				String aliasName = DatabaseHelper
						.getTableName(queryTable.aliasName);
				selectBuffer.append(aliasName);
				if (queryType==QueryType.NONE) {
					queryType = QueryType.Records;
				}else {
					if (queryType!=QueryType.Records) {
						throw new ERPException("不允许混合查询类型");
					}
				}
				this.outAliasNames.add(aliasName);
			}


		} else {
			// Fields are written as "expression as alias" joined by commas, the leading comma cut
			// by substring(1), so two fields give "e1 as n1,e2 as n2".
			StringBuffer queryFieldBuffer = new StringBuffer();
			for (QueryField queryField : queryTable.queryFields) {
				queryFieldBuffer.append(",")
						.append(String.format("%s as %s", queryField.getExpression(), queryField.getAliseName()));
			}
			selectBuffer.append(queryFieldBuffer.substring(1));
			if (queryType==QueryType.NONE) {
				queryType = QueryType.Properties;
			}else {
				if (queryType!=QueryType.Properties) {
					throw new ERPException("不允许混合查询类型");
				}
			}
		}
	}

	/**
	 * 处理"FROM" 相关语句
	 *
	 * @param queryTable
	 */
	private void buildFromClause(QueryTable queryTable) {
		// Exists and not-exists joins never enter FROM; buildWhereClause renders them as
		// subqueries. The first table visited opens " FROM "; later ones attach as left join,
		// inner join, or after a comma for any other mode, each as "EntityName AS alias".
		if (queryTable.relationJoinMode == QueryRelationJoinMode.ExistJoin
				|| queryTable.relationJoinMode == QueryRelationJoinMode.NotExistJoin) {
			return;
		}
		if (fromBuffer == null) {
			fromBuffer = new StringBuffer(40);
			fromBuffer.append(" FROM ");
		} else {
			if (queryTable.relationJoinMode == QueryRelationJoinMode.LeftJoin) {
				fromBuffer.append(" left join ");
			} else if (queryTable.relationJoinMode == QueryRelationJoinMode.InnerJoin) {
				fromBuffer.append(" inner join ");
			} else {
				fromBuffer.append(", ");
			}

		}

		fromBuffer.append(MappingUtils.getMappingEntityName(queryTable.tableName));
		fromBuffer.append(" AS ");
		fromBuffer.append(DatabaseHelper.getTableName(queryTable.aliasName));

		// Left and inner joins carry their relation terms in a with clause, e.g. " left join
		// Entity AS b with (p.id=b.parentId)", which is why buildWhereClause leaves relations out
		// for these modes.
		if (queryTable.relationJoinMode == QueryRelationJoinMode.LeftJoin
				|| queryTable.relationJoinMode == QueryRelationJoinMode.InnerJoin) {
			StringBuffer withConditions = buildRelationCondition(queryTable);
			fromBuffer.append(" with ").append(withConditions);
		}
	}

	/**
	 * 处理表间的关系条件
	 *
	 * @param queryTable
	 */
	private StringBuffer buildRelationCondition(QueryTable queryTable) {
		// Builds the AND-joined, parenthesised relation text between queryTable and its
		// parentProperty, or returns null when no item yields a term. Items with an empty
		// fieldName compare a parent field with relatedFieldValue; items with an empty
		// relatedFieldName test this table's field against fieldValue; items with both link a
		// parent field to this table's field. Items lacking the needed value are skipped.
		StringBuffer buffer = null;
		boolean flag = false;
		// Temp-table text opens with "#(" so buildWhereClause can recognise and strip the marker;
		// all terms here are written against the parent's alias.
		if (queryTable.isTempTable) {
			if (queryTable.queryRelations != null) {
				// 临时表关系的处理，此时非临时表启用临时表时，临时表的field替换为非临时表fieldName
				Map map = new HashMap();
				for (QueryRelationItem item : queryTable.queryRelations) {
					if (item.fieldName == null || item.fieldName.equals("")) {
						if (item.relatedFieldName == null
								|| item.relatedFieldName.equals("")) {
							continue;
						} else if (item.relatedFieldValue == null
								|| item.relatedFieldValue.equals("")) {
							continue;
						}
						if (flag == false) {
							flag = true;
							buffer = new StringBuffer(40);
							buffer.append("#(");
						} else {
							buffer.append(" AND ");
						}
						buffer.append(queryTable.parentProperty.getDBAliasName());
						buffer.append(".");
						buffer.append(item.getRelatedDBFieldName());
						buffer.append("=");
						buffer.append(toParamPlaceholder(item.relatedFieldValue, item));
						continue;
					}

					if (item.relatedFieldName == null || item.relatedFieldName.equals("")) {
						if (item.fieldValue == null || item.fieldValue.equals("")) {
							continue;
						}
						// The mapping fills as linked items are read, so a constant item finds its
						// parent field name only when the linked item for the same field comes
						// earlier in the list; otherwise it adds nothing.
						String name = (String) map.get(item.getFieldName());
						if (name != null) {
							if (flag == false) {
								flag = true;
								buffer = new StringBuffer(40);
								buffer.append("#(");
							} else {
								buffer.append(" AND ");
							}
							buffer.append(queryTable.parentProperty.getDBAliasName());
							buffer.append(".");
							buffer.append(name);
							buffer.append("=");
							buffer.append(toParamPlaceholder(item.fieldValue, item));
						}
						continue;
					}

					// In temp tables a linked item writes no term, only the mapping used by later
					// constant items.
					map.put(item.fieldName, item.relatedFieldName);
				}
			}
		} else {
			if (queryTable.queryRelations != null) {
				for (QueryRelationItem item : queryTable.queryRelations) {
					if (item.fieldName == null || item.fieldName.equals("")) {
						if (item.relatedFieldName == null
								|| item.relatedFieldName.equals("")) {
							continue;
						} else if (item.relatedFieldValue == null
								|| item.relatedFieldValue.equals("")) {
							continue;
						}
						if (flag == false) {
							flag = true;
							buffer = new StringBuffer(40);
							buffer.append("(");
						} else {
							buffer.append(" AND ");
						}
						buffer.append(queryTable.parentProperty.getDBAliasName());
						buffer.append(".");
						buffer.append(item.getRelatedDBFieldName());
						buffer.append("=");
						buffer.append(toParamPlaceholder(item.relatedFieldValue, item));
						continue;
					}
					if (item.relatedFieldName == null
							|| item.relatedFieldName.equals("")) {
						if (item.fieldValue == null || item.fieldValue.equals("")) {
							continue;
						}
						if (flag == false) {
							flag = true;
							buffer = new StringBuffer(40);
							buffer.append("(");
						} else {
							buffer.append(" AND ");
						}
						// Constant term on this table's own field, e.g. fieldName status with
						// fieldValue 1 gives "b.status=:autoFlag0".
						buffer.append(DatabaseHelper.getTableName(queryTable.aliasName));
						buffer.append(".");
						buffer.append(item.getFieldName());
						buffer.append("=");
						buffer.append(toParamPlaceholder(item.fieldValue, item));
						continue;
					}

					if (flag == false) {
						flag = true;
						buffer = new StringBuffer(40);
						buffer.append("(");
					} else {
						buffer.append(" AND ");
					}
					// Linked term with the parent side first, e.g. "p.empId=b.empId", where p is
					// the parent's DB alias and b this table's alias.
					buffer.append(queryTable.parentProperty.getDBAliasName());
					buffer.append(".");
					buffer.append(item.getRelatedMappingFieldName());
					buffer.append("=");
					buffer.append(DatabaseHelper.getTableName(queryTable.aliasName));
					buffer.append(".");
					buffer.append(item.getFieldName());
				}

			}
		}

		// Closes the group opened by the first term; null is returned when every item was skipped
		// or queryRelations is null.
		if (buffer != null) {
			buffer.append(")");
		}
		return buffer;
	}

	/**
	 * Both wildcard characters are read from FrameworkEnvironment when the builder is created; the
	 * single wildcard is escaped with a backslash before being used as a regex.
	 */
	private String wildcardChar = FrameworkEnvironment.getQueryWildcardCharacter();
	private String singleWildcardChar = FrameworkEnvironment.getQuerySingleWildcardCharacter();
	// 去除头尾多余的通配符，并合并连续的通配符
	private String trimWildcards(String _value) {
		// Taking * as wildcardChar: "**abc" becomes "*abc*" because one of the doubled leading
		// wildcards is moved to the end, "abc**" becomes "*abc*", and "a**b" becomes "a*b" in the
		// final replace.
		if (_value.startsWith(wildcardChar + wildcardChar))
			_value = _value.substring(1) + wildcardChar;
		if (_value.endsWith(wildcardChar + wildcardChar))
			_value = wildcardChar + _value.substring(0, _value.length() - 1);
		_value = _value.replace(wildcardChar + wildcardChar, wildcardChar);
		return _value;
	}

	/**
	 * 加载Where中值的处理:5,=3,>4,<6
	 *
	 * @param queryTable
	 * @param whereValue
	 * @param buffer
	 */
	private void appendWhereValue(QueryTable rootQueryTable, QueryTable queryTable, QueryWhereItem item,
								  String whereValue,
								  StringBuffer buffer) {
		// The value is split on top-level commas; each piece is matched against a fixed order of
		// forms and falls back to equality, and several pieces are joined with OR inside one pair
		// of parentheses, e.g. ">5,#null" gives "(alias.qty>:autoFlag0 OR alias.qty IS NULL)".
		whereValue = whereValue.trim();
		List values = split(whereValue);

		boolean isFirst = true;
		String strFieldName = DatabaseHelper.getTableName(queryTable.aliasName)
				+ "." + item.getMappingFieldName();

		// 依次对每个值进行处理，多个值之间以OR连接，并以括号括起
		if (values.size() > 1) {
			buffer.append("(");
		}
		for (String value : (List<String>) values) {
			if (isFirst) {
				isFirst = false;
			} else {
				buffer.append(" OR ");
			}
			value = value.trim();
			// 如果以#not(开始的字符串将被转换成not()
			boolean startsWithNot = value.startsWith("#not(");
			// A "#not(...)" piece loses its five-character prefix and its last character, and the
			// inner value is rendered inside "not(" and ")".
			if (startsWithNot) {
				value = value.substring(5, value.length() - 1);
				buffer.append("not(");
			}

			// 符号评测
			if (value.startsWith("<>") || value.startsWith("!=")
					|| value.startsWith(">=") || value.startsWith("<=")) {
				// Two-character operators are tested first so ">=3" is not read as ">" with the
				// value "=3".
				buffer.append(strFieldName);
				buffer.append(value.substring(0, 2));
				buffer.append(toParamPlaceholder(value.substring(2), item));
			} else if (value.startsWith(">") || value.startsWith("<")
					|| value.startsWith("=")) {
				buffer.append(strFieldName);
				buffer.append(value.substring(0, 1));
				buffer.append(toParamPlaceholder(value.substring(1), item));
			} else if (value.equals("#null")) {
				buffer.append(strFieldName);
				buffer.append(" IS NULL");
			} else if (value.equals("#notNull")) {
				buffer.append(strFieldName);
				buffer.append(" IS NOT NULL");
			} else if (value.startsWith("#in(") && value.endsWith(")")) {
				// IN关键字的处理
				String inField = value.substring(4, value.length() - 1);
				// The list is split with a plain String.split, so commas inside quotes are not
				// protected here; empty entries, as in "#in(1,,2)", are skipped.
				if (!"".equals(inField.trim())) {
					buffer.append(strFieldName);
					buffer.append(" IN(");
					String[] tmps = inField.split(",");
					boolean isFirstTmp = true;
					for (String tmp : tmps) {
						if (!"".equals(tmp)) {
							if (!isFirstTmp) {
								buffer.append(",");
							}
							buffer.append(toParamPlaceholder(tmp, item));
							isFirstTmp = false;
						}
					}
					buffer.append(")");
				} else {
					// 空的IN列表不作为条件：多个值之间以OR连接时为恒假，单独一个值时为恒真
					buffer.append(values.size() > 1 ? "1=0" : "1=1");
				}
			} else if (value.startsWith("#notIn(") && value.endsWith(")")) {
				// NOTIN
				String notInField = value
						.substring(7, value.length() - 1);
				if (!"".equals(notInField.trim())) {
					buffer.append(strFieldName);
					buffer.append(" NOT IN(");
					String[] tmps = notInField.split(",");
					boolean isFirstTmp = true;
					for (String tmp : tmps) {
						if (!"".equals(tmp)) {
							if (!isFirstTmp) {
								buffer.append(",");
							}
							buffer.append(toParamPlaceholder(tmp, item));
							isFirstTmp = false;
						}
					}
					buffer.append(")");
				} else {
					// 空的NOT IN列表不作为条件：多个值之间以OR连接时为恒假，单独一个值时为恒真
					buffer.append(values.size() > 1 ? "1=0" : "1=1");
				}
			} else if (value.matches("^[\\w-][\\w-]*\\.?[\\u4e00-\\u9fa5]*[\\w-]*\\.\\.[\\w-]*\\.?[\\u4e00-\\u9fa5]*[\\w-]*[\\w-]$")
					&& (item.fieldType == DravedorDataType.TypeDate
					|| item.fieldType == DravedorDataType.TypeDateTime || item.fieldType == DravedorDataType.TypeTime
					|| item.fieldType == DravedorDataType.TypeLong
					|| item.fieldType == DravedorDataType.TypeDecimal)) {
				// BETWEEN AND的处理
				buffer.append("(").append(strFieldName + " BETWEEN ");
				// Range form accepted only for date, time, long and decimal fields, and only when
				// both ends consist of word characters, hyphens, an optional dot and CJK
				// ideographs: "1..10" gives "(alias.qty BETWEEN :autoFlag0 AND :autoFlag1)". For
				// other types such a piece falls through to later branches.
				buffer.append(toParamPlaceholder(value
						.substring(0, value.indexOf("..")), item)).append(" AND ");
				buffer.append(toParamPlaceholder(
								value.substring(value.indexOf("..") + 2), item))
						.append(")");
			} else if (value.matches("^!\\([\\w-]*\\.?[\\u4e00-\\u9fa5]*[\\w-]*\\.\\.[\\w-]*\\.?[\\u4e00-\\u9fa5]*[\\w-]*\\)$")
					&& (item.fieldType == DravedorDataType.TypeDate
					|| item.fieldType == DravedorDataType.TypeDateTime
					|| item.fieldType == DravedorDataType.TypeTime
					|| item.fieldType == DravedorDataType.TypeLong || item.fieldType == DravedorDataType.TypeDecimal)) {
				// NOT BETWEEN AND的处理
				buffer.append("(").append(strFieldName).append(" NOT BETWEEN ");
				// Negated range written as "!(1..10)"; substring(2) skips "!(" and the closing
				// parenthesis is cut from the upper bound.
				buffer.append(toParamPlaceholder(
						value.substring(2, value.indexOf("..")), item))
						.append(" AND ");
				buffer.append(
								toParamPlaceholder(
										value.substring(value.indexOf("..") + 2,
												value.length() - 1), item))
						.append(")");
			} else if (value.startsWith("!(") && value.endsWith(")")) {
				// NOT LIKE的处理
				if (item.fieldType == DravedorDataType.TypeString) {
					// For string fields "!(ab*)" becomes NOT LIKE after the same wildcard
					// rewriting as the plain LIKE branch; other types get an equality with an
					// empty literal, which formatValue turns into 0 for long and decimal fields.
					String valueItem = value.substring(2, value.length() - 1);
					// 去除头尾多余的通配符
					valueItem = trimWildcards(valueItem);
					// 替换通配符为%%
					valueItem = valueItem.replace(wildcardChar, "%%");
					// 替换单字符通配符为_
					valueItem = valueItem.replaceAll("\\" + singleWildcardChar, "_");
					buffer.append(strFieldName);
					buffer.append(" NOT LIKE ");
					buffer.append(toParamPlaceholder(valueItem, item));
				} else {
					// 非字符串类型条件与字符串不相同，按照等于条件处理
					buffer.append(strFieldName);
					buffer.append("=");
					buffer.append(toParamPlaceholder("''", item));
				}
			} else if(value.matches("#\\.+\\(\\w+\\)")) {
				// 点的个数表示向上引用的父表层数
				int count = value.substring(1,value.indexOf("(")).length();
				// The dot count sets the level: one dot is the current table and each extra dot
				// one step up through findRelationParent. "#..(empId)" has count 2, climbs once
				// and, via substring(count+2), compares the field with "p.empId"; no parameter is
				// created.
				QueryTable qt = queryTable;
				for(int i=1;i<count;i++) {
					qt = qt.findRelationParent(rootQueryTable);
				}
				buffer.append(strFieldName).append("=")
				.append(DatabaseHelper.getTableName(qt.aliasName))
				.append(".")
				.append(value.substring(count+2, value.length() - 1));
			} else if (value.startsWith("#like(") && value.endsWith(")")) {
				// LIKE的处理
				buffer.append(strFieldName);
				// Unlike the wildcard branch, #like hands its inner text to the parameter without
				// rewriting wildcards, so an HQL pattern such as % is used as given.
				buffer.append(" LIKE ");
				buffer.append(toParamPlaceholder(
						value.substring(6, value.length() - 1), item));
			} else if (value.contains(wildcardChar) || value.contains(singleWildcardChar)) {
				// 类似于*J*
				// 判断是否为字符串类型，数值类型使用星号将无法查询，直接等于条件处理
				if (item.fieldType == DravedorDataType.TypeString) {
					// 去除头尾多余的通配符
					value = trimWildcards(value);
					// 替换通配符为%%
					value = value.replace(wildcardChar, "%%");
					// 替换单字符通配符为_
					value = value.replaceAll("\\" + singleWildcardChar, "_");
					// Taking * as wildcardChar, "*J*" on a string field becomes the parameter
					// "%%J%%" after trimWildcards and replacement; the single wildcard becomes
					// "_".
					buffer.append(strFieldName);
					buffer.append(" LIKE ");
					buffer.append(toParamPlaceholder(value, item));
				} else {
					// 非字符串类型条件与字符串不相同，按照等于条件处理
					buffer.append(strFieldName);
					buffer.append("=");
					buffer.append(toParamPlaceholder("''", item));
				}
			} else {
				// 默认按等于条件处理
				buffer.append(strFieldName);
				buffer.append("=");
				buffer.append(toParamPlaceholder(value, item));
			}
			// Closes the not( opened for a #not(...) piece, whichever form was rendered inside it.
			if (startsWithNot) {
				buffer.append(")");
			}
		}
		if (values.size() > 1) {
			buffer.append(")");
		}
	}

	/**
	 * QueryWhere已经合并了Query，Link， Expression三种写法的Where语句。
	 * <p>因为这三种无非就是分成：， QueryJoin,QueryBy,Expression三部分
	 *
	 * @param queryTable
	 */

	private void buildWhereClause(QueryTable rootQueryTable,QueryTable queryTable) {
		// 序列化当前QueryTable的查询条件
		StringBuffer relationBuffer = null;
		// 左连接和内连接的关联条件写在FROM子句的with中
		if (queryTable.relationJoinMode == QueryRelationJoinMode.LeftJoin
				|| queryTable.relationJoinMode == QueryRelationJoinMode.InnerJoin) {
		} else {
			// 表间的关联条件 t1.empId=t.empId
			relationBuffer = buildRelationCondition(queryTable);
		}

		// 生成WHERE部分语句
		StringBuffer whereItemsBuffer = null;
		// 循环追加自身的WhereItem
		if (queryTable.queryWhere != null) {
			// All where terms go into one parenthesised group; the first opens it and each later
			// term is preceded by its own andOr, so the first item's andOr is never written.
			for (QueryWhereItem item : queryTable.queryWhere) {
				// A non-blank expression takes precedence over fieldValue and is inserted as raw
				// HQL without parameters.
				if (StringUtils.isNotBlank(item.expression)) {
					if (whereItemsBuffer == null) {
						whereItemsBuffer = new StringBuffer(40);
						whereItemsBuffer.append("(");
					} else {
						whereItemsBuffer.append(" ")
								.append(item.andOr.toString()).append(" ");
					}
					// 取得左右括号
					QueryWhereLeftBracket left = item.leftBracket.toLeftBracket();
					QueryWhereRightBracket right = item.rightBracket.toRightBracket();
					whereItemsBuffer.append(left.toHql());
					whereItemsBuffer.append(item.expression);
					whereItemsBuffer.append(right.toHql());
				} else {
					// 取到字段值
					item.fieldValue = item.fieldValue.trim();
					if ("".equals(item.fieldValue)) {
						continue;
					}
					if (whereItemsBuffer == null) {
						whereItemsBuffer = new StringBuffer(40);
						whereItemsBuffer.append("(");
					} else {
						whereItemsBuffer.append(" ")
										.append(item.andOr.toString()).append(" ");
					}
					// 取得左右括号
					QueryWhereLeftBracket left = item.leftBracket.toLeftBracket();
					QueryWhereRightBracket right = item.rightBracket.toRightBracket();
					// The item's left and right bracket values are rendered through toHql around
					// the term, so consecutive items can group conditions together.
					whereItemsBuffer.append(left.toHql());
					appendWhereValue(rootQueryTable, queryTable, item, item.fieldValue, whereItemsBuffer);
					whereItemsBuffer.append(right.toHql());
				}
			}
		}
		// 以上whereItem生成结束
		if (whereItemsBuffer != null) {
			whereItemsBuffer.append(")");
		}

		// relationBuffer was computed above only for modes other than left and inner join, whose
		// relations already sit in FROM's with clause. The WHERE keyword is written by the first
		// table having a where term or a relation term; the two relationBuffer tests together
		// amount to relationBuffer being non-null.
		if (whereBuffer == null) {
			if(whereItemsBuffer!=null
					|| (relationBuffer!=null && queryTable.relationJoinMode!=QueryRelationJoinMode.LeftJoin)
					|| (relationBuffer!=null && queryTable.relationJoinMode!=QueryRelationJoinMode.InnerJoin)){
				whereBuffer = new StringBuffer(40);
				whereBuffer.append(" WHERE ");
			}
		} else {
			// 关联条件在from中且没有where条件时，不追加AND
			if((queryTable.relationJoinMode == QueryRelationJoinMode.LeftJoin
					|| queryTable.relationJoinMode == QueryRelationJoinMode.InnerJoin)
				&&(whereItemsBuffer==null || whereItemsBuffer.length()==0)){
			}else{
				// Later tables join the existing WHERE with AND, except left or inner joins
				// without where terms, which would otherwise leave a dangling AND.
				whereBuffer.append(" AND ");
			}
		}

		// 关联信息特殊处理
		if (relationBuffer != null && relationBuffer.length() > 0 && relationBuffer.charAt(0) != '#') {

			// 处理exist 块
			if (queryTable.relationJoinMode == QueryRelationJoinMode.ExistJoin
					|| queryTable.relationJoinMode == QueryRelationJoinMode.NotExistJoin) {
				// Exists and not-exists joins become a correlated subquery: the mode's toHql text,
				// then "(from Entity AS b WHERE relation AND terms", with the parenthesis left
				// open while this table's joins are built.
				StringBuffer tempBuffer = new StringBuffer();
				tempBuffer.append(" ");
				tempBuffer.append(queryTable.relationJoinMode.toHql());
				tempBuffer.append("(");
				tempBuffer.append("from ");
				tempBuffer.append(MappingUtils.getMappingEntityName(queryTable.tableName));
				tempBuffer.append(" AS ");
				tempBuffer.append(DatabaseHelper.getTableName(queryTable.aliasName));
				tempBuffer.append(" WHERE ");

				if (whereItemsBuffer != null) {
					tempBuffer.append(relationBuffer).append(" AND ")
							.append(whereItemsBuffer);
				} else {
					tempBuffer.append(relationBuffer);
				}

				// 拼接EXIST连接
				whereBuffer.append(tempBuffer);

				// 递归拼接 EXIST 连接对象的内层
				if (queryTable.queryJoins != null && !queryTable.queryJoins.isEmpty()) {
					// Joins of the subquery table are built before the closing parenthesis, so
					// their conditions land inside the subquery; joins aliased Auto_JoinParent are
					// not built.
					for (QueryTable joinQueryTable : queryTable.queryJoins) {
						if (queryTable == null) {
							joinQueryTable.parentProperty = null;
						} else {
							joinQueryTable.parentProperty = new QueryParentProperty(queryTable);
						}
						// Auto_JoinParent的连接直接忽略
						if(!"Auto_JoinParent".equals(joinQueryTable.aliasName)) {
							buildQuery(rootQueryTable,joinQueryTable);
						}
					}
				}
				whereBuffer.append(")");
			} else {
				if (queryTable.relationJoinMode == QueryRelationJoinMode.LeftJoin
						|| queryTable.relationJoinMode == QueryRelationJoinMode.InnerJoin) {
					// 处理左连接或者内连接
					if (whereItemsBuffer != null) {
						whereBuffer.append( whereItemsBuffer );
					}
				} else {
					if (whereItemsBuffer != null) {
						whereBuffer.append( "").append(relationBuffer)
								.append( "").append(" AND ")
								.append( "").append(whereItemsBuffer)
								.append( "");
					} else {
						whereBuffer.append( "").append(relationBuffer)
								.append( "");
					}
				}

				// 设置子表的父表并递归处理
				if (queryTable.queryJoins != null && !queryTable.queryJoins.isEmpty()) {
					for (QueryTable joinQueryTable : queryTable.queryJoins) {
						// parentProperty must be set before the recursive buildQuery, because
						// buildRelationCondition, reached from both buildFromClause and
						// buildWhereClause, reads the parent's DB alias from it.
						joinQueryTable.parentProperty = new QueryParentProperty(queryTable);
						buildQuery(rootQueryTable,joinQueryTable);
					}
				}
			}
		} else if (relationBuffer != null && relationBuffer.length() > 0 && relationBuffer.charAt(0) == '#') {

			// 临时表的关联条件，去掉开头的#
			String tmp = relationBuffer.toString().substring(1);
			// Temp-table relation text has its leading # removed and is then used like a plain
			// relation, followed by AND and the where terms.
			if (whereItemsBuffer != null) {
				whereBuffer.append("").append(tmp).append( "").append(" AND ")
						.append( "").append(whereItemsBuffer).append( "");
			} else {
				whereBuffer.append( "").append(tmp).append( "");
			}

			// 设置子表的父表
			if (queryTable.queryJoins != null && !queryTable.queryJoins.isEmpty()) {
				for (QueryTable joinQueryTable : queryTable.queryJoins) {
					joinQueryTable.parentProperty = new QueryParentProperty(queryTable);
					buildQuery(rootQueryTable,joinQueryTable);
				}
			}
		} else {
			// No relation text, so the table adds only its where terms; left and inner joins
			// always land here since their relations went into FROM.
			if (whereItemsBuffer != null) {
				whereBuffer.append("").append(whereItemsBuffer).append( "");
			}

			// 处理子表的连接
			if (queryTable.queryJoins != null && !queryTable.queryJoins.isEmpty()) {
				for (QueryTable joinQueryTable : queryTable.queryJoins) {
					joinQueryTable.parentProperty = new QueryParentProperty(queryTable);
					// Joins with an empty relation list are not built at all, so they add no FROM
					// entry, select item or condition.
					if (!joinQueryTable.queryRelations.isEmpty()) {
						buildQuery(rootQueryTable,joinQueryTable);
					}
				}
			}
		}
	}

	/**
	 * 处理排序
	 *
	 * @param queryTable
	 */
	private void buildOrderBy(QueryTable queryTable) {
		// Sort keys from every visited table go into one " ORDER BY " clause in visit order, root
		// first; an item with a non-blank expression uses it verbatim instead of alias.field,
		// followed by its orderBy value's text.
		if (queryTable.queryOrderBy == null) {
			return;
		}
		StringBuffer buffer = null;
		boolean flag = false;

		for (QueryOrderByItem item : queryTable.queryOrderBy) {
			if (flag == false) {
				flag = true;
				buffer = new StringBuffer(40);
			} else {
				buffer.append(",");
			}
			if (StringUtils.isBlank(item.expression)) {
				buffer.append(DatabaseHelper.getTableName(queryTable.aliasName));
				buffer.append(".");
				buffer.append(item.getMappingFieldName());
			} else {
				buffer.append(item.expression);
			}
			buffer.append(" ");
			buffer.append(item.orderBy.toString());
		}

		if (flag == false) {
			return;
		}
		if (orderByBuffer == null) {
			orderByBuffer = new StringBuffer(40);
			orderByBuffer.append(" ORDER BY ");
		} else {
			orderByBuffer.append(", ");
		}
		orderByBuffer.append(buffer);
	}

	/**
	 * 生成参数占位符，并保存参数值与类型
	 *
	 * @param value
	 * @param item
	 * @return
	 */
	private StringBuffer toParamPlaceholder(String value,
											QueryAbstractItem item) {
		// 如果为第一次无参数调用，进行map的初始化
		if (paramIndex == 0) {
			// Maps are created on the first call; once paramIndex has grown they are kept for the
			// rest of the walk.
			paramTypes = new HashMap<String, DravedorDataType>();
			paramValues = new HashMap<String, String>();
		}

		// "#{...}"形式的值直接作为表达式返回，不生成参数
		if (value != null && value.startsWith("#{") && value.endsWith("}")) {
			// A "#{expr}" value is pasted into the HQL as expr, e.g. "#{alias.code}" yields
			// alias.code, and uses no placeholder number.
			return new StringBuffer(value.substring(2, value.length() - 1));
		}

		// 构建唯一标识
		String key = ":autoFlag" + paramIndex++;
		// Keys run :autoFlag0, :autoFlag1 and so on in call order; the stored string is the
		// formatted literal, e.g. "'abc'" for a string field.
		String valueString = toSqlLiteral(value, item).toString();
		// 保存参数与类型之间的关系
		paramTypes.put(key, item.fieldType);
		paramValues.put(key, valueString);
		return new StringBuffer(key);
	}

	/**
	 * 去除值两端的引号后按字段类型格式化
	 *
	 * @param value
	 * @param item
	 * @return
	 */
	private StringBuffer toSqlLiteral(String value, QueryAbstractItem item) {
		// Trims, then formats for the field type. A lone quote character is returned unchanged.
		// Values in matching single or double quotes are unwrapped before formatting, except empty
		// pairs and enum values, which reach formatValue with their quotes.
		value = value.trim();
		StringBuffer buffer = new StringBuffer(15);
		if (!"'".equals(value) && !"\"".equals(value)) {
			if ("''".equals(value) || "\"\"".equals(value)
					|| (!(value.startsWith("'") && value.endsWith("'"))
					&& !(value.startsWith("\"") && value.endsWith("\"")))
					|| item.fieldType == DravedorDataType.TypeEnum) {
				buffer.append(formatValue(value, item));
			} else {
				buffer.append(formatValue(value.substring(1, value.length() - 1), item));
			}
		} else {
			buffer.append(value);
		}
		return buffer;
	}

	/**
	 * 按字段类型格式化条件值，"#(方法名,参数...)"形式的值先调用查询方法求值
	 *
	 * @param value
	 * @param item
	 * @return 格式化后的值
	 */
	private String formatValue(String value, QueryAbstractItem item) {
		// "#(name,arg1,arg2)" invokes method name on QueryWhereMethodManager with the quote-aware
		// split of the rest, so "#(today)" calls today with no arguments. The result is formatted
		// again through toSqlLiteral and loses one pair of single quotes, so the type handling
		// below quotes it only once.
		if (value.startsWith("#(") && value.endsWith(")")) {
			String _value = value.substring(2, value.length() - 1);
			String methodName;
			if (_value.indexOf(",") != -1) {
				methodName = _value.substring(0, _value.indexOf(",")).trim();
				_value = _value.substring(_value.indexOf(",") + 1);
			} else {
				methodName = _value.trim();
				_value = "";
			}
			List args = QueryBuilder.split(_value);

			String result = QueryWhereMethodManager.getInstance().invoke(
					methodName,
					(String[]) args.toArray(new String[args.size()]));
			value = toSqlLiteral(result, item).toString();
			if (value.startsWith("'") && value.endsWith("'"))
				value = value.substring(1, value.length() - 1);
		}
		// Booleans are returned unquoted: "1" or "true" give true, any other value false.
		if (item.fieldType == DravedorDataType.TypeBoolean) {
			if (value.equals("1") || value.equals("true")) {
				return "true";
			} else {
				return "false";
			}
		} else if (item.fieldType == DravedorDataType.TypeEnum) {
			// value 可能是 label
			GOT_Table table = ObjectContainer.getInstance(GOTManager.class)
					.getEntity(GOT_Table.class,
							item.tableId);
			GOT_Table.TableFieldEnum tableField = (GOT_Table.TableFieldEnum) table.getTableFieldByName(item.fieldName);
			// A digits-only value is kept as the enum's numeric value; otherwise it is looked up
			// as a label of the field's enum and replaced by that item's value, e.g. a label whose
			// item value is 2 becomes "2". Any error in that lookup becomes an ERPException naming
			// the value.
			if (value.matches("^\\d\\d*")) { // 通过正则检测是数值
			} else {
				try {
					GOT_Enum enumEntity = (GOT_Enum) tableField.getExtendsEntity();
					GOT_Enum.GOT_EnumItem enumItem = enumEntity
							.getEnumItemByLabel(value);
					value = Integer.toString(enumItem.getValue());
				} catch (Throwable e) {
					throw new ERPException("查找枚举值出错:" + value, e);
				}
			}
		} else if (item.fieldType == DravedorDataType.TypeLong
				|| item.fieldType == DravedorDataType.TypeDecimal) {
			// 数值不能加单引号
			if ("''".equals(value)) {
				// Numbers stay unquoted; an empty pair becomes 0, other values fall through to the
				// final return.
				value = "0";
			}
		} else if (item.fieldType == DravedorDataType.TypeDate) {
			// Dates and times are normalised by their parsers and quoted; a null or empty parse
			// result is replaced by a fixed default literal.
			String tmp = QueryDateParser.getDateParser().parser(value);
			if (tmp == null || "".equals(tmp) || "''".equals(tmp)) {
				return "'1970-01-01'";
			} else {
				return "'" + tmp + "'";
			}
		} else if (item.fieldType == DravedorDataType.TypeTime) {
			String tmp = QueryTimeParser.getTimeParser().parser(value);
			if (tmp == null || "".equals(tmp) || "''".equals(tmp)) {
				return "'00:00:00'";
			} else {
				return "'" + tmp + "'";
			}
		} else if ("''".equals(value) || "\"\"".equals(value)) {
			return "''";
		} else {
			// Strings and all remaining types are wrapped in single quotes; an empty pair stays a
			// single empty pair.
			return "'" + value + "'";
		}
		// Reached only from the enum, long and decimal branches, which return the value without
		// quotes.
		return value;
	}


	/**
	 * 智能格式的分隔处理
	 * <p>
	 * <p>
	 * origin:'false,5',5,6"
	 * <p>
	 * <p>
	 * ret:'false,5', 5, 6
	 *
	 * @param whereValue
	 */
	protected static List<String> split(String whereValue) {
		// Splits on commas outside quotes and parentheses, trimming each piece and dropping empty
		// ones: "#in(1,2),3" gives ["#in(1,2)", "3"] and "a,,b" gives ["a", "b"]. A lone quote
		// character comes back as a one-element list.
		List list = new ArrayList();
		if ("'".equals(whereValue) || "\"".equals(whereValue)) {
			list.add(whereValue);
			return list;
		}
		int index = 0;
		for (int i = 0; i < whereValue.length(); ) {
			char ch = whereValue.charAt(i);
			// A comma ends the current piece, and index moves just past it.
			if (',' == ch) {
				// 当字符为逗号时,将从index到i生成一个分隔符字符串
				String tmp = whereValue.substring(index, i++);
				tmp = StringHelper.trimLeft(tmp);
				tmp = StringHelper.trimRight(tmp);
				if (!"".equals(tmp)) {
					list.add(tmp);
				}
				index = i;

			} else if (i == (whereValue.length() - 1)) {
				// 当到达最后一个字符时，直接跳出
				break;
			} else if (ch == '\'') {
				// 当为单引号时，循环直到找到下一个引号或找到最后一个字符,这部分单引号中包含的逗号将全部跳过
				do {
					// Inside quotes the scan runs to the matching quote, or stops at the last
					// character if there is none, then steps past it, so the comma in "'a,b'"
					// stays in the piece.
					i++;
					ch = whereValue.charAt(i);
				} while (ch != '\'' && i < (whereValue.length() - 1));
				i++;
			} else if (ch == '"') {
				// 当为双引号时，循环直到找到下一个双引号或找到最后一个字符,这部分双引号中包含的逗号将全部跳过
				do {
					i++;
					ch = whereValue.charAt(i);
				} while (ch != '"' && i < (whereValue.length() - 1));
				i++;
			} else if (ch == '(') {
				// 当为左括号时，循环直到找到右括号或找到最后一个字符,这部分括号中包含的逗号将全部跳过
				do {
					// Parenthesis skipping stops at the first ')' without counting nesting and
					// does not step past it; the next iteration reads that ')' as an ordinary
					// character.
					i++;
					ch = whereValue.charAt(i);
				} while (ch != ')' && i < (whereValue.length() - 1));
			} else {
				i++;
			}
		}
		// The last piece runs from index to the end unless the text ends with a comma; this tail
		// step also covers the final character, which the loop never examines.
		if (!"".equals(whereValue)) {
			if (whereValue.charAt(whereValue.length() - 1) != ',') {
				String tmp = whereValue.substring(index, whereValue.length());
				tmp = StringHelper.trimLeft(tmp);
				tmp = StringHelper.trimRight(tmp);
				if (!"".equals(tmp)) {
					list.add(tmp);
				}
			}
		}
		return list;
	}

	/**
	 * Finds the Property under the element's Properties whose Name equals propertyName using a
	 * dom4j XPath; returns null when an argument is null or nothing matches.
	 */
	private static Element getProperty(Element element, String propertyName) {
		if (element == null || propertyName == null) {
			return null;
		}
		String xpath = String.format("Properties/Property[Name='%s']",
				propertyName);
		return (Element) element.selectSingleNode(xpath);
	}

	private static String getPropertyValue(Element element, String propertyName) {
		// Returns the text of that Property's Value child, or null when no such property exists.
		Element property = getProperty(element, propertyName);
		if (property == null) {
			return null;
		}
		return property.elementText("Value");
	}
}
