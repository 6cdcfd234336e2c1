/*
 * Turns a QueryTable tree into one SQL text with named parameter markers, plus a map of typed
 * parameter values, and wraps both in an SQLQueryObject. createSQLQueryObject makes a fresh
 * builder and calls buildQuery. buildQuery walks the root table and, through buildWhereClause,
 * every joined table recursively; each pass appends to clause buffers the builder shares across
 * the whole tree. Condition values are written in a small text syntax: operators, #in, ranges,
 * wildcards, #not and parent references. buildConditionFragment parses that syntax, and each
 * literal goes through bindParameter, which records its type and literal text under a numbered
 * key. At the end the buffers are joined in SQL clause order, and getQueryParams casts the
 * recorded texts into Java values.
 */
package dravedor.erp.gotmodel.sqlquery;

import dravedor.erp.gotmodel.query.QueryDateParser;
import dravedor.erp.gotmodel.query.QueryTimeParser;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Enum;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 根据<code>QueryTable</code>构造<code>SQLQueryObject</code>对象
 */
public class SQLQueryBuilder {
  /**
   * Used to warn about condition values that do not fit the syntax and are therefore dropped from
   * the query.
   */
  private static Logger log = Logger.getLogger(SQLQueryBuilder.class);
  
  /**
   * Literal text of each bound parameter, keyed by its marker such as :autoFlag1. bindParameter
   * fills it, and getQueryParams reads it and strips the leading colon from each key.
   */
  private Map<String, String> queryParamValues;
  /**
   * Field type of each bound parameter, under the same marker keys; it decides which cast
   * getQueryParams applies.
   */
  private Map<String, DravedorDataType> queryParamTypes;
  /**
   * Number of parameters bound so far. It numbers the markers, and while it is zero the two maps
   * above have not been created yet.
   */
  private int paramCount;
  /**
   * The final SQL text, assembled only at the end of createSQLQueryObject.
   */
  private StringBuffer sqlText;
  /**
   * Each clause buffer stays null until some table contributes to it. The first contribution
   * writes the keyword and later ones add a separator. Every clause after SELECT begins with a
   * space, so the buffers can be concatenated directly.
   */
  private StringBuffer selectClause;
  private StringBuffer fromClause;
  private StringBuffer whereClause;
  private StringBuffer orderByClause;
  private StringBuffer groupByClause;
  private StringBuffer havingClause;
  
  /**
   * 根据<code>QueryTable</code>构造<code>SQLQueryObject</code>对象
   * @param queryTable
   * @return
   */
  public static SQLQueryObject createSQLQueryObject(QueryTable queryTable) {
    // A null table yields null rather than an exception. A tree in which no table lists a select
    // field fails further down instead.
    if (queryTable == null) return null;
    SQLQueryBuilder queryBuilder = new SQLQueryBuilder();
    // The root is passed both as the root and as the current table; it is kept so that parent
    // references in nested conditions can be resolved.
    queryBuilder.buildQuery(queryTable, queryTable);
    //将构建好的各个子句加入到SQL字符串中
    queryBuilder.sqlText = new StringBuffer(100);
    if (queryBuilder.selectClause != null) {
      queryBuilder.sqlText.append(queryBuilder.selectClause);
    } else {
      // SELECT is the only mandatory clause: selectClause is still null when no table in the tree
      // contributed a field.
      throw new ERPException(ERPExceptionType.WARN, "no select");
    }
    if (queryBuilder.fromClause != null) {
      queryBuilder.sqlText.append(queryBuilder.fromClause);
    }
    
    //构建where子句
    if (queryBuilder.whereClause != null) {
      queryBuilder.sqlText.append(queryBuilder.whereClause);
    }
    
    //构建group by子句
    if (queryBuilder.groupByClause != null) {
      queryBuilder.sqlText.append(queryBuilder.groupByClause);
    }
    
    //构建group by having子句
    if (queryBuilder.havingClause != null) {
      queryBuilder.sqlText.append(queryBuilder.havingClause);
    }
    
    //构建order by子句
    if (queryBuilder.orderByClause != null) {
      queryBuilder.sqlText.append(queryBuilder.orderByClause);
    }
    // Parameters are gathered after the text is complete; getQueryParams returns null when no
    // value was bound.
    SQLQueryObject queryObject = new SQLQueryObject(
        queryBuilder.sqlText.toString(),
        queryBuilder.getQueryParams()
        );
    return queryObject;
  }

  /**
   * Converts the recorded parameter strings into typed values, keyed by marker name without the
   * colon. It returns null, not an empty map, when nothing was bound.
   */
  private Map<String, Object> getQueryParams() {
    if (paramCount == 0) {
      return null;
    }
    Map map = new HashMap();
    for (String key : queryParamTypes.keySet()) {
      String value = queryParamValues.get(key);
      
      // 若值既不是引号 ' 也不是引号 "，同时值被单引号或双引号括着，则去除两端的引号
      if ((!"'".equals(value)) && (!"\"".equals(value)) && (
          (value.startsWith("'") && value.endsWith("'")) ||
          (value.startsWith("\"") && value.endsWith("\"")) 
          )) {
        // toSqlLiteral wraps string, date and time values in single quotes, so here 'abc' goes
        // back to abc before the cast.
        value = value.substring(1, value.length() - 1);
      }
      try {
        Object result;
        // The type recorded by bindParameter picks the cast; component types and unknown types
        // keep the plain string.
        DravedorDataType type = queryParamTypes.get(key);
        if (DravedorDataType.TypeString.equals(type)) {
          result = DataTypeHelper.castString(value);
        } else if (DravedorDataType.TypeLong.equals(type)) {
          result = DataTypeHelper.castLong(value);
        } else if (DravedorDataType.TypeDecimal.equals(type)) {
          result = DataTypeHelper.castDecimal(value);
        } else if (DravedorDataType.TypeDate.equals(type)) {
          result = DataTypeHelper.castDate(value);
        } else if (DravedorDataType.TypeTime.equals(type)) {
          result = DataTypeHelper.castTime(value);
        } else if (DravedorDataType.TypeBoolean.equals(type)) {
          result = DataTypeHelper.castBoolean(value);
        } else if (DravedorDataType.TypeEnum.equals(type)) {
          result = DataTypeHelper.castEnum(value);
        } else if (DravedorDataType.TypeComponent.equals(type)) {
          result = value;
        } else {
          result = value;
        }
        // key.substring(1) drops the leading colon, so :autoFlag3 is stored as autoFlag3.
        map.put(key.substring(1), result);
      } catch (Exception e) {
        // A number that fails to parse is reported together with the offending value. Framework
        // exceptions pass through unchanged, and any other exception is wrapped.
        if (e instanceof NumberFormatException) throw new ERPException("数值格式错误：" + value);
        if (e instanceof ERPException) throw (ERPException)e;
        throw new ERPException(e);
      }
    }
    return map;
  }
  
  /**
   * 构造一个查询，或子查询
   * @param queryTable
   */
  private void buildQuery(QueryTable rootQueryTable, QueryTable queryTable) {
    // 构造select子句
    buildSelectClause(queryTable);
    
    // 构造from子句
    buildFromClause(queryTable);
    
    // 构造where子句
    buildWhereClause(rootQueryTable, queryTable);
    
    // 构造group by子句
    buildGroupByClause(queryTable);
    
    // 构造group by having子句
    buildHavingClause(queryTable);
    
    // 构造order by子句
    buildOrderByClause(queryTable);
  }

  /**
   * 构建Select子句
   * @param queryTable
   */
  private void buildSelectClause(QueryTable queryTable) {
    //构建各个字段语句
    StringBuffer buffer = null;
    // Each field becomes one select item. Fields from all tables in the tree end up in a single
    // SELECT list, in the order the tables are visited.
    List queryFields = queryTable.getQueryFields();
    for (Object obj : queryFields) {
      QueryField queryField = (QueryField)obj;
      if (buffer == null){
        buffer = new StringBuffer();
      } else {
        buffer.append(", ");
      }
      String fieldName = queryField.getFieldName();
      String fieldAliasName = queryField.getFieldAliasName();
      if (StringUtils.isBlank(fieldAliasName)) {
        // Without an alias, the field name with its first letter lowered is used; for example,
        // field Name gets alias name.
        fieldAliasName = StringHelper.lowerFirst(fieldName);
      }
      // A plain field is qualified with the table alias, so alias t and field Name give t.Name AS
      // name. Any other item type is written as its text unchanged, which lets it hold an
      // expression.
      if ("Field".equals(queryField.getType())) {
        buffer.append(String.format("%s.%s AS %s", 
            queryTable.getAliasName(), fieldName, fieldAliasName));
      } else {
        buffer.append(String.format("%s AS %s", 
            fieldName, fieldAliasName));
      }
    }
    
    // 构建select子句
    if ((buffer != null) && (buffer.length() > 0)){
      // The first table to contribute opens the clause; a later table's items are joined to it
      // with a comma.
      if (selectClause == null) {
        selectClause = new StringBuffer(40);
        selectClause.append("SELECT ");
      } else {
        selectClause.append(", ");
      }
      selectClause.append(buffer.toString());
    }
  }

  /**
   * 构建from子句
   * @param queryTable
   */
  private void buildFromClause(QueryTable queryTable) {
    // Exists and not-exists tables are not joined in FROM; buildWhereClause renders them as
    // subqueries instead.
    if ((queryTable.getRelationJoinMode() == QueryRelationJoinMode.ExistJoin) || 
        (queryTable.getRelationJoinMode() == QueryRelationJoinMode.NotExistJoin)) 
      return;

    // 构建from子句
    if (fromClause == null) {
      fromClause = new StringBuffer(40);
      fromClause.append(" FROM ");
    }
    // A table with no join mode, or mode None, is written as name AS alias. A joined table adds
    // its join mode's SQL keyword and uses its relation condition as the ON part. That condition
    // reads parentProperty, which the parent's buildWhereClause must set before recursing.
    if ((queryTable.getRelationJoinMode() == null) || 
        (queryTable.getRelationJoinMode() == QueryRelationJoinMode.None)) {
      String fromFragment = String.format(" %s AS %s",
          toEntityClassName(queryTable.getTableName()),
          queryTable.getAliasName());
      fromClause.append(fromFragment);
    } else {
      // 构建join表的关联条件
      StringBuffer relationStatement = buildRelationCondition(queryTable);
      
      // 构建join表句子
      String fromFragment = String.format(" %s %s AS %s ON %s",
          queryTable.getRelationJoinMode().getSqlKeyword(),
          toEntityClassName(queryTable.getTableName()),          // 处理嵌套实体类名称
          queryTable.getAliasName(), 
          relationStatement.toString());
      fromClause.append(fromFragment);
    } 
  }

  /**
   * 表名为嵌套实体时，需要将符号'.'变为'$'
   * 例如：表名pk_erp.Users 变为 pk_erp$Users
   * @param pTableName
   */
  private static String toEntityClassName(String pTableName) {
    // Only the last dot becomes '$' and any earlier dots become underscores, so a.b.C gives a_b$C.
    // A name without dots is returned unchanged.
    if (pTableName.contains(".")) {
      String solutionName = pTableName.substring(0, pTableName.lastIndexOf("."));
      String simpleEntityName = pTableName.substring(pTableName.lastIndexOf(".") + 1);
      return solutionName.replace(".", "_") + "$" + simpleEntityName;
    } else {
      return pTableName;
    }
  }

  /**
   * 构建where子句
   * @param queryTable
   */
  private void buildWhereClause(QueryTable rootQueryTable, QueryTable queryTable) {
    // Collects this table's own filter items; it stays null when every item is blank or produces
    // no condition.
    StringBuffer whereItemsBuffer = null;
    
    // 构建普通的查询过滤条件
    for (QueryWhereItem item : queryTable.getQueryWhere()) {
      // Items with a blank value are skipped entirely, so an empty filter field adds no condition.
      if (StringUtils.isBlank(item.getValue())) continue;
        
      String whereCondition = buildConditionFragment(rootQueryTable, queryTable, item, item.getValue());
      if (StringUtils.isNotBlank(whereCondition)) {
      
        if (whereItemsBuffer == null) {
          whereItemsBuffer = new StringBuffer(40);
        } else {
          // The connective comes from the item being added and links it to the previous one. For
          // items A and B, B's connective decides how (A) and (B) combine.
          whereItemsBuffer.append(" ").append(item.getAndOr().toString()).append(" ");
        }
        
        whereItemsBuffer.append("(");
        // The item's own bracket texts go inside the per-item parentheses, which lets several
        // items form a nested group.
        whereItemsBuffer.append(item.getLeftBracket().getBracketsText());
        
        whereItemsBuffer.append(whereCondition);
        
        whereItemsBuffer.append(item.getRightBracket().getBracketsText());
        whereItemsBuffer.append(")");
        
      }
    }
    
    if (whereItemsBuffer != null) {
      // The whole set is parenthesised, so it is ANDed as one unit with conditions coming from
      // other tables.
      whereItemsBuffer.insert(0, "(");
      whereItemsBuffer.append(")");
    }
    
    // 处理exist子查询
    if ((queryTable.getRelationJoinMode() == QueryRelationJoinMode.ExistJoin) || 
        (queryTable.getRelationJoinMode() == QueryRelationJoinMode.NotExistJoin)) {
      // For an exists table, the relation condition and the table's own filters form a correlated
      // subquery: keyword ( SELECT * FROM X AS b WHERE (relation) AND (filters). The parenthesis
      // opened here stays open until after the child tables are built.
      StringBuffer relationBuffer = buildRelationCondition(queryTable);
      StringBuffer joinBuffer = new StringBuffer();
      joinBuffer.append(" ");
      joinBuffer.append(queryTable.getRelationJoinMode().getSqlKeyword()).append(" ( ");
      joinBuffer.append("SELECT * FROM ");
      joinBuffer.append(toEntityClassName(queryTable.getTableName()));
      joinBuffer.append(" AS ");
      joinBuffer.append(queryTable.getAliasName());
      joinBuffer.append(" WHERE ").append(relationBuffer);
      if (whereItemsBuffer != null) {
        joinBuffer.append(" AND ").append(whereItemsBuffer);
      }
      if (whereClause == null) {
        whereClause = new StringBuffer(40);
        whereClause.append(" WHERE ");
      } else {
        whereClause.append(" AND ");
      }
      whereClause.append(joinBuffer);
      
      // 构造当前表下的子查询
      if ((queryTable.getQueryJoins() != null) && !queryTable.getQueryJoins().isEmpty()) {
        // Child tables are built with this same builder, so any WHERE conditions they append land
        // inside the still-open subquery parenthesis. parentProperty is set first because
        // buildRelationCondition reads the parent alias from it.
        for (QueryTable joinQueryTable : queryTable.getQueryJoins()) {
          if (queryTable == null) {
            joinQueryTable.parentProperty = null;
          } else {
            // 记住父查询表属性
            joinQueryTable.parentProperty = new QueryParentProperty(queryTable);
          }
          
          // 若为主子关系，则不构建子句
          if (!"Auto_JoinParent".equals(joinQueryTable.getAliasName())) {
            buildQuery(rootQueryTable, joinQueryTable);
          }
        }
      }
      // Closes the subquery opened above, after all nested conditions have been appended.
      whereClause.append(")");
    } else {

      if (whereItemsBuffer != null) {
        // 构建where子句
        if (whereClause == null) {
          whereClause = new StringBuffer(40);
          whereClause.append(" WHERE ");
        } else {
          whereClause.append(" AND ");
        }
        whereClause.append(whereItemsBuffer);
      }
    
      // 构造当前表下的子查询
      if ((queryTable.getQueryJoins() != null) && !queryTable.getQueryJoins().isEmpty()) {
        // Every child is built here, with no Auto_JoinParent check. Recursion is depth-first, so a
        // child's select, from and where parts follow the parent's and come before the parent's
        // group by, having and order by items.
        for (QueryTable joinQueryTable : queryTable.getQueryJoins()) {
          // 记住父查询表属性
          joinQueryTable.parentProperty = new QueryParentProperty(queryTable);
          buildQuery(rootQueryTable, joinQueryTable);
        }
      }
    }

  }

  /**
   * 构建where条件子句
   * @param rootQueryTable
   * @param queryTable     当前元素所属的查询表实体
   * @param conditionItem  当前的条件或分组条件查询元素
   * @param conditionValue 条件的值，允许遍历分组条件中的元素
   * @return
   */
  private String buildConditionFragment(QueryTable rootQueryTable,
      QueryTable queryTable, QueryConditionItem conditionItem,
      String conditionValue) {
    StringBuffer bufferCondition = null;
    // 获取列名
    String conditionName;
    if ("Field".equals(conditionItem.getType())) {
      // A Field item is qualified with the table alias; any other type uses the field text as
      // given.
      conditionName = queryTable.getAliasName() + "." + conditionItem.getFieldName();
    } else {
      conditionName = conditionItem.fieldName;
    }
    // 生成条件值
    conditionValue = conditionValue.trim();

    // Top-level commas split the value into alternatives that are ORed. For example, 1,5 on t.id
    // gives t.id=:autoFlag1 OR t.id=:autoFlag2, while commas inside quotes or parentheses do not
    // split.
    List<String> values = splitConditionValue(conditionValue);
    
    // 生成条件
    for (String value : values) {
      if (bufferCondition == null) {
        bufferCondition = new StringBuffer();
      } else {
        bufferCondition.append(" OR ");
      }
      
      // 判断是否为非条件的条件
      value = value.trim();
      // #not(...) wraps one alternative, so #not(#null) gives not(t.f IS NULL); the inner text is
      // then parsed like any other value.
      boolean startsWithNot = value.startsWith("#not(") && value.endsWith(")");
      if (startsWithNot) {
        value = value.substring(5, value.length() - 1);
        bufferCondition.append("not(");
      }
      
      // 生成条件SQL
      if (value.startsWith("!=") || value.startsWith("<>") || 
          value.startsWith(">=") || value.startsWith("<=")) {
        // Two-character operators are tested before one-character ones, so >=5 is not read as >
        // with the value =5. For example, >=5 gives t.qty>=:autoFlag1 bound to 5.
        bufferCondition.append(conditionName);
        bufferCondition.append(value.substring(0, 2));
        bufferCondition.append(bindParameter(value.substring(2), conditionItem));
      } else if (value.startsWith(">") || value.startsWith("<") ||
                 value.startsWith("=")) {
        bufferCondition.append(conditionName);
        bufferCondition.append(value.substring(0, 1));
        bufferCondition.append(bindParameter(value.substring(1), conditionItem));
      } else if (value.equals("#null")) {
        // 处理 #null
        bufferCondition.append(conditionName);
        bufferCondition.append(" IS NULL");
      } else if (value.equals("#notNull")) {
        // 处理 #notNull
        bufferCondition.append(conditionName);
        bufferCondition.append(" IS NOT NULL");
      } else if (value.startsWith("#in(") && value.endsWith(")")) {
        // 处理 #in()
        String inValueText = value.substring(4, value.length() - 1);
        // #in() items are split on plain commas and each non-blank item is bound separately, so
        // #in(1,2) gives t.f IN (:autoFlag1,:autoFlag2). The trailing comma of the built list is
        // cut off below.
        if (StringUtils.isNotBlank(inValueText)) {
          String[] inValueArray = inValueText.split(",");
          if (inValueArray.length > 0) {
            StringBuffer valueBuffer = new StringBuffer();
            for (String inValue : inValueArray) {
              if (StringUtils.isNotBlank(inValue)) {
                valueBuffer.append(bindParameter(inValue, conditionItem)).append(",");
              }
            }
            // An all-blank list such as #in( , ) binds nothing and adds no IN test.
            if (valueBuffer.length() > 0) {
              bufferCondition.append(String.format(" %s IN (%s)" , conditionName, 
                  valueBuffer.substring(0, valueBuffer.length() - 1)));
            }
          }
        } else {
          log.warn(String.format("查询条件%s -> %s不符合查询规范，条件被忽略", conditionName, value));
        }
      } else if (value.startsWith("#notIn(") && value.endsWith(")")) {
        // 处理 #notIn()
        String notInText = value.substring(7, value.length() - 1);
        // Same handling as #in(), producing NOT IN.
        if (StringUtils.isNotBlank(notInText)) {
          String[] notInValueArray = notInText.split(",");
          if (notInValueArray.length > 0) {
            StringBuffer valueBuffer = new StringBuffer();
            for (String notInValue : notInValueArray) {
              if (StringUtils.isNotBlank(notInValue)) {
                valueBuffer.append(bindParameter(notInValue, conditionItem)).append(",");
              }
            }
            if (valueBuffer.length() > 0) {
              bufferCondition.append(String.format(" %s NOT IN (%s)" , conditionName, 
                  valueBuffer.substring(0, valueBuffer.length() - 1)));
            }
          }
        } else {
          log.warn(String.format("查询条件%s -> %s不符合查询规范，条件被忽略", conditionName, value));
        }
      } else if (value.matches("^[\\w-][\\w-]*\\.?[\\u4e00-\\u9fa5]*[\\w-]*\\.\\.[\\w-]*\\.?[\\u4e00-\\u9fa5]*[\\w-]*[\\w-]$")) {
        // 处理between and格式，参数需要以两个点号分割，如：2011-04-01..2011-04-30
        String startValue = value.substring(0, value.indexOf(".."));
        // The range pattern allows one optional decimal point and CJK ideographs on each side, so
        // 1.5..2.5 matches. The value is cut at its first '..', giving 1.5 and 2.5, and each part
        // is bound as its own parameter.
        String endValue = value.substring(value.indexOf("..") + 2);
        if (StringUtils.isNotBlank(startValue) && StringUtils.isNotBlank(endValue)) {
          String fragment = String.format("(%s BETWEEN %s AND %s)", 
              conditionName, 
              bindParameter(startValue, conditionItem), 
              bindParameter(endValue, conditionItem));
          bufferCondition.append(fragment);
        } else {
          log.warn(String.format("查询条件%s -> %s不符合查询规范，条件被忽略", conditionName, value));
        }
      } else if (value.matches("^!\\([\\w-]*\\.?[\\u4e00-\\u9fa5]*[\\w-]*\\.\\.[\\w-]*\\.?[\\u4e00-\\u9fa5]*[\\w-]*\\)$")) {
        // 处理NOT between and的格式，参数需要以两个点号分割，如：!(2011-04-01..2011-04-30)
        String startValue = value.substring(2, value.indexOf(".."));
        // The leading !( and trailing ) are dropped, so !(1..5) gives 1 and 5. This test comes
        // before the general !() branch, which would otherwise take the value.
        String endValue = value.substring(value.indexOf("..") + 2, value.length() - 1);
        if (StringUtils.isNotBlank(startValue) && StringUtils.isNotBlank(endValue)) {
          String fragment = String.format("(%s NOT BETWEEN %s AND %s)", 
              conditionName, 
              bindParameter(startValue, conditionItem), 
              bindParameter(endValue, conditionItem)
              );
          bufferCondition.append(fragment);
        } else {
          log.warn(String.format("查询条件%s -> %s不符合查询规范，条件被忽略", conditionName, value));
        }
      
      } else if (value.matches("#\\.+\\(\\w+\\)")) {
        // 处理父表关联的#..()格式，如：#..(id)
        int count = value.substring(1, value.indexOf("(")).length();
        
        // 找出对应的父查询表实体
        QueryTable qt = queryTable;
        // count is the number of dots: #..(id) has count 2 and walks up one parent, while #.(id)
        // stays on the current table. The column inside the parentheses is written into the SQL as
        // is, without a parameter, for example t.pid=p.id.
        for (int i = 1; i < count; i++) {
          qt = qt.findRelationParent(rootQueryTable);
        }
        bufferCondition.append(conditionName).append("=").
            append(qt.getAliasName()).append(".").
            append(value.substring(count + 2, value.length() - 1));        

      } else if (value.startsWith("#like(") && value.endsWith(")")) {
        // 处理 #like()
        String likePattern = value.substring(6, value.length() - 1);
        // #like() binds the pattern exactly as written, without turning * or ? into SQL wildcards.
        if (StringUtils.isNotBlank(likePattern)) {
          bufferCondition.append(String.format(" %s LIKE %s ", conditionName, 
            bindParameter(likePattern, conditionItem))
            );
          
        } else {
          log.warn(String.format("查询条件%s -> %s不符合查询规范，条件被忽略", conditionName, value));
        }
      } else if (value.startsWith("#notLike(") && value.endsWith(")")) {
        // 处理 #notLike()
        String likePattern = value.substring(9, value.length() - 1);
        // Same as #like(), producing NOT LIKE.
        if (StringUtils.isNotBlank(likePattern)) {
          bufferCondition.append(String.format(" %s NOT LIKE %s ", conditionName, 
            bindParameter(likePattern, conditionItem))
            );
          
        } else {
          log.warn(String.format("查询条件%s -> %s不符合查询规范，条件被忽略", conditionName, value));
        }
      
      } else if (value.startsWith("!(") && value.endsWith(")")) {
        // 处理!()符号，只针对字符串类型有效
        if (conditionItem.fieldType == DravedorDataType.TypeString) {
          String _value = value.substring(2, value.length() - 1);
          if (StringUtils.isNotBlank(_value)) {
            // Wildcards are normalised, then * becomes % and ? becomes _, so !(ab*) gives t.f NOT
            // LIKE bound to ab%.
            String likePattern = normalizeWildcards(_value);
            likePattern = likePattern.replaceAll("\\*", "%").replaceAll("\\?", "_");
            bufferCondition.append(String.format(" %s NOT LIKE %s ", conditionName, 
              bindParameter(likePattern, conditionItem))
              );
            
          } else {
            log.warn(String.format("查询条件%s -> %s不符合查询规范，条件被忽略", conditionName, value));
          }
        } else {
          // For non-string fields, !() is only logged and ignored.
          log.warn(String.format("查询条件%s -> %s不符合查询规范，条件被忽略", conditionName, value));
        }
      } else if ((value.contains("*") || value.contains("?")) && 
          (conditionItem.fieldType == DravedorDataType.TypeString)) {
        // Only string fields turn * or ? into a LIKE test; for other types such a value falls
        // through to the equality below.
        String likePattern = normalizeWildcards(value);
        likePattern = likePattern.replaceAll("\\*", "%").replaceAll("\\?", "_");
        bufferCondition.append(String.format(" %s LIKE %s ", conditionName, 
          bindParameter(likePattern, conditionItem))
          );
      } else {
        // Anything not matched above becomes an equality on the bound value.
        bufferCondition.append(conditionName);
        bufferCondition.append("=");
        bufferCondition.append(bindParameter(value, conditionItem));
      }
      
      // 生成非条件的')'
      if (startsWithNot) {
        bufferCondition.append(")");
      }
    }
    
    // Null only when splitting produced no alternatives, as with a value made only of commas;
    // callers then skip the item.
    return bufferCondition == null ? null : bufferCondition.toString();
  }

  /**
   * 构建group by子句
   * @param queryTable
   */
  private void buildGroupByClause(QueryTable queryTable) {
    StringBuffer buffer = null;
    // Items of one table are comma-joined; a later table's items are appended after ', ' by the
    // code below.
    for (QueryGroupByItem orderByItem : queryTable.getQueryGroupBy()) {
      if (buffer == null) {
        buffer = new StringBuffer(40);
      } else {
        buffer.append(",");
      }
      if ("Field".equals(orderByItem.getType())) {
        buffer.append(String.format("%s.%s", queryTable.getAliasName(), orderByItem.getFieldName()));
      } else {
        buffer.append(orderByItem.fieldName);
      }
    }
    if (buffer == null) return;
    if (groupByClause == null) {
      groupByClause = new StringBuffer(40);
      groupByClause.append(" GROUP BY ");
    } else {
      groupByClause.append(", ");
    }
    groupByClause.append(buffer);
  }

  /**
   * 构建group by having子句
   * @param queryTable
   */
  private void buildHavingClause(QueryTable queryTable) {
    StringBuffer havingItemBuffer = null;
    List queryHavingItems = queryTable.getQueryHaving();
    for (Object obj : queryHavingItems) {
      QueryHavingItem havingItem = (QueryHavingItem)obj;
      if (StringUtils.isBlank(havingItem.getValue())) continue;
        
      // Having items use the same value syntax as where items and are joined in the same way, with
      // per-item parentheses and brackets.
      String whereFragment = buildConditionFragment(null, queryTable, havingItem, havingItem.getValue());
      if (StringUtils.isNotBlank(whereFragment)) {
      
        if (havingItemBuffer == null) {
          havingItemBuffer = new StringBuffer(40);
        } else {
          havingItemBuffer.append(" ").append(havingItem.getAndOr().toString()).append(" ");
        }
        
        havingItemBuffer.append("(");
        havingItemBuffer.append(havingItem.getLeftBracket().getBracketsText());
        
        havingItemBuffer.append(whereFragment);
        
        havingItemBuffer.append(havingItem.getRightBracket().getBracketsText());
        havingItemBuffer.append(")");
      }
    }
    

    // 构建having子句
    if ((havingItemBuffer != null) && (havingItemBuffer.length() > 0)){
      // Having conditions from later tables are ANDed onto the clause.
      if (havingClause == null) {
        havingClause = new StringBuffer(40);
        havingClause.append(" HAVING ");
      } else {
        havingClause.append(" AND ");
      }
      havingClause.append(havingItemBuffer);
    }
    
  }

  
  /**
   * 构建order by子句
   * @param queryTable
   */
  private void buildOrderByClause(QueryTable queryTable) {
    StringBuffer buffer = null;
    for (QueryOrderByItem item : queryTable.getQueryOrderBy()) {
      if (buffer == null) {
        buffer = new StringBuffer(40);
      } else {
        buffer.append(",");
      }
      if ("Field".equals(item.getType())) {
        // Each item carries its own direction, written after the column; alias t and field Name
        // give t.Name followed by the direction's text.
        buffer.append(String.format("%s.%s %s", queryTable.getAliasName(), item.getFieldName(), item.orderBy.toString()));
      } else {
        buffer.append(String.format("%s %s", item.fieldName, item.orderBy.toString()));
      }
    }
    if (buffer == null) return;
    if (orderByClause == null) {
      orderByClause = new StringBuffer(40);
      orderByClause.append(" ORDER BY ");
    } else {
      orderByClause.append(", ");
    }
    orderByClause.append(buffer);
  }

  /**
   * 构建表级联路径表达
   * @return
   */
  private StringBuffer buildRelationCondition(QueryTable queryTable) {
    StringBuffer buffer = null;
    
    // Each relation item yields one equality, and the equalities are ANDed. The three forms are:
    // parent related field equals this table's field; this table's field equals a bound constant;
    // the parent's field equals a bound constant. An item that fits none of these throws.
    for (QueryRelationItem item : queryTable.getQueryRelations()) {
      if (StringUtils.isNotBlank(item.fieldName) && 
          StringUtils.isNotBlank(item.relatedFieldName)) {
        if (buffer == null) {
          buffer = new StringBuffer(40);
        } else {
          buffer.append(" AND "); 
        }
        // Requires parentProperty to be set already; the parent's buildWhereClause sets it before
        // building this table.
        buffer.append(queryTable.parentProperty.aliasName);
        buffer.append(".");
        buffer.append(item.relatedFieldName);
        buffer.append("=");
        buffer.append(queryTable.getAliasName());
        buffer.append(".");
        buffer.append(item.fieldName);
      } else if (StringUtils.isNotBlank(item.fieldName) && 
          StringUtils.isNotEmpty(item.fieldValue)){
        // 字段 = 值
        if (buffer == null) {
          buffer = new StringBuffer(40);
        } else {
          buffer.append(" AND "); 
        }
        buffer.append(queryTable.getAliasName());
        buffer.append(".");
        buffer.append(item.fieldName);
        buffer.append("=");
        // The constant is bound as a parameter typed by the relation item's field type. Because
        // the test uses isNotEmpty, even a value made only of spaces is bound.
        buffer.append(bindParameter(item.fieldValue, item));
    
      } else if (StringUtils.isNotBlank(item.relatedFieldName) && 
          StringUtils.isNotEmpty(item.relatedFieldValue)){
        // 父表字段 = 值
        if (buffer == null) {
          buffer = new StringBuffer(40);
        } else {
          buffer.append(" AND "); 
        }
        buffer.append(queryTable.parentProperty.aliasName);
        buffer.append(".");
        buffer.append(item.relatedFieldName);
        buffer.append("=");
        buffer.append(bindParameter(item.relatedFieldValue, item));
      } else {
        throw new ERPException("无法识别的QueryRelationItem：" + item);
      }
    }
    // Returns null when there are no relation items; otherwise the whole set is parenthesised, for
    // example (a.id=b.aId AND b.kind=:autoFlag1).
    if (buffer != null) {
      buffer.insert(0, "(");
      buffer.append(")");
    }
    return buffer;
  }

  /**
   * 校验并处理通配符*, **, ?
   * @param value
   */
  private String normalizeWildcards(String value) {
    // 处理**
    if (value.startsWith("**")) {
      // A leading ** means match anywhere, so **abc becomes *abc*; a trailing ** is handled the
      // same way below, turning abc** into *abc*.
      value = value.substring(1) + '*';
    }
    if (value.endsWith("**")) {
      value = '*' + value.substring(0, value.length() - 1);
    }
    // Any remaining doubled star collapses, so a**b becomes a*b.
    value = value.replaceAll("\\*\\*", "*");
    return value;
  }

  /**
   * Records a value under the next marker and returns the marker text to place in the SQL.
   * Numbering is per builder: the first call gives :autoFlag1 and the next gives :autoFlag2.
   */
  private StringBuffer bindParameter(String value, QueryAbstractItem item) {
    // The maps are created on the first bind, which is why getQueryParams checks paramCount before
    // using them.
    if (paramCount == 0) {
      queryParamTypes = new HashMap();
      queryParamValues = new HashMap();
    }
    paramCount++;
    String tmp = Integer.valueOf(paramCount).toString();
    String key = ":autoFlag" + tmp;
    queryParamTypes.put(key, item.fieldType);
    // The stored text is the converted literal, so a string abc is stored as 'abc' and unwrapped
    // again in getQueryParams.
    queryParamValues.put(key, unquoteValue(value, item).toString());
    return new StringBuffer(key);
  }
  
  /**
   * Prepares a raw value for toSqlLiteral. Surrounding single or double quotes are removed except
   * for enum fields, and an empty quoted pair becomes an empty string.
   */
  private StringBuffer unquoteValue(String value, QueryAbstractItem item) {
    value = value.trim();
    StringBuffer buffer = new StringBuffer(15);
    // A lone quote character is kept as literal text instead of being treated as an empty quoted
    // string.
    if (("'".equals(value) || "\"".equals(value))) {
      buffer.append(value);
    } else if (("''".equals(value) || "\"\"".equals(value))) {
        buffer.append("");
    } else if (("''".equals(value) || "\"\"".equals(value))) {
      buffer.append("");
    } else if (((value.startsWith("'") && value.endsWith("'")) || 
        (value.startsWith("\"") && value.endsWith("\""))) &&
        (item.fieldType != DravedorDataType.TypeEnum)) {
      // 若以单引号或双引号开头且单引号或双引号结尾，则取消首尾的单/双引号
      buffer.append(toSqlLiteral(value.substring(1, value.length() - 1), item));
    } else {
      // Unquoted text, and any quoted enum value, goes to toSqlLiteral unchanged.
      buffer.append(toSqlLiteral(value, item));
    }
    return buffer;
  }

  /**
   * 转换为SQL文字值
   * @param value
   * @param item
   * @return
   */
  private String toSqlLiteral(String value, QueryAbstractItem item) {
    // 解析自定义的查询条件方法
    if (value.startsWith("#(") && value.endsWith(")")) {
      // #(name, args) calls a registered condition method; #(m, a, b) calls m with a and b, split
      // by splitConditionValue. With no comma, the whole text is the method name and the argument
      // list is empty.
      String methodExpression = value.substring(2, value.length() - 1);
      String methodName;
      if (methodExpression.indexOf(",") != -1) {
        methodName = methodExpression.substring(0, methodExpression.indexOf(",")).trim();
        methodExpression = methodExpression.substring(methodExpression.indexOf(",") + 1);
      } else {
        methodName = methodExpression.trim();
        methodExpression = "";
      }
      List<String> args = splitConditionValue(methodExpression);
      String result = QueryConditionMethodManager.getInstance().invokeConditionMethod(methodName, 
          args.toArray(new String[args.size()]));
      // The method's result is prepared again as if the user had typed it, so it may itself be
      // quoted. A remaining layer of single quotes is dropped because the type branches below add
      // their own.
      value = unquoteValue(result, item).toString();
      if (value.startsWith("'") && value.endsWith("'")) {
        value = value.substring(1, value.length() - 1);
      }
    }
    
    if (item.fieldType == DravedorDataType.TypeBoolean) {
      // Only exactly 1 or lower-case true become true; any other text becomes false.
      return (value.equals("1") || value.equals("true")) ? "true" : "false";
    } else if (item.fieldType == DravedorDataType.TypeEnum) {
      // Enum labels are resolved through the table metadata held by GOTManager, using the item's
      // table id and field name.
      GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
      GOT_Table table = gotManager.getTable(item.tableId);
      GOT_Table.TableFieldEnum tableField = (GOT_Table.TableFieldEnum)table.getTableFieldByName(item.fieldName);
      // An all-digit value is taken as the enum's stored number and returned without a lookup.
      if (value.matches("^\\d\\d*")) { // 若值为数字
        return value;
      }
      try {
        GOT_Enum extendsEntity = (GOT_Enum)tableField.getExtendsEntity();
        // A label that is not found, or any other lookup failure, surfaces as an ERPException
        // naming the value.
        int valueInt = extendsEntity.getEnumItemByLabel(value).getValue();
        return Integer.toString(valueInt);
      } catch (Throwable e) {
        throw new ERPException("查找枚举值出错:" + value, e);
      }
    }
    if ((item.fieldType == DravedorDataType.TypeLong) || 
      (item.fieldType == DravedorDataType.TypeDecimal)) {
      // Numeric values are returned without quotes; a quoted empty value becomes 0.
      if ("''".equals(value)) value = "0";
      return value;
    } else if ((item.fieldType == DravedorDataType.TypeDate) ||
      (item.fieldType == DravedorDataType.TypeTime)) {
      if (item.fieldType == DravedorDataType.TypeDate) {
        // Date and time text goes through its own parser. A null or empty parse result is replaced
        // by a fixed default literal instead of failing.
        String tmp = QueryDateParser.getDateParser().parser(value);
        return (tmp == null || "".equals(tmp) || "''".equals(tmp)) ? "'1970-01-01'" : "'" + tmp + "'";
      } else {
        String tmp = QueryTimeParser.getTimeParser().parser(value);
        return (tmp == null || "".equals(tmp) || "''".equals(tmp)) ? "'00:00:00'" : "'" + tmp + "'";
      }
    } else {
      // All other types are wrapped in single quotes, so abc gives 'abc'; an empty quoted pair
      // stays as ''.
      return ("''".equals(value) || "\"\"".equals(value)) ? "''" : "'" + value + "'";
    }
  }
  
  /**
   * 将查询查件的值拆分为集合<br/>
   * 例如：#max(a, b), #max(x, y), #decode(d1, d2, d3, d4, a)<br/>
   * => #max(a, b)<br/>
   * => #max(x, y)<br/>
   * => #decode(d1, d2, d3, d4, a)<br/>
   * @return
   */
  public static List<String> splitConditionValue(String conditionValue) {
    List<String> list = new ArrayList<String>();
    // A value that is just one quote character is returned as a one-element list without scanning.
    if ((!"'".equals(conditionValue)) && (!"\"".equals(conditionValue))) {
      int index = 0;
      char ch;
      String tmp;
      
      //按逗号拆分
      for (int i = 0 ; i < conditionValue.length(); ) {
        ch = conditionValue.charAt(i);

        // 判断是否为条件的逗号，若是，则忽略引号和括号中的逗号
        if (',' == ch) {
          // 当前的逗号分分串
          tmp = conditionValue.substring(index, i++);
          // Each segment is trimmed at both ends and dropped if empty, so a,,b gives a and b.
          tmp = StringHelper.trimLeft(tmp);
          tmp = StringHelper.trimRight(tmp);
          if (!"".equals(tmp)) {
            list.add(tmp);
          }
          index = i;
          continue;
        } 
        // The scan stops on the last character; the tail after the last splitting comma is taken
        // after the loop.
        if (i == conditionValue.length() - 1) {
          break;
        }
        
        // 取消''
        if (ch == '\'') {
          // Inside quotes, the scan moves to the closing quote or the end, so a comma there is not
          // a split point; a, 'x,y' gives a and 'x,y'.
          do {
            ch = conditionValue.charAt(++i);
            if ((ch == '\'') || (i >= conditionValue.length() - 1)) {
              break;
            }
          } while (true);
          i++;
          continue;
        } 
        // 取消""
        if (ch == '"') {
          do {
            ch = conditionValue.charAt(++i);
            if ((ch == '"') || (i >= conditionValue.length() - 1)) {
              break;
            }
          } while (true);
          i++;
          continue;
        } 
        // 取消()
        if (ch == '(') {
          // A parenthesis is skipped up to the first ')', so #in(1,2) stays whole. The loop then
          // resumes on that ')' itself.
          do {
            ch = conditionValue.charAt(++i);
            if ((ch == ')') || (i >= conditionValue.length() - 1)) {
              break;
            }
          } while (true);
          continue;
        }
        i++;
      }
      // A value ending in a comma has already emitted its last segment at that comma, so no tail
      // is added; an empty value yields an empty list.
      if (!"".equals(conditionValue) && (conditionValue.charAt(conditionValue.length() - 1) != ',')) {
        // 当前的逗号分分串
        tmp = conditionValue.substring(index, conditionValue.length());
        tmp = StringHelper.trimLeft(tmp);
        tmp = StringHelper.trimRight(tmp);
        if (!"".equals(tmp)) {
          list.add(tmp);
        }
      }
    } else {
      list.add(conditionValue);
    }
    return list;
  }


}
