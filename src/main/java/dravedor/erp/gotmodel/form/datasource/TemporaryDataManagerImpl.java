/*
 * Keeps the rows of temporary-table form data sources in Ehcache caches, with one cache per form,
 * data source and user session, and runs inserts, deletes and queries on those rows in memory.
 * getCache builds each cache name from the form id, the data source id and an MD5 hash of the
 * current session id, and only appendData asks it to create a missing cache. appendData rewrites
 * every row key with StringHelper.lowerFirst and stores the row under its recId value. The
 * QueryTable-based calls render HQL through QueryBuilder, parse it with Druid as MySQL, and pass
 * every property name through lowerFirst so it matches the stored keys. They then turn the WHERE
 * tree into a Predicate and the ORDER BY into a Comparator. Every read or delete streams over all
 * keys of the cache, so each call scans the whole cache.
 */
package dravedor.erp.gotmodel.form.datasource;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLOrderBy;
import com.alibaba.druid.sql.ast.SQLOrderingSpecification;
import com.alibaba.druid.sql.ast.expr.SQLBetweenExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectOrderByItem;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.sql.visitor.SQLASTVisitor;
import com.alibaba.druid.util.JdbcConstants;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Property_FormDataSourceType;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.query.QueryBuilder;
import dravedor.erp.gotmodel.query.QueryHqlObject;
import dravedor.erp.gotmodel.query.QueryTable;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.DiskStoreConfiguration;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 基于缓存管理的临时表数据实现
 */
public class TemporaryDataManagerImpl implements TemporaryDataManager {
    /**
     * One manager holds every temporary-table cache this instance creates. The constructor builds
     * it once, and all methods reach it through getCache.
     */
    private CacheManager cacheManager;

    /**
     * Sets the manager defaults: entries expire after 1800 seconds of idle time or of life, at
     * most 1000 entries stay in memory under least-recently-used eviction, and overflow goes to a
     * TDSDCache directory under the environment's temporary directory.
     */
    public TemporaryDataManagerImpl() {
        // These defaults only apply to caches that the manager builds from its default
        // configuration. getCache instead constructs each cache explicitly, with the same limits
        // of 1000 entries and 1800 seconds.
        CacheConfiguration defaultCacheConfig = new CacheConfiguration();
        defaultCacheConfig.setName("defaultCache");
        defaultCacheConfig.setEternal(false);
        defaultCacheConfig.setMemoryStoreEvictionPolicy("LRU");
        defaultCacheConfig.setTimeToIdleSeconds(1800);
        defaultCacheConfig.setTimeToLiveSeconds(1800);
        defaultCacheConfig.setMaxElementsInMemory(1000);
        defaultCacheConfig.setOverflowToDisk(true);
        Configuration configuration = new Configuration();
        configuration.setDefaultCacheConfiguration(defaultCacheConfig);
        // Overflow to disk needs a disk store. Its base directory comes from the
        // DravedorEnvironment instance that ObjectContainer returns.
        DiskStoreConfiguration diskStoreConfiguration = new DiskStoreConfiguration();
        diskStoreConfiguration.setPath(
                new File(ObjectContainer.getInstance(DravedorEnvironment.class).getTmpDir(), "TDSDCache").getAbsolutePath());

        configuration.addDiskStore(diskStoreConfiguration);
        // The manager is built here, so every later getCache call can rely on the field being set.
        cacheManager = new CacheManager(configuration);
    }

    /**
     * Adds rows to the caller's temporary-table cache and creates the cache on first use. Every
     * row is validated before any row is written, so one bad row rejects the whole batch and
     * leaves the cache untouched. Each row is copied into a new map with lowerFirst keys and
     * stored under its recId value. A row whose recId is already cached therefore replaces the
     * earlier row.
     */
    @Override
    public void appendData(GOT_Form.FormDataSourceRoot formDataSource, List<Map<String, Object>> dataList) {
        // A null list is an error. An empty list returns before getCache runs, so it neither
        // checks the data source type nor creates a cache.
        Objects.requireNonNull(dataList, "数据列表不允许为空");
        if (dataList.isEmpty()) {
            // 没有需要新增的数据
            return;
        }
        // 判断数据结构是否符合要求，必须包含RecId和RecVersion
        long invalidRecordCount = dataList.stream()
                .filter(dataMap -> !(dataMap.keySet().contains("RecId") || dataMap.keySet().contains(StringHelper.lowerFirst("RecId")))
                        || !(dataMap.keySet().contains("RecVersion") || dataMap.keySet().contains(StringHelper.lowerFirst("RecVersion"))))
                .count();
        // A row passes only if it has RecId, either as written or in its lowerFirst form, and also
        // has RecVersion in either form. For example, a row with RecId but no RecVersion in either
        // form fails.
        if (invalidRecordCount > 0) {
            // The message separates a batch where every row is bad from one where only some are.
            // For example, 3 bad rows out of 10 report the count 3, while 10 out of 10 report only
            // the missing keys.
            if (invalidRecordCount == dataList.size()) {
                throw new ERPException(ERPExceptionType.ERROR, String.format("数据格式错误：临时表数据未包含%s、%s", "RecId", "RecVersion"));
            } else {
                throw new ERPException(ERPExceptionType.ERROR, String.format("数据格式错误：存在%s条临时表数据未包含%s、%s", invalidRecordCount, "RecId", "RecVersion"));
            }
        }
        // 插入缓存
        Cache cache = this.getCache(formDataSource, true);
        // The cached value is a new map, not the one passed in, so the caller's maps are left
        // unchanged.
        dataList.stream()
                .map(dataMap -> {
                    Map<String, Object> goodDataMap = new HashMap<>();
                    // Every key goes through lowerFirst, the same step the query methods apply to
                    // property names, so stored keys and query fields line up.
                    dataMap.entrySet().forEach(entry -> goodDataMap.put(StringHelper.lowerFirst(entry.getKey()), entry.getValue()));
                    return goodDataMap;
                })
                .forEach(
                        dataMap -> cache.put(new Element(dataMap.get(StringHelper.lowerFirst("RecId")), dataMap))
                );
    }

    /**
     * 清理筛选出来的临时表指定数据
     *
     * @param formDataSource
     * @param wherePredicate
     */
    @Override
    public void cleanData(GOT_Form.FormDataSourceRoot formDataSource, Predicate<Map<String, Object>> wherePredicate) {
        // Passing false means that deleting from a cache that was never filled does nothing.
        // getCache still throws first if the data source is not temporary.
        Cache cache = this.getCache(formDataSource, false);
        if (cache == null) {
            return;
        }
        // The predicate is only checked after the cache is known to exist, so a null predicate is
        // not reported when there is no cache. An entry that expires between getKeys and get is
        // dropped by the null filter below.
        Objects.requireNonNull(wherePredicate, "过滤对象不允许为空");
        // 筛选需要清理的数据
        cache.getKeys().stream()
                .filter(cacheKey -> cache.get(cacheKey) != null)
                .map(cacheKey -> (Map<String, Object>) cache.get(cacheKey).getValue())
                .filter(wherePredicate)
                .forEach(dataObject -> {
                    // Each matching row is removed by its own recId value, which is the same key
                    // appendData stored it under.
                    Map dataMap = (Map) dataObject;
                    if (dataMap != null) {
                        cache.remove(dataMap.get(StringHelper.lowerFirst("RecId")));
                    }
                });
    }

    /**
     * 清理筛选出来的临时表指定数据
     *
     * @param formDataSource
     * @param queryTable
     */
    @Override
    public void cleanData(GOT_Form.FormDataSourceRoot formDataSource, QueryTable queryTable) {
        // Turns the query's WHERE clause into the same kind of row predicate the other overload
        // takes, then delegates to that overload.
        Predicate<Map<String, Object>> wherePredicate;
        // Without a query table every row matches, so the call empties the whole cache for this
        // session.
        if (queryTable == null) {
            wherePredicate = (row) -> true;
        } else {
            // QueryBuilder renders the table as HQL with named parameters. Druid parses that text
            // as MySQL so that its WHERE tree can be walked.
            QueryHqlObject queryObject = QueryBuilder.createQueryHqlObject(queryTable);
            SQLSelectStatement statement = (SQLSelectStatement) SQLUtils.parseSingleStatement(queryObject.hql, JdbcConstants.MYSQL);
            // After each property node is visited, its name is passed through lowerFirst. A field
            // written RecId in the query is then looked up under the same lowerFirst key that
            // appendData stored.
            statement.accept(new SQLASTVisitor() {
                @Override
                public void endVisit(SQLPropertyExpr x) {
                    x.setName(StringHelper.lowerFirst(x.getName()));
                }
            });
            // A missing parameter map becomes an empty one. Any parameter the WHERE clause names
            // then fails with an invalid-parameter error, but only when the first row is tested.
            wherePredicate = buildPredicate(statement.getSelect().getQueryBlock().getWhere(), queryObject.params == null ? Collections.emptyMap() : queryObject.params);
        }
        this.cleanData(formDataSource, wherePredicate);
    }

    /**
     * 查询临时表的数据
     *
     * @param formDataSource
     * @param queryTable
     * @return
     */
    @Override
    public List<Map<String, Object>> queryData(GOT_Form.FormDataSourceRoot formDataSource, QueryTable queryTable) {
        // Querying a data source that never received rows returns an empty list and does not
        // create a cache.
        Cache cache = this.getCache(formDataSource, false);
        if (cache == null) {
            // 未进行创建
            return Collections.emptyList();
        }
        // When no order is given, a RecId order item is added to the caller's queryTable itself,
        // so that object still carries the item after this call returns.
        if (queryTable.queryOrderBy.isEmpty()) {
            // 默认按加载Id（隐藏主键）进行排序
            queryTable.createOrderByItem("RecId");
        }
        // This is the same parse-and-rename sequence as in cleanData. The renaming must run before
        // buildPredicate, which reads names when it builds the IS, IN and BETWEEN predicates.
        QueryHqlObject queryObject = QueryBuilder.createQueryHqlObject(queryTable);
        SQLSelectStatement statement = (SQLSelectStatement) SQLUtils.parseSingleStatement(queryObject.hql, JdbcConstants.MYSQL);
        statement.accept(new SQLASTVisitor() {
            @Override
            public void endVisit(SQLPropertyExpr x) {
                x.setName(StringHelper.lowerFirst(x.getName()));
            }
        });
        Predicate<Map<String, Object>> wherePredicate = buildPredicate(statement.getSelect().getQueryBlock().getWhere(), queryObject.params == null ? Collections.emptyMap() : queryObject.params);
        // Every cache key is scanned. Keys whose entries expired or were removed after getKeys
        // returned give null from get and are dropped before the cast.
        Stream<Map<String, Object>> stream = cache.getKeys().stream()
                .filter(cacheKey -> cache.get(cacheKey) != null)
                .map(cacheKey -> (Map<String, Object>) cache.get(cacheKey).getValue())
                .filter(wherePredicate);
        // Sorting happens after filtering, so only matching rows are compared.
        SQLOrderBy orderBy = statement.getSelect().getQueryBlock().getOrderBy();
        if (orderBy != null) {
            stream = stream.sorted(buildComparator(orderBy));
        }
        // Only the list is made read-only; the row maps in it are not wrapped.
        List<Map<String, Object>> dataList = stream.collect(Collectors.toList());
        return Collections.unmodifiableList(dataList);
    }

    /**
     * 查询临时表的数据
     *
     * @param formDataSource
     * @param wherePredicate
     * @return
     */
    @Override
    public List<Map<String, Object>> queryData(GOT_Form.FormDataSourceRoot formDataSource, Predicate<Map<String, Object>> wherePredicate) {
        // Unlike the QueryTable overload, this one applies no ordering. Rows come back in the
        // order of the cache's key list, and the returned list is not read-only.
        Cache cache = this.getCache(formDataSource, false);
        if (cache == null) {
            // 未进行创建
            return Collections.emptyList();
        }
        // A null predicate counts as match-all here, whereas cleanData rejects it.
        return (List<Map<String, Object>>) cache.getKeys().stream()
                .filter(cacheKey -> cache.get(cacheKey) != null)
                .map(cacheKey -> (Map<String, Object>) cache.get(cacheKey).getValue())
                .filter(wherePredicate == null ? r -> true : wherePredicate)
                .collect(Collectors.toList());
    }

    /**
     * Filters and sorts like queryData, then optionally cuts out one page. maxCounts is the number
     * of rows matching the WHERE clause before paging, and recordCounts is the number on the
     * returned page. For example, 57 matches with startIndex 20 and pageSize 10 give maxCounts 57,
     * recordCounts 10 and rows 21 to 30 of the sorted list.
     */
    @Override
    public FormDataSourceGroupResult executeQuery(GOT_Form.FormDataSourceRoot formDataSource, QueryTable queryTable, boolean dataPaging, int startIndex, int pageSize, boolean fromFirst) {
        FormDataSourceGroupResult result = new FormDataSourceGroupResult();
        Cache cache = this.getCache(formDataSource, false);
        // A cache that is missing, or whose status is no longer alive, is answered with an empty
        // result where both counts are zero.
        if (cache == null || !cache.getStatus().equals(Status.STATUS_ALIVE)) {
            // 未进行创建
            result.dataResult = Collections.emptyList();
            result.recordCounts = 0;
            result.maxCounts = 0;
            return result;
        }
        // As in queryData, the default RecId order item is added to the caller's queryTable
        // object.
        if (queryTable.queryOrderBy.isEmpty()) {
            // 默认按加载Id（隐藏主键）进行排序
            queryTable.createOrderByItem("RecId");
        }
        // The query is parsed and its property names passed through lowerFirst before the
        // predicate and comparator are built from the statement.
        QueryHqlObject queryObject = QueryBuilder.createQueryHqlObject(queryTable);
        SQLSelectStatement statement = (SQLSelectStatement) SQLUtils.parseSingleStatement(queryObject.hql, JdbcConstants.MYSQL);
        statement.accept(new SQLASTVisitor() {
            @Override
            public void endVisit(SQLPropertyExpr x) {
                x.setName(StringHelper.lowerFirst(x.getName()));
            }
        });
        Predicate<Map<String, Object>> wherePredicate = buildPredicate(statement.getSelect().getQueryBlock().getWhere(), queryObject.params == null ? Collections.emptyMap() : queryObject.params);
        Stream<Map<String, Object>> stream = cache.getKeys().stream()
                .filter(cacheKey -> cache.get(cacheKey) != null)
                .map(cacheKey -> (Map<String, Object>) cache.get(cacheKey).getValue())
                .filter(wherePredicate);
        SQLOrderBy orderBy = statement.getSelect().getQueryBlock().getOrderBy();
        if (orderBy != null) {
            stream = stream.sorted(buildComparator(orderBy));
        }
        List<Map<String, Object>> dataList = stream.collect(Collectors.toList());
        // The total is taken before skip and limit, so it counts every match and not just the
        // page.
        result.maxCounts = dataList.size();
        if (dataPaging) {
            // A startIndex past the end gives an empty page with maxCounts unchanged; for example,
            // startIndex 60 with 57 matches returns no rows. A negative startIndex or pageSize
            // makes skip or limit throw IllegalArgumentException.
            dataList = dataList.stream().skip(startIndex).limit(pageSize).collect(Collectors.toList());
        }
        result.dataResult = dataList;
        result.recordCounts = dataList.size();
        return result;
    }

    /**
     * 构建过滤器
     *
     * @param expression 条件表达式
     * @param params     参数表
     * @return 返回条件对象
     */
    private static Predicate<Map<String, Object>> buildPredicate(SQLExpr expression, Map<String, Object> params) {
        // Recursively turns a Druid WHERE tree into a row predicate. AND and OR combine the
        // predicates of their children. Comparison, LIKE, IS NULL, IN and BETWEEN leaves become
        // predicates that read one field and named parameters as each row is tested. A null tree
        // means there is no WHERE clause and matches every row. Recognised shapes it cannot
        // evaluate, such as a field compared with a literal, fall through to a predicate that
        // matches nothing. An unknown expression class or binary operator throws while building.
        if (expression == null) {
            return row -> true;
        }
        if (expression instanceof SQLBinaryOpExpr) {
            SQLBinaryOpExpr binaryOpExpr = (SQLBinaryOpExpr) expression;
            SQLExpr leftExpression = binaryOpExpr.getLeft();
            SQLBinaryOperator operator = binaryOpExpr.getOperator();
            SQLExpr rightExpression = binaryOpExpr.getRight();
            // Both sides are built right away, so an unknown operator anywhere in the tree throws
            // before any row is read. The combined predicate short-circuits, so the right side is
            // not tested when the left is false.
            if (operator == SQLBinaryOperator.BooleanAnd) {
                Predicate<Map<String, Object>> leftPredicate = buildPredicate(leftExpression, params);
                Predicate<Map<String, Object>> rightPredicate = buildPredicate(rightExpression, params);
                return leftPredicate.and(rightPredicate);
            } else if (operator == SQLBinaryOperator.BooleanOr) {
                // For OR the right side is only tested when the left side is false. A side that
                // matches nothing therefore leaves the other side to decide alone.
                Predicate<Map<String, Object>> leftPredicate = buildPredicate(leftExpression, params);
                Predicate<Map<String, Object>> rightPredicate = buildPredicate(rightExpression, params);
                return leftPredicate.or(rightPredicate);
            } else if (operator == SQLBinaryOperator.Equality                   // 等号
                    || operator == SQLBinaryOperator.NotEqual                   // !=
                    || operator == SQLBinaryOperator.LessThanOrGreater          // <>
                    || operator == SQLBinaryOperator.GreaterThan                // >
                    || operator == SQLBinaryOperator.GreaterThanOrEqual         // >=
                    || operator == SQLBinaryOperator.LessThan                   // <
                    || operator == SQLBinaryOperator.LessThanOrEqual) {         // <=
                // Only a comparison between a field and a named parameter gets a real predicate.
                // The parameter must be written :name, because the leading colon is stripped to
                // find the value in params.
                if (!(leftExpression instanceof SQLPropertyExpr) || !(rightExpression instanceof SQLVariantRefExpr)) {
                    // Where条件左右为字段与参数关联的关系，暂不支持其他格式
                } else {
                    SQLVariantRefExpr variantRefExpr = (SQLVariantRefExpr) rightExpression;
                    // A parameter that does not start with a colon, such as a positional one, is
                    // rejected when the predicate is built, not for each row.
                    if (!variantRefExpr.getName().startsWith(":")) {
                        throw new ERPException(ERPExceptionType.ERROR, "只支持实名参数形式查询");
                    }
                    // The raw Predicate does its work through test, which casts each row and hands
                    // it to evaluate.
                    return new Predicate() {
                        public boolean evaluate(Map<String, Object> dataMap) {
                            // The field is looked up for each row. With a plain alias owner the
                            // field is a key of the row itself. With an alias.parent owner, the
                            // field is read from the nested map stored under parent.
                            SQLPropertyExpr propertyExpr = (SQLPropertyExpr) leftExpression;
                            String propertyName = propertyExpr.getName();
                            // 判断字段情况
                            SQLExpr owner = propertyExpr.getOwner();
                            Object dataValue;
                            if (owner instanceof SQLIdentifierExpr) {
                                // A $ in the name is turned into a dotted key: the part before the
                                // first $ has its underscores turned into dots, then the rest is
                                // appended. For example, sales_line$amount becomes
                                // sales.line.amount.
                                if (propertyName.contains("$")) {
                                    // 本体类型字段转换成虚拟字段名
                                    propertyName = String.format("%s.%s",
                                            propertyName.substring(0, propertyName.indexOf("$")).replace("_", "."),
                                            propertyName.substring(propertyName.indexOf("$") + 1));
                                }
                                // A row without the key throws rather than counting as a
                                // non-match. Every cached row must therefore carry every field the
                                // query names, even if its value is null.
                                if (!dataMap.containsKey(propertyName)) {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("无效的字段名称：%s", propertyName));
                                }
                                dataValue = dataMap.get(propertyName);
                            } else if (owner instanceof SQLPropertyExpr) {
                                // The parent key is the owner's text after its first dot; for
                                // example, an owner printed as t.customer gives customer. A null
                                // value under that key makes the field value null rather than
                                // raising an error.
                                String parentPropertyName = owner.toString().substring(owner.toString().indexOf(".") + 1);
                                if (!dataMap.containsKey(parentPropertyName)) {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("无效的字段名称：%s", parentPropertyName));
                                }
                                dataValue = dataMap.get(parentPropertyName) == null ? null : ((Map) dataMap.get(parentPropertyName)).get(propertyName);
                            } else {
                                throw new ERPException(ERPExceptionType.ERROR, String.format("排序表达式暂不支持：%s", propertyExpr.toString()));
                            }
                            // 判断参数情况
                            String paramName = variantRefExpr.getName().substring(1);
                            // The parameter is looked up for each row, so a missing one fails on
                            // the first row tested, and an empty cache never reports it.
                            if (params == null
                                    || !params.containsKey(paramName)) {
                                throw new ERPException(ERPExceptionType.ERROR, String.format("无效的查询参数：%s", paramName));
                            }
                            Object paramValue = params.get(paramName);
                            // Each supported field type requires a parameter of exactly the same
                            // class. For example, a Long field compared with an Integer parameter
                            // throws a type-mismatch error.
                            if (dataValue instanceof String) {
                                if (!(paramValue instanceof String)) {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), paramValue.getClass().getSimpleName()));
                                }
                                String actualDataValue = (String) dataValue;
                                String actualParamValue = (String) paramValue;
                                // Strings support only equality and inequality, compared
                                // case-sensitively. Ordering operators on a String field fall
                                // through and match nothing.
                                if (operator == SQLBinaryOperator.Equality) {
                                    return actualDataValue.equals(actualParamValue);
                                } else if (operator == SQLBinaryOperator.NotEqual || operator == SQLBinaryOperator.LessThanOrGreater) {
                                    return !actualDataValue.equals(actualParamValue);
                                }
                            } else if (dataValue instanceof Long) {
                                if (!(paramValue instanceof Long)) {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), paramValue.getClass().getSimpleName()));
                                }
                                // Long, Integer, BigDecimal and the three java.sql date and time
                                // types support all six comparison operators.
                                long actualDataValue = (Long) dataValue;
                                long actualParamValue = (Long) paramValue;
                                if (operator == SQLBinaryOperator.Equality) {
                                    return actualDataValue == actualParamValue;
                                } else if (operator == SQLBinaryOperator.NotEqual || operator == SQLBinaryOperator.LessThanOrGreater) {
                                    return actualDataValue != actualParamValue;
                                } else if (operator == SQLBinaryOperator.GreaterThan) {
                                    return actualDataValue > actualParamValue;
                                } else if (operator == SQLBinaryOperator.GreaterThanOrEqual) {
                                    return actualDataValue >= actualParamValue;
                                } else if (operator == SQLBinaryOperator.LessThan) {
                                    return actualDataValue < actualParamValue;
                                } else if (operator == SQLBinaryOperator.LessThanOrEqual) {
                                    return actualDataValue <= actualParamValue;
                                }
                            } else if (dataValue instanceof BigDecimal) {
                                if (!(paramValue instanceof BigDecimal)) {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), paramValue.getClass().getSimpleName()));
                                }
                                // BigDecimal is compared with compareTo rather than equals, so 1.0
                                // and 1.00 count as equal.
                                BigDecimal actualDataValue = (BigDecimal) dataValue;
                                BigDecimal actualParamValue = (BigDecimal) paramValue;
                                if (operator == SQLBinaryOperator.Equality) {
                                    return actualDataValue.compareTo(actualParamValue) == 0;
                                } else if (operator == SQLBinaryOperator.NotEqual || operator == SQLBinaryOperator.LessThanOrGreater) {
                                    return actualDataValue.compareTo(actualParamValue) != 0;
                                } else if (operator == SQLBinaryOperator.GreaterThan) {
                                    return actualDataValue.compareTo(actualParamValue) > 0;
                                } else if (operator == SQLBinaryOperator.GreaterThanOrEqual) {
                                    return actualDataValue.compareTo(actualParamValue) >= 0;
                                } else if (operator == SQLBinaryOperator.LessThan) {
                                    return actualDataValue.compareTo(actualParamValue) < 0;
                                } else if (operator == SQLBinaryOperator.LessThanOrEqual) {
                                    return actualDataValue.compareTo(actualParamValue) <= 0;
                                }
                            } else if (dataValue instanceof Date) {
                                if (!(paramValue instanceof Date)) {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), paramValue.getClass().getSimpleName()));
                                }
                                // Date, Time and Timestamp are compared through compareTo on their
                                // millisecond values. Timestamp also takes its nanoseconds into
                                // account.
                                Date actualDataValue = (Date) dataValue;
                                Date actualParamValue = (Date) paramValue;
                                if (operator == SQLBinaryOperator.Equality) {
                                    return actualDataValue.compareTo(actualParamValue) == 0;
                                } else if (operator == SQLBinaryOperator.NotEqual || operator == SQLBinaryOperator.LessThanOrGreater) {
                                    return actualDataValue.compareTo(actualParamValue) != 0;
                                } else if (operator == SQLBinaryOperator.GreaterThan) {
                                    return actualDataValue.compareTo(actualParamValue) > 0;
                                } else if (operator == SQLBinaryOperator.GreaterThanOrEqual) {
                                    return actualDataValue.compareTo(actualParamValue) >= 0;
                                } else if (operator == SQLBinaryOperator.LessThan) {
                                    return actualDataValue.compareTo(actualParamValue) < 0;
                                } else if (operator == SQLBinaryOperator.LessThanOrEqual) {
                                    return actualDataValue.compareTo(actualParamValue) <= 0;
                                }
                            } else if (dataValue instanceof Time) {
                                if (!(paramValue instanceof Time)) {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), paramValue.getClass().getSimpleName()));
                                }
                                Time actualDataValue = (Time) dataValue;
                                Time actualParamValue = (Time) paramValue;
                                if (operator == SQLBinaryOperator.Equality) {
                                    return actualDataValue.compareTo(actualParamValue) == 0;
                                } else if (operator == SQLBinaryOperator.NotEqual || operator == SQLBinaryOperator.LessThanOrGreater) {
                                    return actualDataValue.compareTo(actualParamValue) != 0;
                                } else if (operator == SQLBinaryOperator.GreaterThan) {
                                    return actualDataValue.compareTo(actualParamValue) > 0;
                                } else if (operator == SQLBinaryOperator.GreaterThanOrEqual) {
                                    return actualDataValue.compareTo(actualParamValue) >= 0;
                                } else if (operator == SQLBinaryOperator.LessThan) {
                                    return actualDataValue.compareTo(actualParamValue) < 0;
                                } else if (operator == SQLBinaryOperator.LessThanOrEqual) {
                                    return actualDataValue.compareTo(actualParamValue) <= 0;
                                }
                            } else if (dataValue instanceof Timestamp) {
                                if (!(paramValue instanceof Timestamp)) {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), paramValue.getClass().getSimpleName()));
                                }
                                Timestamp actualDataValue = (Timestamp) dataValue;
                                Timestamp actualParamValue = (Timestamp) paramValue;
                                if (operator == SQLBinaryOperator.Equality) {
                                    return actualDataValue.compareTo(actualParamValue) == 0;
                                } else if (operator == SQLBinaryOperator.NotEqual || operator == SQLBinaryOperator.LessThanOrGreater) {
                                    return actualDataValue.compareTo(actualParamValue) != 0;
                                } else if (operator == SQLBinaryOperator.GreaterThan) {
                                    return actualDataValue.compareTo(actualParamValue) > 0;
                                } else if (operator == SQLBinaryOperator.GreaterThanOrEqual) {
                                    return actualDataValue.compareTo(actualParamValue) >= 0;
                                } else if (operator == SQLBinaryOperator.LessThan) {
                                    return actualDataValue.compareTo(actualParamValue) < 0;
                                } else if (operator == SQLBinaryOperator.LessThanOrEqual) {
                                    return actualDataValue.compareTo(actualParamValue) <= 0;
                                }
                            } else if (dataValue instanceof Boolean) {
                                if (!(paramValue instanceof Boolean)) {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), paramValue.getClass().getSimpleName()));
                                }
                                // Booleans, like Strings, support only = and != or <>.
                                boolean actualDataValue = (Boolean) dataValue;
                                boolean actualParamValue = (Boolean) paramValue;
                                if (operator == SQLBinaryOperator.Equality) {
                                    return actualDataValue == actualParamValue;
                                } else if (operator == SQLBinaryOperator.NotEqual || operator == SQLBinaryOperator.LessThanOrGreater) {
                                    return actualDataValue != actualParamValue;
                                }
                            } else if (dataValue instanceof Integer) {
                                if (!(paramValue instanceof Integer)) {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), paramValue.getClass().getSimpleName()));
                                }
                                int actualDataValue = (Integer) dataValue;
                                int actualParamValue = (Integer) paramValue;
                                if (operator == SQLBinaryOperator.Equality) {
                                    return actualDataValue == actualParamValue;
                                } else if (operator == SQLBinaryOperator.NotEqual || operator == SQLBinaryOperator.LessThanOrGreater) {
                                    return actualDataValue != actualParamValue;
                                } else if (operator == SQLBinaryOperator.GreaterThan) {
                                    return actualDataValue > actualParamValue;
                                } else if (operator == SQLBinaryOperator.GreaterThanOrEqual) {
                                    return actualDataValue >= actualParamValue;
                                } else if (operator == SQLBinaryOperator.LessThan) {
                                    return actualDataValue < actualParamValue;
                                } else if (operator == SQLBinaryOperator.LessThanOrEqual) {
                                    return actualDataValue <= actualParamValue;
                                }
                            }
                            // Reached for a null field value, for a field type outside the checked
                            // list, or for an operator the type does not support. Each of these
                            // counts as a non-match.
                            return false;
                        }

                        @Override
                        public boolean test(Object o) {
                            return evaluate((Map<String, Object>) o);
                        }
                    };
                }
            } else if (operator == SQLBinaryOperator.Like                    // like
                    || operator == SQLBinaryOperator.NotLike) {              // not like
                // LIKE and NOT LIKE follow the same field and named-parameter rules as the
                // comparison branch, but only String fields are matched.
                if (!(leftExpression instanceof SQLPropertyExpr) || !(rightExpression instanceof SQLVariantRefExpr)) {
                    // Where条件左右为字段与参数关联的关系，暂不支持其他格式
                } else {
                    SQLVariantRefExpr variantRefExpr = (SQLVariantRefExpr) rightExpression;
                    if (!variantRefExpr.getName().startsWith(":")) {
                        throw new ERPException(ERPExceptionType.ERROR, "只支持实名参数形式查询");
                    }
                    return new Predicate() {
                        public boolean evaluate(Map<String, Object> dataMap) {
                            SQLPropertyExpr propertyExpr = (SQLPropertyExpr) leftExpression;
                            String propertyName = propertyExpr.getName();
                            // 判断字段情况
                            SQLExpr owner = propertyExpr.getOwner();
                            Object dataValue;
                            if (owner instanceof SQLIdentifierExpr) {
                                if (propertyName.contains("$")) {
                                    // 本体类型字段转换成虚拟字段名
                                    propertyName = String.format("%s.%s",
                                            propertyName.substring(0, propertyName.indexOf("$")).replace("_", "."),
                                            propertyName.substring(propertyName.indexOf("$") + 1));
                                }
                                // Unlike the comparison branch, this one also reports a null row
                                // as an unknown field.
                                if (dataMap == null || !dataMap.containsKey(propertyName)) {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("无效的字段名称：%s", propertyName));
                                }
                                dataValue = dataMap.get(propertyName);
                            } else if (owner instanceof SQLPropertyExpr) {
                                String parentPropertyName = owner.toString().substring(owner.toString().indexOf(".") + 1);
                                if (dataMap == null || !dataMap.containsKey(parentPropertyName)) {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("无效的字段名称：%s", parentPropertyName));
                                }
                                dataValue = dataMap.get(parentPropertyName) == null ? null : ((Map) dataMap.get(parentPropertyName)).get(propertyName);
                            } else {
                                throw new ERPException(String.format("暂不支持的where表达式格式：%s", leftExpression.toString()));
                            }
                            // 判断参数情况
                            String paramName = variantRefExpr.getName().substring(1);
                            if (params == null
                                    || !params.containsKey(paramName)) {
                                throw new ERPException(ERPExceptionType.ERROR, String.format("无效的查询参数：%s", paramName));
                            }
                            Object paramValue = params.get(paramName);
                            if (dataValue instanceof String) {
                                if (!(paramValue instanceof String)) {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), paramValue.getClass().getSimpleName()));
                                }
                                String actualDataValue = (String) dataValue;
                                String actualParamValue = (String) paramValue;
                                // 参数按字面匹配，%作为通配符，_匹配单个字符
                                String regex = Pattern.quote(actualParamValue).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                                // Pattern.quote wraps the parameter in \Q...\E. Each % or _ closes
                                // the quote, inserts .* or . and reopens it, so all other regex
                                // characters stay literal. For example, ab%c_ matches abXYZcQ but
                                // not abc. matches needs the whole value to match, as SQL LIKE
                                // does.
                                if (operator == SQLBinaryOperator.Like) {
                                    return actualDataValue.matches(regex);
                                } else if (operator == SQLBinaryOperator.NotLike) {
                                    return !actualDataValue.matches(regex);
                                }
                            }
                            // A field value that is null or not a String matches neither LIKE nor
                            // NOT LIKE.
                            return false;
                        }

                        @Override
                        public boolean test(Object o) {
                            return evaluate((Map<String, Object>) o);
                        }
                    };
                }
            } else if (operator == SQLBinaryOperator.Is                      // IS
                    || operator == SQLBinaryOperator.IsNot) {                // IS NOT
                // IS and IS NOT are only handled with a field on the left. The field name is read
                // once, when the predicate is built, and no owner or $ rewriting is applied. Only
                // a direct key of the row is checked.
                if (leftExpression instanceof SQLPropertyExpr) {
                    SQLPropertyExpr propertyExpr = (SQLPropertyExpr) leftExpression;
                    String propertyName = propertyExpr.getName();
                    // Any other right-hand side falls through to the predicate that matches
                    // nothing.
                    if (rightExpression instanceof SQLNullExpr) {
                        return new Predicate() {
                            public boolean evaluate(Map<String, Object> dataMap) {
                                // The key must exist even if its value is null. A missing key
                                // throws rather than counting as IS NULL.
                                if (dataMap == null || !dataMap.containsKey(propertyName)) {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("无效的字段名称：%s", propertyName));
                                }
                                Object dataValue = dataMap.get(propertyName);
                                if (operator == SQLBinaryOperator.Is) {
                                    return dataValue == null;
                                } else if (operator == SQLBinaryOperator.IsNot) {
                                    return dataValue != null;
                                }
                                return false;
                            }

                            @Override
                            public boolean test(Object o) {
                                return evaluate((Map<String, Object>) o);
                            }
                        };
                    }
                }
            } else {
                // Operators other than AND, OR, the comparisons, LIKE and IS fail when the
                // predicate is built, before any row is read.
                throw new ERPException(ERPExceptionType.ERROR, String.format("无法识别的二进制操作符：%s", binaryOpExpr.getOperator().toString()));
            }
        } else if (expression instanceof SQLInListExpr) {
            // IN and NOT IN read the field as a direct key of the row, with no owner or $
            // handling, and only when the field is a property expression.
            SQLInListExpr inListExpr = (SQLInListExpr) expression;
            SQLExpr expr = inListExpr.getExpr();
            if (expr instanceof SQLPropertyExpr) {
                SQLPropertyExpr propertyExpr = (SQLPropertyExpr) expr;
                String propertyName = propertyExpr.getName();
                // 目标列仅支持参数
                List<SQLVariantRefExpr> targetList = inListExpr.getTargetList().stream()
                        .filter(item -> item instanceof SQLVariantRefExpr)
                        .map(item -> (SQLVariantRefExpr) item)
                        .collect(Collectors.toList());
                // The list must hold only parameters; a single literal in it throws while
                // building.
                if (targetList.size() != inListExpr.getTargetList().size()) {
                    throw new ERPException("此情况暂不支持");
                }
                return new Predicate() {
                    public boolean evaluate(Map<String, Object> dataMap) {
                        if (dataMap == null || !dataMap.containsKey(propertyName)) {
                            throw new ERPException(ERPExceptionType.ERROR, String.format("无效的字段名称：%s", propertyName));
                        }
                        Object dataValue = dataMap.get(propertyName);
                        // Every parameter value is resolved for every row, so a missing parameter
                        // throws even when an earlier one would already match.
                        List<Object> paramValues = new ArrayList<>();
                        for (SQLVariantRefExpr variantRefExpr : targetList) {
                            String paramName = variantRefExpr.getName().substring(1);
                            if (params == null
                                    || !params.containsKey(paramName)) {
                                throw new ERPException(ERPExceptionType.ERROR, String.format("无效的查询参数：%s", paramName));
                            }
                            paramValues.add(params.get(paramName));
                        }
                        long matchCount = paramValues.stream()
                                .filter(paramValue -> {
                                    // Unlike =, a type mismatch here is not an error: a parameter
                                    // of another class just fails to match that element. Strings
                                    // are compared ignoring case, so a parameter value ABC matches
                                    // a field value abc, although = would not.
                                    if (dataValue instanceof String) {
                                        if ((paramValue instanceof String)) {
                                            String actualDataValue = (String) dataValue;
                                            String actualParamValue = (String) paramValue;
                                            return actualDataValue.equalsIgnoreCase(actualParamValue);
                                        }
                                    } else if (dataValue instanceof Long) {
                                        if ((paramValue instanceof Long)) {
                                            long actualDataValue = (Long) dataValue;
                                            long actualParamValue = (Long) paramValue;
                                            return actualDataValue == actualParamValue;
                                        }
                                    } else if (dataValue instanceof BigDecimal) {
                                        if ((paramValue instanceof BigDecimal)) {
                                            BigDecimal actualDataValue = (BigDecimal) dataValue;
                                            BigDecimal actualParamValue = (BigDecimal) paramValue;
                                            return actualDataValue.compareTo(actualParamValue) == 0;
                                        }
                                    } else if (dataValue instanceof Date) {
                                        if ((paramValue instanceof Date)) {
                                            Date actualDataValue = (Date) dataValue;
                                            Date actualParamValue = (Date) paramValue;
                                            return actualDataValue.compareTo(actualParamValue) == 0;
                                        }
                                    } else if (dataValue instanceof Time) {
                                        if ((paramValue instanceof Time)) {
                                            Time actualDataValue = (Time) dataValue;
                                            Time actualParamValue = (Time) paramValue;
                                            return actualDataValue.compareTo(actualParamValue) == 0;
                                        }
                                    } else if (dataValue instanceof Timestamp) {
                                        if ((paramValue instanceof Timestamp)) {
                                            Timestamp actualDataValue = (Timestamp) dataValue;
                                            Timestamp actualParamValue = (Timestamp) paramValue;
                                            return actualDataValue.compareTo(actualParamValue) == 0;
                                        }
                                    } else if (dataValue instanceof Boolean) {
                                        if ((paramValue instanceof Boolean)) {
                                            boolean actualDataValue = (Boolean) dataValue;
                                            boolean actualParamValue = (Boolean) paramValue;
                                            return actualDataValue == actualParamValue;
                                        }
                                    } else if (dataValue instanceof Integer) {
                                        if ((paramValue instanceof Integer)) {
                                            int actualDataValue = (Integer) dataValue;
                                            int actualParamValue = (Integer) paramValue;
                                            return actualDataValue == actualParamValue;
                                        }
                                    }
                                    return false;
                                })
                                .count();
                        // A row with a null field value or an unsupported type matches no element.
                        // IN therefore excludes it, and NOT IN includes it.
                        return inListExpr.isNot() ? matchCount <= 0 : matchCount > 0;
                    }

                    @Override
                    public boolean test(Object o) {
                        return evaluate((Map<String, Object>) o);
                    }
                };
            }
        } else if (expression instanceof SQLBetweenExpr) {
            SQLBetweenExpr betweenExpr = (SQLBetweenExpr) expression;
            SQLExpr testExpr = betweenExpr.getTestExpr();
            SQLExpr beginExpr = betweenExpr.getBeginExpr();
            SQLExpr endExpr = betweenExpr.getEndExpr();
            // BETWEEN needs a field and two named parameters. Literal bounds, or a test expression
            // that is not a field, fall through to the predicate that matches nothing. The field
            // is a direct key with no owner or $ handling.
            if (testExpr instanceof SQLPropertyExpr) {
                SQLPropertyExpr propertyExpr = (SQLPropertyExpr) testExpr;
                String propertyName = propertyExpr.getName();
                if (!(beginExpr instanceof SQLVariantRefExpr) || !(endExpr instanceof SQLVariantRefExpr)) {
                    // SQLIdentifierExpr 或者其他形式的表达式暂不处理
                } else {
                    SQLVariantRefExpr beginVariantRefExpr = (SQLVariantRefExpr) beginExpr;
                    SQLVariantRefExpr endVariantRefExpr = (SQLVariantRefExpr) endExpr;
                    // Both bounds must be colon-named parameters; positional bounds throw while
                    // building.
                    if (!beginVariantRefExpr.getName().startsWith(":") || !endVariantRefExpr.getName().startsWith(":")) {
                        throw new ERPException(ERPExceptionType.ERROR, "只支持实名参数形式查询");
                    }
                    return new Predicate() {
                        public boolean evaluate(Map<String, Object> dataMap) {
                            if (dataMap == null || !dataMap.containsKey(propertyName)) {
                                throw new ERPException(ERPExceptionType.ERROR, String.format("无效的字段名称：%s", propertyName));
                            }
                            String beginParamName = beginVariantRefExpr.getName().substring(1);
                            String endParamName = endVariantRefExpr.getName().substring(1);
                            if (params == null
                                    || !params.containsKey(beginParamName)) {
                                throw new ERPException(ERPExceptionType.ERROR, String.format("无效的查询参数：%s", beginParamName));
                            }
                            if (params == null
                                    || !params.containsKey(endParamName)) {
                                throw new ERPException(ERPExceptionType.ERROR, String.format("无效的查询参数：%s", endParamName));
                            }
                            // inRang stays null for String, Integer, Boolean or null field values,
                            // and null ends as false. Such rows are left out by both BETWEEN and
                            // NOT BETWEEN.
                            Boolean inRang = null;
                            Object dataValue = dataMap.get(propertyName);
                            Object beginParamValue = params.get(beginParamName);
                            Object endParamValue = params.get(endParamName);
                            if (dataValue instanceof Long) {
                                if (!(beginParamValue instanceof Long)) {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), beginParamValue.getClass().getSimpleName()));
                                }
                                if (!(endParamValue instanceof Long)) {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), endParamValue.getClass().getSimpleName()));
                                }
                                long actualDataValue = (Long) dataValue;
                                long actualBeginParamValue = (Long) beginParamValue;
                                long actualEndParamValue = (Long) endParamValue;
                                // Both bounds are inclusive: with begin 1 and end 5, the values 1
                                // and 5 are in range and 6 is not. If begin is above end, no value
                                // is in range.
                                inRang = (actualDataValue >= actualBeginParamValue && actualDataValue <= actualEndParamValue);
                            } else if (dataValue instanceof BigDecimal) {
                                if (!(beginParamValue instanceof BigDecimal)) {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), beginParamValue.getClass().getSimpleName()));
                                }
                                if (!(endParamValue instanceof BigDecimal)) {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), endParamValue.getClass().getSimpleName()));
                                }
                                BigDecimal actualDataValue = (BigDecimal) dataValue;
                                BigDecimal actualBeginParamValue = (BigDecimal) beginParamValue;
                                BigDecimal actualEndParamValue = (BigDecimal) endParamValue;
                                inRang = (actualDataValue.compareTo(actualBeginParamValue) >= 0
                                        && actualDataValue.compareTo(actualEndParamValue) <= 0);
                            } else if (dataValue instanceof Date) {
                                if (!(beginParamValue instanceof Date)) {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), beginParamValue.getClass().getSimpleName()));
                                }
                                if (!(endParamValue instanceof Date)) {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), endParamValue.getClass().getSimpleName()));
                                }
                                Date actualDataValue = (Date) dataValue;
                                Date actualBeginParamValue = (Date) beginParamValue;
                                Date actualEndParamValue = (Date) endParamValue;
                                inRang = (actualDataValue.compareTo(actualBeginParamValue) >= 0
                                        && actualDataValue.compareTo(actualEndParamValue) <= 0);
                            } else if (dataValue instanceof Time) {
                                if (!(beginParamValue instanceof Time)) {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), beginParamValue.getClass().getSimpleName()));
                                }
                                if (!(endParamValue instanceof Time)) {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), endParamValue.getClass().getSimpleName()));
                                }
                                Time actualDataValue = (Time) dataValue;
                                Time actualBeginParamValue = (Time) beginParamValue;
                                Time actualEndParamValue = (Time) endParamValue;
                                inRang = (actualDataValue.compareTo(actualBeginParamValue) >= 0
                                        && actualDataValue.compareTo(actualEndParamValue) <= 0);
                            } else if (dataValue instanceof Timestamp) {
                                if (!(beginParamValue instanceof Timestamp)) {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), beginParamValue.getClass().getSimpleName()));
                                }
                                if (!(endParamValue instanceof Timestamp)) {
                                    throw new ERPException(ERPExceptionType.ERROR, String.format("数据类型不匹配：字段类型%s，参数类型%s", dataValue.getClass().getName(), endParamValue.getClass().getSimpleName()));
                                }
                                Timestamp actualDataValue = (Timestamp) dataValue;
                                Timestamp actualBeginParamValue = (Timestamp) beginParamValue;
                                Timestamp actualEndParamValue = (Timestamp) endParamValue;
                                inRang = (actualDataValue.compareTo(actualBeginParamValue) >= 0
                                        && actualDataValue.compareTo(actualEndParamValue) <= 0);
                            }
                            // NOT BETWEEN only inverts a result that was actually computed; with
                            // begin 1 and end 5, a value of 6 matches NOT BETWEEN.
                            return inRang != null && (betweenExpr.isNot() ? !inRang : inRang);
                        }

                        @Override
                        public boolean test(Object o) {
                            return evaluate((Map<String, Object>) o);
                        }
                    };
                }
            }
        } else {
            // Any other expression class, such as a bare field reference or a function call,
            // throws while building.
            throw new ERPException(String.format("此情况暂不支持：%s", expression.getClass().getName()));
        }
        // Reached by the recognised but unsupported shapes noted above. Such a leaf matches no
        // row, and inside an AND it makes the whole AND false.
        return row -> false;
    }

    /**
     * 构建排序规则
     *
     * @param orderBy
     * @return
     */
    private static Comparator<Map<String, Object>> buildComparator(SQLOrderBy orderBy) {
        // Chains one comparator per ORDER BY item with thenComparing, so later items break ties
        // left by earlier ones. Items that are not property expressions are skipped. If none
        // remain, the method returns null.
        Comparator<Map<String, Object>> orderByComparator = null;
        List<SQLSelectOrderByItem> orderByItems = orderBy.getItems();
        for (SQLSelectOrderByItem orderByItem : orderByItems) {
            SQLExpr expr = orderByItem.getExpr();
            if (expr instanceof SQLPropertyExpr) {
                Comparator<Map<String, Object>> comparator = new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                        // The name is worked out on every comparison, with the same $ rewriting
                        // and nested-owner rules as the comparison predicates.
                        String propertyName = ((SQLPropertyExpr) expr).getName();
                        Object dataValue1 = null, dataValue2 = null;
                        SQLExpr owner = ((SQLPropertyExpr) expr).getOwner();
                        if (owner instanceof SQLIdentifierExpr) {
                            if (propertyName.contains("$")) {
                                // 本体类型字段转换成虚拟字段名
                                propertyName = String.format("%s.%s",
                                        propertyName.substring(0, propertyName.indexOf("$")).replace("_", "."),
                                        propertyName.substring(propertyName.indexOf("$") + 1));
                            }
                            // Both rows must contain the key, even if the value is null. A row
                            // missing it stops the whole sort with an error.
                            if (!o1.containsKey(propertyName) || !o2.containsKey(propertyName)) {
                                throw new ERPException(ERPExceptionType.ERROR, String.format("无效的字段名称：%s", propertyName));
                            }
                            dataValue1 = o1.get(propertyName);
                            dataValue2 = o2.get(propertyName);
                        } else if (owner instanceof SQLPropertyExpr) {
                            String parentPropertyName = owner.toString().substring(owner.toString().indexOf(".") + 1);
                            if (!o1.containsKey(parentPropertyName) || !o2.containsKey(parentPropertyName)) {
                                throw new ERPException(ERPExceptionType.ERROR, String.format("无效的字段名称：%s", parentPropertyName));
                            }
                            // A null parent map leaves the field value null instead of failing.
                            if (((Map) o1.get(parentPropertyName)) != null) {
                                dataValue1 = ((Map) o1.get(parentPropertyName)).get(propertyName);
                            }
                            if (((Map) o2.get(parentPropertyName)) != null) {
                                dataValue2 = ((Map) o2.get(parentPropertyName)).get(propertyName);
                            }
                        } else {
                            throw new ERPException(ERPExceptionType.ERROR, String.format("排序表达式暂不支持：%s", expr.toString()));
                        }
                        // Under ASC, nulls sort before any value. DESC negates the result, so
                        // under DESC nulls sort last.
                        if (dataValue1 == null && dataValue2 != null) {
                            return -1;
                        } else if (dataValue1 != null && dataValue2 == null) {
                            return 1;
                        } else if (dataValue1 == null && dataValue2 == null) {
                            return 0;
                        }
                        // The two values must share a class or be related by inheritance; for
                        // example, a Long and an Integer in the same column throw.
                        if (dataValue1.getClass() != dataValue2.getClass()
                                && !dataValue1.getClass().isAssignableFrom(dataValue2.getClass())
                                && !dataValue2.getClass().isAssignableFrom(dataValue1.getClass())) {
                            throw new ERPException("数据结构错误，数据字段类型不一致");
                        }
                        int compare = 0;
                        // Comparable values use their natural order; any other value is compared
                        // by its toString text.
                        if (dataValue1 instanceof Comparable) {
                            compare = ((Comparable) dataValue1).compareTo(dataValue2);
                        } else {
                            compare = dataValue1.toString().compareTo(dataValue2.toString());
                        }
                        // Any ordering other than ASC or DESC makes this item report equal, which
                        // leaves the order to the next item.
                        SQLOrderingSpecification orderingSpecification = orderByItem.getType();
                        if (orderingSpecification == SQLOrderingSpecification.ASC) {
                            return compare;
                        } else if (orderingSpecification == SQLOrderingSpecification.DESC) {
                            return compare * -1;
                        }

                        return 0;
                    }
                };
                // The first property item starts the chain. For ORDER BY a DESC, b ASC, rows sort
                // by a descending and then by b ascending among rows with equal a.
                if (orderByComparator == null) {
                    orderByComparator = comparator;
                } else {
                    orderByComparator = orderByComparator.thenComparing(comparator);
                }
            }
        }
        return orderByComparator;
    }

    /**
     * 获取缓存
     *
     * @param formDataSource 窗体数据源
     * @param create         是否创建
     * @return
     */
    private Cache getCache(GOT_Form.FormDataSourceRoot formDataSource, boolean create) {
        // Rejects the data source only when it is neither of Temporary type nor bound to a
        // temporary table, so either condition alone is enough. The check runs before any cache
        // lookup, so a wrong data source throws even when create is false.
        GOT_Table table = formDataSource.getRefTable();
        if (formDataSource.getFormDataSourceType() != GOT_Property_FormDataSourceType.Temporary
                && !table.isTemporary()) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("数据源类型错误，仅支持临时表数据源进行此操作：formId=%s，formDataSourceId=%s", formDataSource.getForm().getId(), formDataSource.getId()));
        }
        // The name joins the form id, the data source id and the MD5 hex of the current session
        // id. Each user session therefore sees only its own rows for the same form data source,
        // and every call needs a current UserSession.
        String cacheName = String.format("%s-%s-%s", formDataSource.getForm().getId(), formDataSource.getId(), DigestUtils.md5Hex(UserSession.current().getUserSessionId()));
        // An existing cache is returned whatever create says; create only matters when no cache of
        // that name exists yet.
        if (cacheManager.cacheExists(cacheName)) {
            return cacheManager.getCache(cacheName);
        } else {
            Cache cache = null;
            if (create) {
                // The arguments are the name, 1000 entries in memory, overflow to disk, not
                // eternal, 1800 seconds to live and 1800 seconds idle. Once an entry expires, it
                // is gone from every later query and clean.
                cache = new Cache(cacheName, 1000, true, false, 1800, 1800);
                cacheManager.addCache(cache);
            }
            // With create false and no cache, the method returns null. Every reader treats null as
            // having no rows.
            return cache;
        }
    }
}
