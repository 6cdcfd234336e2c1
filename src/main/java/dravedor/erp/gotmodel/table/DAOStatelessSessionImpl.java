/*
 * Serves the DAO contract through a Hibernate StatelessSession taken from the current
 * DravedorSession, covering HQL queries, field-based finds, native SQL and record writes. Most
 * read paths run the same pipeline: check the statement text, create the query, bind positional or
 * named parameters, set paging, classify the return types as records or plain values, take an
 * UPGRADE lock when needed, then call doOpenFieldFormat on each record and releaseRecord on the
 * locked ones. Unpaged reads fetch maxPageSize + 1 rows so that an oversized result can be
 * detected and rejected instead of cut short. Locked reads and writes first require an open
 * transaction. The batch insert, update and delete methods build JDBC statements from table
 * metadata and compare the affected row count with the number of records.
 */
package dravedor.erp.gotmodel.table;

import edu.emory.mathcs.backport.java.util.Arrays;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.SysDebugHelper;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.data.DataArea;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.data.DravedorHibernateSessionFactory;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.EntityMode;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.impl.SessionFactoryImpl;
import org.hibernate.jdbc.JDBCContext;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.transform.ResultTransformer;
import org.hibernate.transform.Transformers;
import org.hibernate.type.EntityType;
import org.hibernate.type.Type;

/**
 * 基于StatelessSession实现的DAO接口
 * 
 */
public class DAOStatelessSessionImpl implements DAO
{
	/**
	 * 批量操作批尺寸
	 */
	private Long batchSize;

	/**
	 * 单次查询允许的最大的记录数（内部保护处理）
	 */
	private int maxPageSize;
	
	/**
	 * 默认的批尺寸
	 */
	private final static Long defaultBatchSize = 20L;
	
	/**
	 * 默认的单次查询的最大记录数
	 */
	private final static int defaultMaxPageSize = 60000;

	/**
	 * SQL语句的返回结果类型
	 */
	private enum ReturnType
	{
		/**
		 * 记录
		 */
		Records,
		/**
		 * 简单值
		 */
		Properties,
		/**
		 * 记录与简单值混合
		 */
		RecordsAndProperties
	}
	
	/**
	 * 获取记录锁的模式
	 */
	private enum UpdateMode
	{
		/**
		 * 加锁
		 */
		TRUE,
		/**
		 * 不加锁
		 */
		FALSE,
		/**
		 * 继承上下文
		 */
		InheritFromContext
	}

	/**
	 * 日志记录器
	 */
	private static Logger log = Logger.getLogger(DAOStatelessSessionImpl.class);

	/**
	 * StatelessSession的ID
	 */
	private final static String statelessSessionId = "6F9619FF-8B86-D011-B42D-00C04FC964FF";

	/**
	 * 构造函数
	 * 
	 * @param dataArea
	 *            数据区域的唯一标识
	 */
	public DAOStatelessSessionImpl(String dataArea)
	{
		// Both settings are read once from the "dao-configuration" section of the named data area,
		// and a missing property falls back to the static default. Only null is tested, so a
		// property that is present but not numeric makes parseLong or parseInt throw, and
		// construction fails.
		DataArea dataAreaEntity = ObjectContainer.getInstance(DataAreaManager.class).getDataArea(dataArea);
		String batchSizeString = dataAreaEntity.getConfiguration().getSection("dao-configuration")
				.getProperty("dravedor.framework.data.batch_size");
		if (batchSizeString != null)
		{
			// batchSize is the number of rows added to a JDBC batch before executeBatch runs in
			// the batch* methods. With the default of 20 and 45 records, flushes happen after rows
			// 20 and 40, and a final flush sends the remaining 5.
			batchSize = Long.parseLong(batchSizeString);
		}
		else
		{
			batchSize = defaultBatchSize;
		}
		// maxPageSize serves as both the largest explicit page a caller may ask for
		// (checkPageSize) and the overflow limit for unpaged reads (checkListSize,
		// checkFindResultSize).
		String maxPageSizeString = dataAreaEntity.getConfiguration().getSection("dao-configuration")
				.getProperty("dravedor.framework.data.max_page_size");
		if (maxPageSizeString != null)
		{
			maxPageSize = Integer.parseInt(maxPageSizeString);
		}
		else
		{
			maxPageSize = defaultMaxPageSize;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getMaxListSize()
	{
		// Returns the configured cap, not the size of any result.
		return maxPageSize;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("deprecation")
	@Deprecated
	@Override
	public List<?> getList(String hql)
	{
		return getList(hql, (Object[]) null);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("rawtypes")
	@Deprecated
	@Override
	public List getList(String hql, Object[] paramValues)
	{
		// The query built below is used only to inspect its return types. The chosen branch builds
		// and runs its own query, so the HQL is parsed twice. A result that mixes records and
		// plain values is rejected.
		SysDebugHelper.getInstance().hql("getList", hql, paramValues);

		checkQueryHql(hql);

		StatelessSession session = getStatelessSession();

		Query query = session.createQuery(hql);
		// Example: "select t, t.Name from X t" has one entity return and one value return, so it
		// is classed RecordsAndProperties and reaches the exception below.
		ReturnType returnType = detectResultType(query);
		if (returnType == ReturnType.Records)
		{
			// The records branch reads up to maxPageSize + 1 rows and throws when that limit is
			// reached. The properties branch stops at maxPageSize rows and raises no overflow
			// error.
			return getRecordsList(hql, paramValues);
		}
		else if (returnType == ReturnType.Properties)
		{
			return getPropertiesList(hql, paramValues);
		}
		else
		{
			// Thrown only when detectResultType has found both an entity and a non-entity return
			// type.
			throw new ERPException(ERPExceptionType.WARN, "根据开发规范不允许使用getList()方法获取对象（DravedorRecord子类）与简单值类型的混合结果！");
		}
	}

	/** {@inheritDoc} */
	@SuppressWarnings("rawtypes")
	@Deprecated
	@Override
	public List getList(String hql, Map<String, Object> params)
	{
		// Named-parameter twin of the Object[] version above, with the same dispatch on return
		// type.
		SysDebugHelper.getInstance().hql("getList", hql, params);

		checkQueryHql(hql);

		StatelessSession session = getStatelessSession();

		Query query = session.createQuery(hql);
		ReturnType returnType = detectResultType(query);
		if (returnType == ReturnType.Records)
		{
			return getRecordsList(hql, params);
		}
		else if (returnType == ReturnType.Properties)
		{
			return getPropertiesList(hql, params);
		}
		else
		{
			throw new ERPException(ERPExceptionType.WARN, "根据开发规范不允许使用getList()方法获取对象（DravedorRecord子类）与简单值类型的混合结果！");
		}
	}

	/** {@inheritDoc} */
	@SuppressWarnings("deprecation")
	@Deprecated
	@Override
	public List<?> getList(String hql, int startIndex, int pageSize)
	{
		return getList(hql, (Object[]) null, startIndex, pageSize);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("rawtypes")
	@Deprecated
	@Override
	public List getList(String hql, Object[] paramValues, int startIndex, int pageSize)
	{
		// The paged variants forward startIndex and pageSize to the paged overloads. Those
		// overloads run checkPageSize, so a pageSize above maxPageSize throws there.
		SysDebugHelper.getInstance().hql("getList", hql, paramValues, startIndex, pageSize);

		checkQueryHql(hql);

		StatelessSession session = getStatelessSession();

		Query query = session.createQuery(hql);
		ReturnType returnType = detectResultType(query);
		if (returnType == ReturnType.Records)
		{
			return getRecordsList(hql, paramValues, startIndex, pageSize);
		}
		else if (returnType == ReturnType.Properties)
		{
			return getPropertiesList(hql, paramValues, startIndex, pageSize);
		}
		else
		{
			throw new ERPException(ERPExceptionType.WARN, "根据开发规范不允许使用getList()方法获取对象（DravedorRecord子类）与简单值类型的混合结果！");
		}
	}

	/** {@inheritDoc} */
	@SuppressWarnings("rawtypes")
	@Deprecated
	@Override
	public List getList(String hql, Map<String, Object> params, int startIndex, int pageSize)
	{
		// Named-parameter paged twin. Any extra map keys that the HQL does not declare are ignored
		// by bindParams.
		SysDebugHelper.getInstance().hql("getList", hql, params, startIndex, pageSize);

		checkQueryHql(hql);

		StatelessSession session = getStatelessSession();

		Query query = session.createQuery(hql);
		ReturnType returnType = detectResultType(query);
		if (returnType == ReturnType.Records)
		{
			return getRecordsList(hql, params, startIndex, pageSize);
		}
		else if (returnType == ReturnType.Properties)
		{
			return getPropertiesList(hql, params, startIndex, pageSize);
		}
		else
		{
			throw new ERPException(ERPExceptionType.WARN, "根据开发规范不允许使用getList()方法获取对象（DravedorRecord子类）与简单值类型的混合结果！");
		}
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> cls, String hql)
	{
		// The cast to Object[] picks the positional overload, because a bare null would be
		// ambiguous between the Object[] and Map overloads.
		return getRecordList(cls, hql, (Object[]) null);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> cls, String hql, Object[] paramValues)
	{
		SysDebugHelper.getInstance().hql("getRecordList", hql, paramValues);

		checkQueryHql(hql);

		// The page size is not validated here, and one row beyond the cap is requested. With
		// maxPageSize 60000, up to 60001 rows come back, and exactly 60001 makes checkListSize
		// throw. A result of exactly 60000 rows is still accepted.
		List<T> results = queryRecordList(cls, hql, paramValues, 0, maxPageSize + 1, false);
		checkListSize(results, hql);

		return results;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> cls, String hql, Map<String, Object> params)
	{
		SysDebugHelper.getInstance().hql("getRecordList", hql, params);

		checkQueryHql(hql);

		// Same overflow probe as the positional version, with parameters bound by name.
		List<T> results = queryRecordList(cls, hql, params, 0, maxPageSize + 1, false);
		checkListSize(results, hql);

		return results;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> cls, String hql, int startIndex, int pageSize)
	{
		return getRecordList(cls, hql, (Object[]) null, startIndex, pageSize);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> cls, String hql, Object[] paramValues,
			int startIndex, int pageSize)
	{
		// Explicit paging, so validatePageSize is true and a page larger than maxPageSize is
		// refused before any query runs.
		return queryRecordList(cls, hql, paramValues, startIndex, pageSize, true);
	}

	/**
	 * 根据hql语句检索记录集（hql语句只能返回单表记录）
	 * 
	 * @param <T>
	 *            返回的记录的类型（子类）
	 * @param cls
	 *            返回的记录的类型（子类）（如果类型为GongqiRecord，则根据返回的第一个对象（即hql语句中指定的表名）确定相应的子类的类型）
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param paramValues
	 *            对应于hql语句中需要填充的参数值
	 * @param startIndex
	 * @param pageSize
	 * @param validatePageSize
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private <T extends DravedorRecord> List<T> queryRecordList(Class<T> cls, String hql, Object[] paramValues,
			int startIndex, int pageSize, boolean validatePageSize)
	{
		// Whether to lock is decided from the update marking that the current session holds for
		// the resolved record class, not from a caller flag. Records come back formatted, and
		// released when their class is marked.
		SysDebugHelper.getInstance().hql("getRecordList", hql, paramValues, startIndex, pageSize);

		if (validatePageSize)
		{
			checkPageSize(pageSize);
		}

		checkQueryHql(hql);

		StatelessSession session = getStatelessSession();

		Query query = session.createQuery(hql);
		bindParams(query, paramValues);
		// Paging must be set before list() runs. Both calls only configure the query and fetch
		// nothing yet.
		query.setFirstResult(startIndex);
		query.setMaxResults(pageSize);

		// The return-type check runs after binding and paging, but before any database access.
		if (detectResultType(query) != ReturnType.Records)
		{
			throw new ERPException(ERPExceptionType.WARN, "根据开发规范，不允许使用getRecordList()方法获取含简单值类型类型（即单独某几列）的结果！");
		}

		// When the caller passes the base DravedorRecord class, the concrete mapped class is found
		// from the entity name of the first return type, using the session factory's persister.
		// requiresLock then checks the real table class. The EntityType cast holds because Records
		// means every return type is an entity.
		if (cls == DravedorRecord.class)
		{
			EntityType entityType = ((EntityType) query.getReturnTypes()[0]);
			final SessionFactory sessionFactory = DataAreaObjectContainer.getCurrentDataAreaInstance(
					DravedorHibernateSessionFactory.class).getSessionFactory();
			cls = (Class<T>) (((SessionFactoryImpl) sessionFactory).getEntityPersister(entityType
					.getAssociatedEntityName())).getMappedClass(EntityMode.POJO);
		}

		// requiresLock asks the current GOTDravedorSession whether this class has been marked for
		// update.
		boolean forUpdate = requiresLock(cls);
		if (forUpdate)
		{
			// A lock needs a transaction, so checkTransaction throws first when none is open.
			// UPGRADE is then set on the alias taken from the HQL, so getAlias must be able to
			// parse the statement or it throws.
			checkTransaction();
			String alias = getAlias(hql);
			query.setLockMode(alias, LockMode.UPGRADE);
		}

		List<T> list = query.list();
		// Each record is formatted. releaseRecord is called per object, based on the runtime class
		// of that object, which is checked again instead of reusing cls.
		for (T obj : list)
		{
			obj.doOpenFieldFormat();
			if (requiresLock(obj.getClass()))
			{
				obj.releaseRecord();
			}
		}

		return list;
	}

	/**
	 * 根据hql语句检索记录集（hql语句只能返回单表记录）
	 * 
	 * @param <T>
	 *            返回的记录的类型（子类）
	 * @param cls
	 *            返回的记录的类型（子类）（如果类型为GongqiRecord，则根据返回的第一个对象（即hql语句中指定的表名）确定相应的子类的类型）
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param paramValues
	 *            对应于hql语句中需要填充的参数值
	 * @param startIndex
	 * @param pageSize
	 * @param validatePageSize
	 * @param forUpdate
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private <T extends DravedorRecord> List<T> queryRecordList(Class<T> cls, String hql, Object[] paramValues,
			int startIndex, int pageSize, boolean validatePageSize, boolean forUpdate)
	{
		// Same pipeline as the overload above, except that the caller's forUpdate flag replaces
		// the session's marking, both for locking and for the per-record releaseRecord.
		SysDebugHelper.getInstance().hql("getRecordList", hql, paramValues, startIndex, pageSize);

		if (validatePageSize)
		{
			checkPageSize(pageSize);
		}

		checkQueryHql(hql);

		StatelessSession session = getStatelessSession();

		Query query = session.createQuery(hql);
		bindParams(query, paramValues);
		query.setFirstResult(startIndex);
		query.setMaxResults(pageSize);

		if (detectResultType(query) != ReturnType.Records)
		{
			throw new ERPException(ERPExceptionType.WARN, "根据开发规范，不允许使用getRecordList()方法获取含简单值类型类型（即单独某几列）的结果！");
		}

		if (cls == DravedorRecord.class)
		{
			EntityType entityType = ((EntityType) query.getReturnTypes()[0]);
			final SessionFactory sessionFactory = DataAreaObjectContainer.getCurrentDataAreaInstance(
					DravedorHibernateSessionFactory.class).getSessionFactory();
			cls = (Class<T>) (((SessionFactoryImpl) sessionFactory).getEntityPersister(entityType
					.getAssociatedEntityName())).getMappedClass(EntityMode.POJO);
		}

		if (forUpdate)
		{
			checkTransaction();
			String alias = getAlias(hql);
			query.setLockMode(alias, LockMode.UPGRADE);
		}

		List<T> list = query.list();
		for (T obj : list)
		{
			obj.doOpenFieldFormat();
			// Release follows the same flag that requested the lock, so an unlocked read never
			// calls releaseRecord.
			if (forUpdate)
			{
				obj.releaseRecord();
			}
		}

		return list;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> cls, String hql, Map<String, Object> params,
			int startIndex, int pageSize)
	{
		return queryRecordList(cls, hql, params, startIndex, pageSize, true);
	}

	/**
	 * 根据hql语句检索记录集（hql语句只能返回单表记录）
	 * 
	 * @param <T>
	 *            返回的记录的类型（子类）
	 * @param cls
	 *            返回的记录的类型（子类）（如果类型为GongqiRecord，则根据返回的第一个对象（即hql语句中指定的表名）确定相应的子类的类型）
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param params
	 *            对应于hql语句中需要填充的参数值
	 * @param startIndex
	 * @param pageSize
	 * @param validatePageSize
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private <T extends DravedorRecord> List<T> queryRecordList(Class<T> cls, String hql, Map<String, Object> params,
			int startIndex, int pageSize, boolean validatePageSize)
	{
		// Named-parameter form of the marking-driven record query. Only keys the HQL declares are
		// bound.
		SysDebugHelper.getInstance().hql("getRecordList", hql, params, startIndex, pageSize);

		if (validatePageSize)
		{
			checkPageSize(pageSize);
		}

		checkQueryHql(hql);

		StatelessSession session = getStatelessSession();

		Query query = session.createQuery(hql);
		bindParams(query, params);
		query.setFirstResult(startIndex);
		query.setMaxResults(pageSize);

		if (detectResultType(query) != ReturnType.Records)
		{
			throw new ERPException(ERPExceptionType.WARN, "根据开发规范，不允许使用getRecordList()方法获取含简单值类型类型（即单独某几列）的结果！");
		}

		if (cls == DravedorRecord.class)
		{
			EntityType entityType = ((EntityType) query.getReturnTypes()[0]);
			final SessionFactory sessionFactory = DataAreaObjectContainer.getCurrentDataAreaInstance(
					DravedorHibernateSessionFactory.class).getSessionFactory();
			cls = (Class<T>) (((SessionFactoryImpl) sessionFactory).getEntityPersister(entityType
					.getAssociatedEntityName())).getMappedClass(EntityMode.POJO);
		}

		// Lock decision and per-record release follow the same marking rule as the positional
		// version.
		boolean forUpdate = requiresLock(cls);
		if (forUpdate)
		{
			checkTransaction();
			String alias = getAlias(hql);
			query.setLockMode(alias, LockMode.UPGRADE);
		}

		List<T> list = query.list();
		for (T obj : list)
		{
			obj.doOpenFieldFormat();
			if (requiresLock(obj.getClass()))
			{
				obj.releaseRecord();
			}
		}

		return list;
	}

	/**
	 * 根据hql语句检索记录集（hql语句只能返回单表记录）
	 * 
	 * @param <T>
	 *            返回的记录的类型（子类）
	 * @param cls
	 *            返回的记录的类型（子类）（如果类型为GongqiRecord，则根据返回的第一个对象（即hql语句中指定的表名）确定相应的子类的类型）
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param params
	 *            对应于hql语句中需要填充的参数值
	 * @param startIndex
	 * @param pageSize
	 * @param validatePageSize
	 * @param forUpdate
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private <T extends DravedorRecord> List<T> queryRecordList(Class<T> cls, String hql, Map<String, Object> params,
			int startIndex, int pageSize, boolean validatePageSize, boolean forUpdate)
	{
		// Named-parameter form with an explicit forUpdate flag.
		SysDebugHelper.getInstance().hql("getRecordList", hql, params, startIndex, pageSize);

		if (validatePageSize)
		{
			checkPageSize(pageSize);
		}

		checkQueryHql(hql);

		StatelessSession session = getStatelessSession();

		Query query = session.createQuery(hql);
		// bindParams(Map) binds a Collection or array value as a parameter list, so "t.Code in
		// (:codes)" can take several values.
		bindParams(query, params);
		query.setFirstResult(startIndex);
		query.setMaxResults(pageSize);

		if (detectResultType(query) != ReturnType.Records)
		{
			throw new ERPException(ERPExceptionType.WARN, "根据开发规范，不允许使用getRecordList()方法获取含简单值类型类型（即单独某几列）的结果！");
		}

		if (cls == DravedorRecord.class)
		{
			EntityType entityType = ((EntityType) query.getReturnTypes()[0]);
			final SessionFactory sessionFactory = DataAreaObjectContainer.getCurrentDataAreaInstance(
					DravedorHibernateSessionFactory.class).getSessionFactory();
			cls = (Class<T>) (((SessionFactoryImpl) sessionFactory).getEntityPersister(entityType
					.getAssociatedEntityName())).getMappedClass(EntityMode.POJO);
		}

		if (forUpdate)
		{
			checkTransaction();
			String alias = getAlias(hql);
			query.setLockMode(alias, LockMode.UPGRADE);
		}

		List<T> list = query.list();
		for (T obj : list)
		{
			obj.doOpenFieldFormat();
			if (forUpdate)
			{
				obj.releaseRecord();
			}
		}

		return list;
	}

	/**
	 * 以Object[]为元素类型构成的List结果（记录）集合，每个元素由各表的记录组成
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @return Object[]为元素类型构成的List结果记录集
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Object[]> getRecordsList(String hql)
	{
		// Delegates with no parameters. The Object[] cast selects the positional overload.
		return getRecordsList(hql, (Object[]) null);
	}

	/**
	 * 以Object[]为元素类型构成的List结果（记录）集合，每个元素由各表的记录组成
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param paramValues
	 *            对应于hql语句中需要填充的参数值
	 * @return Object[]为元素类型构成的List结果记录集
	 */
	@Override
	public List<Object[]> getRecordsList(String hql, Object[] paramValues)
	{
		// The text check and debug logging both happen inside queryRecordsList. Fetching
		// maxPageSize + 1 rows lets checkListSize reject an oversized result.
		List<Object[]> results = queryRecordsList(hql, paramValues, 0, maxPageSize + 1, false);
		checkListSize(results, hql);

		return results;
	}

	/**
	 * 以Object[]为元素类型构成的List结果（记录）集合，每个元素由各表的记录组成
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param params
	 *            对应于hql语句中需要填充的参数值
	 * @return Object[]为元素类型构成的List结果记录集
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Object[]> getRecordsList(String hql, Map<String, Object> params)
	{
		// The text is checked here and again inside queryRecordsList. Both checks are cheap string
		// tests on the same text.
		SysDebugHelper.getInstance().hql("getRecordsList", hql, params);

		checkQueryHql(hql);

		List<Object[]> results = queryRecordsList(hql, params, 0, maxPageSize + 1, false);
		checkListSize(results, hql);

		return results;
	}

	/**
	 * 以Object[]为元素类型构成的List结果（记录）集合，每个元素由各表的记录组成
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param startIndex
	 *            相对于hql语句结果集合的记录开始位置
	 * @param pageSize
	 *            相对于startIndex需要获取的记录数
	 * @return Object[]为元素类型构成的List结果记录集
	 */
	@Override
	public List<Object[]> getRecordsList(String hql, int startIndex, int pageSize)
	{
		return getRecordsList(hql, (Object[]) null, startIndex, pageSize);
	}

	/**
	 * 以Object[]为元素类型构成的List结果（记录）集合，每个元素由各表的记录组成
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param paramValues
	 *            对应于hql语句中需要填充的参数值
	 * @param startIndex
	 *            相对于hql语句结果集合的记录开始位置
	 * @param pageSize
	 *            相对于startIndex需要获取的记录数
	 * @return Object[]为元素类型构成的List结果记录集
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Object[]> getRecordsList(String hql, Object[] paramValues, int startIndex, int pageSize)
	{
		// Paged form: validatePageSize is true, so pageSize may not exceed maxPageSize.
		return queryRecordsList(hql, paramValues, startIndex, pageSize, true);
	}

	/**
	 * 以Object为元素类型构成的List结果（记录）集合
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param paramValues
	 *            对应于hql语句中需要填充的参数值
	 * @param startIndex
	 *            相对于hql语句结果集合的记录开始位置
	 * @param pageSize
	 *            相对于startIndex需要获取的记录数
	 * @param validatePageSize
	 * @return Object为元素类型构成的List结果记录集
	 */
	@SuppressWarnings("unchecked")
	private List<Object[]> queryRecordsList(String hql, Object[] paramValues, int startIndex, int pageSize,
			boolean validatePageSize)
	{
		// Hibernate returns each row as a bare entity when the select has a single return, and as
		// an Object[] when it has several. The first row is inspected to decide which case applies
		// to the whole list.
		SysDebugHelper.getInstance().hql("getRecordsList", hql, paramValues, startIndex, pageSize);

		if (validatePageSize)
		{
			checkPageSize(pageSize);
		}

		checkQueryHql(hql);

		StatelessSession session = getStatelessSession();

		Query query = session.createQuery(hql);
		bindParams(query, paramValues);
		query.setFirstResult(startIndex);
		query.setMaxResults(pageSize);

		// Only entity returns are allowed here. A plain-value column anywhere in the select list
		// triggers this exception.
		if (detectResultType(query) != ReturnType.Records)
		{
			throw new ERPException(ERPExceptionType.WARN, "根据开发规范，不允许使用getRecordsList()方法获取含简单值类型类型（即单独某几列）的结果！");
		}

		List<Object[]> list = query.list();
		if ((list != null) && (list.size() > 0))
		{
			Object tmp = list.get(0);
			// Example: "from A a" yields A objects, while "select a, b from A a, B b" yields
			// Object[]{a, b}. In the second case every element of every row is formatted and
			// released.
			if (tmp instanceof DravedorRecord)
			{
				for (Object obj : list)
				{
					((DravedorRecord) obj).doOpenFieldFormat();
					if (requiresLock(obj.getClass()))
					{
						((DravedorRecord) obj).releaseRecord();
					}
				}
			}
			else
			{
				for (Object[] objs : list)
				{
					for (Object obj : objs)
					{
						// An element can be null, for example with an outer join that found no
						// match. Null elements are skipped instead of formatted.
						if (obj != null)
						{
							((DravedorRecord) obj).doOpenFieldFormat();
							if (requiresLock(obj.getClass()))
							{
								((DravedorRecord) obj).releaseRecord();
							}
						}
					}
				}
			}
		}

		return list;
	}

	/**
	 * 以Object[]为元素类型构成的List结果（记录）集合，每个元素由各表的记录组成
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param params
	 *            对应于hql语句中需要填充的参数值
	 * @param startIndex
	 *            相对于hql语句结果集合的记录开始位置
	 * @param pageSize
	 *            相对于startIndex需要获取的记录数
	 * @return Object[]为元素类型构成的List结果记录集
	 */
	@Override
	public List<Object[]> getRecordsList(String hql, Map<String, Object> params, int startIndex, int pageSize)
	{
		// Named-parameter paged form. validatePageSize is true.
		return queryRecordsList(hql, params, startIndex, pageSize, true);
	}

	/**
	 * 以Object为元素类型构成的List结果（记录）集合
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param params
	 *            对应于hql语句中需要填充的参数值
	 * @param startIndex
	 *            相对于hql语句结果集合的记录开始位置
	 * @param pageSize
	 *            相对于startIndex需要获取的记录数
	 * @param validatePageSize
	 * @return Object为元素类型构成的List结果记录集
	 */
	@SuppressWarnings("unchecked")
	private List<Object[]> queryRecordsList(String hql, Map<String, Object> params, int startIndex, int pageSize,
			boolean validatePageSize)
	{
		// Same logic as the positional queryRecordsList above, with parameters bound by name.
		SysDebugHelper.getInstance().hql("getRecordsList", hql, params, startIndex, pageSize);

		if (validatePageSize)
		{
			checkPageSize(pageSize);
		}

		checkQueryHql(hql);

		StatelessSession session = getStatelessSession();

		Query query = session.createQuery(hql);
		bindParams(query, params);
		query.setFirstResult(startIndex);
		query.setMaxResults(pageSize);

		if (detectResultType(query) != ReturnType.Records)
		{
			throw new ERPException(ERPExceptionType.WARN, "根据开发规范，不允许使用getRecordsList()方法获取含简单值类型类型（即单独某几列）的结果！");
		}

		List<Object[]> list = query.list();
		if ((list != null) && (list.size() > 0))
		{
			Object tmp = list.get(0);
			if (tmp instanceof DravedorRecord)
			{
				for (Object obj : list)
				{
					((DravedorRecord) obj).doOpenFieldFormat();
					if (requiresLock(obj.getClass()))
					{
						((DravedorRecord) obj).releaseRecord();
					}
				}
			}
			else
			{
				for (Object[] objs : list)
				{
					for (Object obj : objs)
					{
						if (obj != null)
						{
							((DravedorRecord) obj).doOpenFieldFormat();
							if (requiresLock(obj.getClass()))
							{
								((DravedorRecord) obj).releaseRecord();
							}
						}
					}
				}
			}
		}

		return list;
	}

	/**
	 * 以Object为元素类型构成的List结果（记录）集合。使用该方法对结果集进行遍历时，与getList()、 getPropertiesList()、
	 * getRecordList()有些许不同：即在处理如下查询时，会显得比较方便（以（案卷、货主）组合分组的统计查询） SELECT sum(t.Quota), t.MuniId,
	 * t.CAId FROM MerchantfileAddress t WHERE t.DataAreaId = ? GROUP BY t.MuniId,
	 * t.CAId ORDER BY t.MuniId, t.CAId
	 * 
	 * Object[] list = (Object[])propertiesSet.get(0) BigDecimal total = (BigDecimal)list[0];
	 * String muniId = (String)list[1]; String caId = (String)list[2];
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @return Object为元素类型构成的List结果记录集
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public List<?> getPropertiesList(String hql)
	{
		// Delegates with no parameters. This path reads at most maxPageSize rows.
		return getPropertiesList(hql, (Object[]) null);
	}

	/**
	 * 以Object为元素类型构成的List结果（记录）集合。使用该方法对结果集进行遍历时，与getList()、 getPropertiesList()、
	 * getRecordList()有些许不同：即在处理如下查询时，会显得比较方便（以（案卷、货主）组合分组的统计查询） SELECT sum(t.Quota), t.MuniId,
	 * t.CAId FROM MerchantfileAddress t WHERE t.DataAreaId = ? GROUP BY t.MuniId,
	 * t.CAId ORDER BY t.MuniId, t.CAId
	 * 
	 * Object[] list = (Object[])propertiesSet.get(0) BigDecimal total = (BigDecimal)list[0];
	 * String muniId = (String)list[1]; String caId = (String)list[2];
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param paramValues
	 *            对应于hql语句中需要填充的参数值
	 * @return Object为元素类型构成的List结果记录集
	 */
	@Override
	public List<?> getPropertiesList(String hql, Object[] paramValues)
	{
		// Unlike the record readers, the limit here is maxPageSize itself, not maxPageSize + 1,
		// and no overflow check follows. A larger result is returned with only its first
		// maxPageSize rows.
		return (List<?>) queryProperties(hql, paramValues, 0, maxPageSize, null);
	}

	/** {@inheritDoc} */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public List<?> getPropertiesList(String hql, Map<String, Object> params)
	{
		return (List<?>) queryProperties(hql, params, 0, maxPageSize, null);
	}

	/**
	 * 以Object为元素类型构成的List结果（记录）集合。使用该方法对结果集进行遍历时，与getList()、 getPropertiesList()、
	 * getRecordList()有些许不同：即在处理如下查询时，会显得比较方便（以（案卷、货主）组合分组的统计查询） SELECT sum(t.Quota), t.MuniId,
	 * t.CAId FROM MerchantfileAddress t WHERE t.DataAreaId = ? GROUP BY t.MuniId,
	 * t.CAId ORDER BY t.MuniId, t.CAId
	 * 
	 * Object[] list = (Object[])propertiesSet.get(0) BigDecimal total = (BigDecimal)list[0];
	 * String muniId = (String)list[1]; String caId = (String)list[2];
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param startIndex
	 *            相对于hql语句结果集合的记录开始位置
	 * @param pageSize
	 *            相对于startIndex需要获取的记录数
	 * @return Object为元素类型构成的List结果记录集
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List getPropertiesList(String hql, int startIndex, int pageSize)
	{
		// Routes to the positional paged overload, and the raw List cast widens the result. No
		// checkPageSize runs on this path.
		return (List) getPropertiesList(hql, (Object[]) null, startIndex, pageSize);
	}

	/**
	 * 以Object为元素类型构成的List结果（记录）集合。使用该方法对结果集进行遍历时，与getList()、 getPropertiesList()、
	 * getRecordList()有些许不同：即在处理如下查询时，会显得比较方便（以（案卷、货主）组合分组的统计查询） SELECT sum(t.Quota), t.MuniId,
	 * t.CAId FROM MerchantfileAddress t WHERE t.DataAreaId = ? GROUP BY t.MuniId,
	 * t.CAId ORDER BY t.MuniId, t.CAId
	 * 
	 * Object[] list = (Object[])propertiesSet.get(0) BigDecimal total = (BigDecimal)list[0];
	 * String muniId = (String)list[1]; String caId = (String)list[2];
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param paramValues
	 *            对应于hql语句中需要填充的参数值
	 * @param startIndex
	 *            相对于hql语句结果集合的记录开始位置
	 * @param pageSize
	 *            相对于startIndex需要获取的记录数
	 * @return Object为元素类型构成的List结果记录集
	 */
	@Override
	public List<?> getPropertiesList(String hql, Object[] paramValues, int startIndex, int pageSize)
	{
		return (List<?>) queryProperties(hql, paramValues, startIndex, pageSize, null);
	}

	/** {@inheritDoc} */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public List<?> getPropertiesList(String hql, Map<String, Object> params, int startIndex, int pageSize)
	{
		return (List<?>) queryProperties(hql, params, startIndex, pageSize, null);
	}

	/**
	 * 以Map为元素类型构成的List结果（记录）集合。使用该方法对结果集进行遍历时，与getList()、
	 * getPropertiesList()、 getRecordList()有些许不同：即在处理如下查询时，会显得比较方便（以（案卷、货主）组合分组的统计查询）
	 * SELECT sum(t.Quota) AS totalQuota, t.MuniId AS muniId, t.CAId AS caId FROM
	 * MerchantfileAddress t WHERE t.DataAreaId = ? GROUP BY t.MuniId, t.CAId ORDER
	 * BY t.MuniId, t.CAId
	 * 
	 * Map<String, Object> map = (Map<String, Object>)resultSet.get(0) BigDecimal
	 * total = (BigDecimal)map.get("totalQuota"); String muniId =
	 * (String)map.get("muniId"); String caId = (String)map.get("caId");
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @return Map为元素类型构成的List结果记录集
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> getPropertiesListAliasMap(String hql)
	{
		// The Map cast selects the named-parameter overload for a null argument. It ends in
		// queryProperties with the alias-map transformer.
		return (List<Map<String, Object>>) getPropertiesListAliasMap(hql, (Map<String, Object>) null);
	}

	/**
	 * 以Map为元素类型构成的List结果（记录）集合。使用该方法对结果集进行遍历时，与getList()、
	 * getPropertiesList()、 getRecordList()有些许不同：即在处理如下查询时，会显得比较方便（以（案卷、货主）组合分组的统计查询）
	 * SELECT sum(t.Quota) AS totalQuota, t.MuniId AS muniId, t.CAId AS caId FROM
	 * MerchantfileAddress t WHERE t.DataAreaId = ? GROUP BY t.MuniId, t.CAId ORDER
	 * BY t.MuniId, t.CAId
	 * 
	 * Map<String, Object> map = (Map<String, Object>)resultSet.get(0) BigDecimal
	 * total = (BigDecimal)map.get("totalQuota"); String muniId =
	 * (String)map.get("muniId"); String caId = (String)map.get("caId");
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param startIndex
	 *            相对于hql语句结果集合的记录开始位置
	 * @param pageSize
	 *            相对于startIndex需要获取的记录数
	 * @return Map为元素类型构成的List结果记录集
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> getPropertiesListAliasMap(String hql, int startIndex, int pageSize)
	{
		return (List<Map<String, Object>>) getPropertiesListAliasMap(hql, (Map<String, Object>) null, startIndex,
				pageSize);
	}

	/** {@inheritDoc} */
	@Override
	public List<Map<String, Object>> getPropertiesListAliasMap(String hql, Object[] paramValues)
	{
		// The unpaged alias-map forms use maxPageSize as their page size, again with no overflow
		// check.
		return getPropertiesListAliasMap(hql, paramValues, 0, maxPageSize);
	}

	/** {@inheritDoc} */
	@Override
	public List<Map<String, Object>> getPropertiesListAliasMap(String hql, Map<String, Object> params)
	{
		return getPropertiesListAliasMap(hql, params, 0, maxPageSize);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> getPropertiesListAliasMap(String hql, Object[] paramValues, int startIndex,
			int pageSize)
	{
		// ALIAS_TO_ENTITY_MAP turns each row into a Map keyed by the select aliases. Columns
		// without an alias therefore have no usable key.
		return (List<Map<String, Object>>) queryProperties(hql, paramValues, startIndex, pageSize,
				Transformers.ALIAS_TO_ENTITY_MAP);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> getPropertiesListAliasMap(String hql, Map<String, Object> params, int startIndex,
			int pageSize)
	{
		return (List<Map<String, Object>>) queryProperties(hql, params, startIndex, pageSize,
				Transformers.ALIAS_TO_ENTITY_MAP);
	}

	/**
	 * 以Object为元素类型构成的List结果（记录）集合。使用该方法对结果集进行遍历时，与getList()、 getPropertiesList()、
	 * getRecordList()有些许不同：即在处理如下查询时，会显得比较方便（以（案卷、货主）组合分组的统计查询） SELECT sum(t.Quota), t.MuniId,
	 * t.CAId FROM MerchantfileAddress t WHERE t.DataAreaId = ? GROUP BY t.MuniId,
	 * t.CAId ORDER BY t.MuniId, t.CAId
	 * 
	 * Object[] list = (Object[])resultSet.get(0) BigDecimal total = (BigDecimal)list[0];
	 * String muniId = (String)list[1]; String caId = (String)list[2];
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param paramValues
	 *            对应于hql语句中需要填充的参数值
	 * @param startIndex
	 *            相对于hql语句结果集合的记录开始位置
	 * @param pageSize
	 *            相对于startIndex需要获取的记录数
	 * @param resultTransformer
	 * @return Object为元素类型构成的List结果记录集
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object queryProperties(String hql, Object params, int startIndex, int pageSize,
			ResultTransformer resultTransformer)
	{
		// params is typed Object so that one body can serve both binding styles. A Map binds by
		// name, an Object[] binds by position, and anything else, including null, binds nothing.
		// The transformer is set before list() so that it shapes every row.
		SysDebugHelper.getInstance().hql("getPropertiesList", hql, params, startIndex, pageSize);

		checkQueryHql(hql);

		StatelessSession session = getStatelessSession();

		Query query = session.createQuery(hql);
		if (resultTransformer != null)
		{
			query.setResultTransformer(resultTransformer);
		}
		if (params instanceof Map)
		{
			bindParams(query, (Map) params);
		}
		else if (params instanceof Object[])
		{
			bindParams(query, (Object[]) params);
		}
		query.setFirstResult(startIndex);
		query.setMaxResults(pageSize);

		// Properties means no return type is an entity. If any selected item is a record, the call
		// fails before list() runs.
		if (detectResultType(query) != ReturnType.Properties)
		{
			throw new ERPException(ERPExceptionType.WARN, "根据开发规范，不允许使用getPropertiesList()方法获取含对象（DravedorRecord子类）类型的结果！");
		}

		return query.list();
	}

	/**
	 * 获得查询记录集合的记录数
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @return
	 */
	@Override
	public int getListCounts(String hql)
	{
		return getListCounts(hql, (Object[]) null);
	}

	/**
	 * 获得查询记录集合的记录数
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param paramValues
	 *            对应于hql语句中需要填充的参数值
	 * @return
	 */
	@Override
	public int getListCounts(String hql, Object[] paramValues)
	{
		// A null statement returns 0 without querying. The count check requires the text to start
		// with "SELECT COUNT(".
		SysDebugHelper.getInstance().hql("getListCounts", hql, paramValues);

		if (hql == null)
		{
			return 0;
		}

		checkCountHql(hql);

		// getUniqueResult checks the text again and rejects record results. An HQL count comes
		// back as a Long.
		Object result = getUniqueResult(hql, paramValues);
		if (result == null)
		{
			return 0;
		}

		// intValue keeps only the low 32 bits, so a count above Integer.MAX_VALUE would not be
		// returned as its true value.
		int counts = ((Long) result).intValue();
		return counts;
	}

	/**
	 * 获得查询记录集合的记录数
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param params
	 *            对应于hql语句中需要填充的参数值
	 * @return
	 */
	@Override
	public int getListCounts(String hql, Map<String, Object> params)
	{
		SysDebugHelper.getInstance().hql("getListCounts", hql, params);

		if (hql == null)
		{
			return 0;
		}

		checkCountHql(hql);

		int counts = ((Long) getUniqueResult(hql, params)).intValue();
		return counts;
	}

	/** {@inheritDoc} */
	@Override
	public Iterator getIterator(String hql)
	{
		// Every getIterator overload always throws. Only list-based retrieval is offered.
		throw new ERPException(ERPExceptionType.WARN, "不支持getIterator");
	}

	/** {@inheritDoc} */
	@Override
	public Iterator getIterator(String hql, Object[] paramValues)
	{
		throw new ERPException(ERPExceptionType.WARN, "不支持getIterator");
	}

	/** {@inheritDoc} */
	@Override
	public Iterator getIterator(String hql, Map<String, Object> params)
	{
		throw new ERPException(ERPExceptionType.WARN, "不支持getIterator");
	}

	/** {@inheritDoc} */
	@Override
	public Iterator getIterator(String hql, int startIndex, int pageSize)
	{
		throw new ERPException(ERPExceptionType.WARN, "不支持getIterator");
	}

	/** {@inheritDoc} */
	@Override
	public Iterator getIterator(String hql, Object[] paramValues, int startIndex, int pageSize)
	{
		throw new ERPException(ERPExceptionType.WARN, "不支持getIterator");
	}

	/** {@inheritDoc} */
	@Override
	public Iterator getIterator(String hql, Map<String, Object> params, int startIndex, int pageSize)
	{
		throw new ERPException(ERPExceptionType.WARN, "不支持getIterator");
	}

	/**
	 * 根据hql语句返回查询结果（要求该hql语句返回的为一条记录，此条件下一般使用本方法而不是getList方法）
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @return
	 */
	@Override
	public Object getUniqueResult(String hql)
	{
		return getUniqueResult(hql, (Object[]) null);
	}

	/**
	 * 根据hql语句返回查询结果（要求该hql语句返回的为一条记录，此条件下一般使用本方法而不是getList方法）
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param paramValues
	 *            对应于hql语句中需要填充的参数值
	 * @return
	 */
	@Override
	public Object getUniqueResult(String hql, Object[] paramValues)
	{
		// A null statement returns null. Otherwise Hibernate's uniqueResult returns null for no
		// row and throws NonUniqueResultException when several rows come back.
		SysDebugHelper.getInstance().hql("getUniqueResult", hql, paramValues);

		if (hql == null)
		{
			return null;
		}

		checkQueryHql(hql);

		StatelessSession session = getStatelessSession();

		Query query = session.createQuery(hql);
		bindParams(query, paramValues);
		Object result = query.uniqueResult();

		// Records must come through getUniqueRecord, which applies formatting and locking. Plain
		// values pass through unchanged.
		if (result instanceof DravedorRecord)
		{
			throw new ERPException(ERPExceptionType.WARN, "根据开发规范不允许使用getUniqueResult()方法获取对象（DravedorRecord子类），如果需要获取对象，请调用getUniqueRecord()方法！");
		}

		return result;
	}

	/**
	 * 根据hql语句返回查询结果（要求该hql语句返回的为一条记录，此条件下一般使用本方法而不是getList方法）
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param params
	 *            对应于hql语句中需要填充的参数值
	 * @return
	 */
	@Override
	public Object getUniqueResult(String hql, Map<String, Object> params)
	{
		SysDebugHelper.getInstance().hql("getUniqueResult", hql, params);

		if (hql == null)
		{
			return null;
		}

		checkQueryHql(hql);

		StatelessSession session = getStatelessSession();

		Query query = session.createQuery(hql);
		bindParams(query, params);
		Object result = query.uniqueResult();

		if (result instanceof DravedorRecord)
		{
			throw new ERPException(ERPExceptionType.WARN, "根据开发规范不允许使用getUniqueResult()方法获取对象（DravedorRecord子类），如果需要获取对象，请调用getUniqueRecord()方法！");
		}

		return result;
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> T getUniqueRecord(Class<T> cls, String hql)
	{
		// The lock decision comes from the session's update marking for cls. The actual lookup
		// goes through the deprecated boolean overload.
		return (T) getUniqueRecord(hql, requiresLock(cls));
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> T getUniqueRecord(Class<T> cls, String hql, Object[] paramValues)
	{
		return (T) getUniqueRecord(hql, paramValues, requiresLock(cls));
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> T getUniqueRecord(Class<T> cls, String hql, Map<String, Object> params)
	{
		return (T) getUniqueRecord(hql, params, requiresLock(cls));
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> T getUniqueRecord(Class<T> cls, String hql, boolean forUpdate)
	{
		return (T) getUniqueRecord(hql, (Object[]) null, forUpdate);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> T getUniqueRecord(Class<T> cls, String hql, Object[] paramValues, boolean forUpdate)
	{
		return (T) getUniqueRecord(hql, paramValues, forUpdate);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> T getUniqueRecord(Class<T> cls, String hql, Map<String, Object> params,
			boolean forUpdate)
	{
		return (T) getUniqueRecord(hql, params, forUpdate);
	}

	/**
	 * 根据hql语句返回查询结果（记录）
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @return
	 */
	@Deprecated
	@Override
	public DravedorRecord getUniqueRecord(String hql)
	{
		// InheritFromContext defers the lock decision until the query's single entity return type
		// is known.
		return getUniqueRecordInternal(hql, (Object[]) null, UpdateMode.InheritFromContext);
	}

	/**
	 * 根据hql语句返回查询结果（记录）
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param paramValues
	 *            对应于hql语句中需要填充的参数值
	 * @return
	 */
	@Deprecated
	@Override
	public DravedorRecord getUniqueRecord(String hql, Object[] paramValues)
	{
		return getUniqueRecordInternal(hql, paramValues, UpdateMode.InheritFromContext);
	}

	/**
	 * 根据hql语句返回查询结果（记录）
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param params
	 *            对应于hql语句中需要填充的参数值
	 * @return
	 */
	@Deprecated
	@Override
	public DravedorRecord getUniqueRecord(String hql, Map<String, Object> params)
	{
		return getUniqueRecordInternal(hql, params, UpdateMode.InheritFromContext);
	}

	/**
	 * 根据hql语句返回查询结果（记录）
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param forUpdate
	 * @return
	 */
	@Deprecated
	@Override
	public DravedorRecord getUniqueRecord(String hql, boolean forUpdate)
	{
		return getUniqueRecord(hql, (Object[]) null, forUpdate);
	}

	/** {@inheritDoc} */
	@Deprecated
	@Override
	public DravedorRecord getUniqueRecord(String hql, Object[] paramValues, boolean forUpdate)
	{
		// Boolean.toString gives "true" or "false", and upper-casing yields "TRUE" or "FALSE",
		// which valueOf maps to the enum constants of the same names. Renaming those constants
		// would break this mapping.
		return getUniqueRecordInternal(hql, paramValues, UpdateMode.valueOf(Boolean.toString(forUpdate).toUpperCase()));
	}

	/** {@inheritDoc} */
	@Deprecated
	@Override
	public DravedorRecord getUniqueRecord(String hql, Map<String, Object> params, boolean forUpdate)
	{
		return getUniqueRecordInternal(hql, params, UpdateMode.valueOf(Boolean.toString(forUpdate).toUpperCase()));
	}

	/**
	 * 根据hql语句返回查询结果（记录）
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param paramValues
	 *            对应于hql语句中需要填充的参数值
	 * @param updateMode
	 * @return
	 */
	private DravedorRecord getUniqueRecordInternal(String hql, Object[] paramValues, UpdateMode updateMode)
	{
		// A null statement returns null before any other work. The returned record is formatted,
		// and it is released only when a lock was taken.
		SysDebugHelper.getInstance().hql("getUniqueRecord", hql, paramValues, updateMode);

		if (hql == null)
		{
			return null;
		}

		// If the text contains at most one space after StringHelper.trimThrough, " as t" is
		// appended. For example, "from Customer" has one space, so indexOf equals lastIndexOf and
		// it becomes "from Customer as t", which getAlias can parse when a lock is needed. Text
		// with no space matches too, since both indexes are -1.
		String tmp = StringHelper.trimThrough(hql);
		if (tmp.indexOf(" ") == tmp.lastIndexOf(" "))
		{
			hql = hql + " as t";
		}

		checkQueryHql(hql);

		StatelessSession session = getStatelessSession();

		Query query = session.createQuery(hql);
		bindParams(query, paramValues);

		// The lock decision has to wait for the query object, because InheritFromContext reads the
		// query's return type.
		boolean forUpdate = isForUpdate(updateMode, query);
		if (forUpdate)
		{
			checkTransaction();
			String alias = getAlias(hql);
			query.setLockMode(alias, LockMode.UPGRADE);
		}

		// The result is cast directly, so a query that returns a plain value fails here with
		// ClassCastException.
		DravedorRecord record = (DravedorRecord) query.uniqueResult();
		if (record != null)
		{
			record.doOpenFieldFormat();
		}
		if ((record != null) && forUpdate)
		{
			record.releaseRecord();
		}

		return record;
	}

	/**
	 * 根据hql语句返回查询结果（记录）
	 * 
	 * @param hql
	 *            提供该方法工作所需要的HQL语句
	 * @param params
	 *            对应于hql语句中需要填充的参数值
	 * @param updateMode
	 * @return
	 */
	private DravedorRecord getUniqueRecordInternal(String hql, Map<String, Object> params, UpdateMode updateMode)
	{
		// Named-parameter twin of the method above, with the same alias completion and lock
		// handling.
		SysDebugHelper.getInstance().hql("getUniqueRecord", hql, params, updateMode);

		if (hql == null)
		{
			return null;
		}

		String tmp = StringHelper.trimThrough(hql);
		if (tmp.indexOf(" ") == tmp.lastIndexOf(" "))
		{
			hql = hql + " as t";
		}

		checkQueryHql(hql);

		StatelessSession session = getStatelessSession();

		Query query = session.createQuery(hql);
		bindParams(query, params);

		boolean forUpdate = isForUpdate(updateMode, query);
		if (forUpdate)
		{
			checkTransaction();
			String alias = getAlias(hql);
			query.setLockMode(alias, LockMode.UPGRADE);
		}

		DravedorRecord record = (DravedorRecord) query.uniqueResult();
		if (record != null)
		{
			record.doOpenFieldFormat();
		}
		if ((record != null) && forUpdate)
		{
			record.releaseRecord();
		}

		return record;
	}

	/**
	 * 是否获取锁
	 */
	private boolean isForUpdate(UpdateMode updateMode, Query query)
	{
		// TRUE always locks and FALSE never does. InheritFromContext first requires exactly one
		// entity return, because resolveReturnClass throws otherwise, and then follows the
		// session's marking for that class.
		boolean forUpdate = false;

		if (updateMode == UpdateMode.TRUE)
		{
			forUpdate = true;
		}
		else if (updateMode == UpdateMode.InheritFromContext)
		{
			Class<?> returnClass = resolveReturnClass(query);
			forUpdate = requiresLock(returnClass);
		}
		else
		{
			forUpdate = false;
		}
		return forUpdate;
	}

	/**
	 * 获得关联表别名
	 * 
	 * @param hql
	 * @return
	 */
	private String getAlias(String hql)
	{
		// Matching is done on lower-cased text, so the alias comes back lower-case. Hibernate
		// aliases are case sensitive, which matters for setLockMode.
		hql = StringHelper.trimThrough(hql).toLowerCase();
		if (hql.startsWith("select "))
		{
			if (hql.indexOf(" from ") == -1)
			{
				throw new ERPException(ERPExceptionType.WARN, "hql不符合规范'select aliasName from...'");
			}

			// The select list is the text between "select " (7 characters) and " from ". For
			// example, "select t from customer t where ..." gives "t". "select a, b ..." or
			// "select t.name ..." is rejected because a lock needs one plain alias.
			hql = hql.substring(7, hql.indexOf(" from ")).trim();
			if ((hql.indexOf(",") == -1) && (hql.indexOf(".") == -1))
			{
				return hql.trim();
			}

			throw new ERPException(ERPExceptionType.WARN, "hql不符合规范'select aliasName from...'");
		}
		else
		{
			// The text is cut at the first clause found, checking in the order " left join ", "
			// where ", " group by ", " order by ". For example, "from customer as c where c.x=?"
			// becomes "from customer as c". A comma then cuts at the first entity of a cross join.
			int index = hql.indexOf(" left join ");
			if (index == -1)
			{
				index = hql.indexOf(" where ");
			}
			if (index == -1)
			{
				index = hql.indexOf(" group by ");
			}
			if (index == -1)
			{
				index = hql.indexOf(" order by ");
			}
			if (index != -1)
			{
				hql = hql.substring(0, index).trim();
			}
			if (hql.indexOf(",") != -1)
			{
				hql = hql.substring(0, hql.indexOf(",")).trim();
			}
			// The pattern accepts "from name alias" (3 tokens) and "from name as alias" (4
			// tokens). The repeated "(as\s+)*" group also matches "from x as as y", but that text
			// has 5 tokens and falls through to the exception. A bare "from customer" does not
			// match.
			if (hql.matches("^from\\s+\\w+\\s+(as\\s+)*\\w+$"))
			{
				String[] segments = hql.split("\\s+");
				if (segments.length == 3)
				{
					return segments[2];
				}
				if (segments.length == 4)
				{
					return segments[3];
				}

				throw new ERPException(ERPExceptionType.WARN, "hql不符合规范from TableName [as] 别名...");
			}
			throw new ERPException(ERPExceptionType.WARN, "hql不符合规范from TableName [as] 别名...");
		}
	}

	/**
	 * 根据型别及recId找到某条记录
	 * 
	 * @param <T>
	 *            查找记录的型别
	 * @param cls
	 *            查找记录的型别
	 * @param _recId
	 * @return
	 */
	@Override
	public <T extends DravedorRecord> T findByRecId(Class<T> cls, Long _recId)
	{
		// The entity name is taken from the class mapping, and the lock follows the session's
		// marking for cls.
		return (T) findByRecId(MappingUtils.getMappingEntityName(cls), _recId, requiresLock(cls));
	}

	/**
	 * 根据型别及recId找到某条记录
	 * 
	 * @param <T>
	 *            查找记录的型别
	 * @param cls
	 *            查找记录的型别
	 * @param _recId
	 * @param forUpdate
	 * @return
	 */
	@Override
	public <T extends DravedorRecord> T findByRecId(Class<T> cls, Long _recId, boolean forUpdate)
	{
		// Explicit lock flag. The unchecked cast assumes the entity name maps back to cls.
		return (T) findByRecId(MappingUtils.getMappingEntityName(cls), _recId, forUpdate);
	}

	/**
	 * 根据表名及recId找到某条记录
	 * 
	 * @param tableName
	 *            表名
	 * @param _recId
	 * @return
	 */
	@Deprecated
	@Override
	public DravedorRecord findByRecId(String tableName, Long _recId)
	{
		return findRecordByTableName(tableName, _recId, UpdateMode.InheritFromContext);
	}

	/**
	 * 根据表名及recId找到某条记录
	 * 
	 * @param tableName
	 *            表名
	 * @param _recId
	 * @param forUpdate
	 * @return
	 */
	@Deprecated
	@Override
	public DravedorRecord findByRecId(String tableName, Long _recId, boolean forUpdate)
	{
		return findRecordByTableName(tableName, _recId, UpdateMode.valueOf(Boolean.toString(forUpdate).toUpperCase()));
	}

	/**
	 * 根据表名及recId找到某条记录
	 * 
	 * @param tableName
	 *            表名
	 * @param _recId
	 * @param updateMode
	 * @return
	 */
	private DravedorRecord findRecordByTableName(String tableName, Long _recId, UpdateMode updateMode)
	{
		// The id is written into the HQL as a quoted literal. For example, table "Customer" with
		// id 42 gives "from Customer t where t.RecId='42'". A null id formats as 'null'. The alias
		// t means the alias-completion step in getUniqueRecordInternal does not fire.
		String hql = String.format("from %s t where t.RecId='%s'", tableName, _recId);
		checkQueryHql(hql);
		return getUniqueRecordInternal(hql, (Object[]) null, updateMode);
	}

	/**
	 * 
	 * 适用于返回根据某些列进行分组，只取第一条记录（简单值）
	 * 
	 * @param hql
	 * @return
	 */
	@Override
	public Object getFirstResult(String hql)
	{
		// Delegates with no parameters to the positional overload.
		return getFirstResult(hql, (Object[]) null);
	}

	/**
	 * 适用于返回根据某些列进行分组，只取第一条记录（简单值）
	 */
	@Override
	public Object getFirstResult(String hql, Object[] paramValues)
	{
		SysDebugHelper.getInstance().hql("getFirstResult", hql, paramValues);

		if (hql == null)
		{
			return null;
		}

		checkQueryHql(hql);

		StatelessSession session = getStatelessSession();

		Query query = session.createQuery(hql);
		bindParams(query, paramValues);
		// Limiting the query to one row means uniqueResult cannot fail on a grouped query that
		// yields many rows. The first row in query order is returned.
		query.setFirstResult(0);
		query.setMaxResults(1);
		Object result = query.uniqueResult();

		if (result instanceof DravedorRecord)
		{
			// Only plain values are allowed. Record lookups must use getUniqueRecord or
			// findRecord.
			throw new ERPException(ERPExceptionType.WARN, "根据开发规范不允许使用getFirstResult()方法获取对象（DravedorRecord子类）！");
		}

		return result;
	}

	/**
	 * 适用于返回根据某些列进行分组，只取第一条记录（简单值）
	 */
	@Override
	public Object getFirstResult(String hql, Map<String, Object> params)
	{
		SysDebugHelper.getInstance().hql("getFirstResult", hql, params);

		if (hql == null)
		{
			return null;
		}

		checkQueryHql(hql);

		StatelessSession session = getStatelessSession();

		Query query = session.createQuery(hql);
		// Named-parameter twin. It has the same one-row limit and the same rejection of records.
		bindParams(query, params);
		query.setFirstResult(0);
		query.setMaxResults(1);
		Object result = query.uniqueResult();

		if (result instanceof DravedorRecord)
		{
			throw new ERPException(ERPExceptionType.WARN, "根据开发规范不允许使用getFirstResult()方法获取对象（DravedorRecord子类）！");
		}

		return result;
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> T findRecord(Class<T> cls, String key, Object value)
	{
		// The lock decision comes from the session's update marking for cls.
		return findRecord(cls, key, value, requiresLock(cls));
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> T findRecord(Class<T> cls, String key, Object value, boolean forUpdate)
	{
		// The field's declared type is stored with the value so that buildFindQuery can choose the
		// matching typed setter when binding.
		DravedorDataType type = DravedorRecordHelper.getFieldType(cls, key);

		List<FieldKeyValue> list = new ArrayList<FieldKeyValue>();
		list.add(new FieldKeyValue(key, value, type));
		return findRecord(cls, list, forUpdate);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> T findRecord(Class<T> cls, List<FieldKeyValue> list)
	{
		return findRecord(cls, list, requiresLock(cls));
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> T findRecord(Class<T> cls, List<FieldKeyValue> list, boolean forUpdate)
	{
		// Maps the boolean to TRUE or FALSE through the enum names, so InheritFromContext is not
		// used on this path.
		return findRecordInternal(cls, list, UpdateMode.valueOf(Boolean.toString(forUpdate).toUpperCase()));
	}

	/**
	 * 根据外键（字段名称与值列表）检索记录
	 * 
	 * @param <T>
	 * @param cls
	 * @param list
	 *            外键（字段名称与值列表）
	 * @param updateMode
	 * @return 记录
	 */
	@SuppressWarnings("unchecked")
	private <T extends DravedorRecord> T findRecordInternal(Class<T> cls, List<FieldKeyValue> list, UpdateMode updateMode)
	{
		// A null class returns null. buildFindQuery always uses the alias "t", which is why the
		// lock below names "t" directly instead of parsing the HQL.
		SysDebugHelper.getInstance().hql("findRecord", cls, list, updateMode);

		if (cls == null)
		{
			return null;
		}

		StatelessSession session = getStatelessSession();

		Query query = buildFindQuery(session, cls, list, null);

		boolean forUpdate = isForUpdate(updateMode, query);
		if (forUpdate)
		{
			checkTransaction();
			String alias = "t";
			query.setLockMode(alias, LockMode.UPGRADE);
		}

		// Hibernate's uniqueResult throws when more than one row matches. Only a DravedorRecord
		// result is formatted or released before the unchecked cast back to T.
		Object result = query.uniqueResult();

		if (result instanceof DravedorRecord)
		{
			DravedorRecord record = (DravedorRecord) result;
			if (record != null)
			{
				record.doOpenFieldFormat();
			}
			if ((record != null) && forUpdate)
			{
				record.releaseRecord();
			}
		}

		return (T) result;
	}

	/**
	 * 根据外键（字段名称与值列表）检索记录
	 */
	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, List<FieldKeyValue> list)
	{
		// The default ordering for cls comes from FieldOrderBy.calcListOrderBy.
		return findList(cls, list, FieldOrderBy.calcListOrderBy(cls));
	}

	/**
	 * 根据外键（字段名称与值列表）检索记录
	 */
	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, String key, Object value)
	{
		if (cls == null)
		{
			return null;
		}

		List<FieldKeyValue> list = new ArrayList<FieldKeyValue>();
		// A null key leaves the condition list empty. buildFindQuery then selects every row of the
		// table, still limited by the overflow check in findList.
		if (key != null)
		{
			list.add(new FieldKeyValue(key, value, DravedorRecordHelper.getFieldType(cls, key)));
		}
		return findList(cls, list, FieldOrderBy.calcListOrderBy(cls));
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, List<FieldKeyValue> list, int startIndex, int pageSize)
	{
		return findList(cls, list, FieldOrderBy.calcListOrderBy(cls), startIndex, pageSize);
	}

	/**
	 * 根据外键（字段名称与值列表）检索记录
	 * 
	 * @param <T>
	 * @param cls
	 * @param key
	 * @param value
	 * @param startIndex
	 * @param pageSize
	 * @return
	 */
	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, String key, Object value, int startIndex, int pageSize)
	{
		if (cls == null)
		{
			return null;
		}

		List<FieldKeyValue> list = new ArrayList<FieldKeyValue>();
		if (key != null)
		{
			list.add(new FieldKeyValue(key, value, DravedorRecordHelper.getFieldType(cls, key)));
		}
		return findList(cls, list, FieldOrderBy.calcListOrderBy(cls), startIndex, pageSize);
	}

	/**
	 * 根据外键（字段名称与值列表）及排序顺序检索记录
	 */
	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, List<FieldKeyValue> list, List<FieldOrderBy> listOrderBy)
	{
		// Fetches maxPageSize + 1 rows without page validation. If the extra row arrives,
		// checkFindResultSize rebuilds the HQL text for the error message and throws.
		List<T> results = findListInternal(cls, list, listOrderBy, 0, maxPageSize + 1, false);
		checkFindResultSize(results, cls, list, listOrderBy);

		return results;
	}

	/**
	 * Wraps a single key and value into a condition list and keeps the caller's ordering. It then
	 * goes through the same overflow-checked path.
	 */
	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, String key, Object value,
			List<FieldOrderBy> listOrderBy)
	{
		if (cls == null)
		{
			return null;
		}

		List<FieldKeyValue> list = new ArrayList<FieldKeyValue>();
		if (key != null)
		{
			list.add(new FieldKeyValue(key, value, DravedorRecordHelper.getFieldType(cls, key)));
		}
		return findList(cls, list, listOrderBy);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, List<FieldKeyValue> list,
			List<FieldOrderBy> listOrderBy, int startIndex, int pageSize)
	{
		// Paged form, so validatePageSize is true and a page above maxPageSize is refused.
		return findListInternal(cls, list, listOrderBy, startIndex, pageSize, true);
	}

	/**
	 * 根据外键及排序顺序检索记录
	 * 
	 * @param <T>
	 * @param cls
	 * @param list
	 *            外键（字段名称与值列表）
	 * @param listOrderBy
	 *            排序顺序
	 * @param startIndex
	 * @param pageSize
	 *            页面容量
	 * @param validatePageSize
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private <T extends DravedorRecord> List<T> findListInternal(Class<T> cls, List<FieldKeyValue> list,
			List<FieldOrderBy> listOrderBy, int startIndex, int pageSize, boolean validatePageSize)
	{
		// Locking follows the session's marking for cls. Each returned record is formatted, and
		// every record is released when the lock was taken.
		SysDebugHelper.getInstance().hql("findList", cls, list, listOrderBy, startIndex, pageSize);

		if (cls == null)
		{
			return null;
		}

		if (validatePageSize)
		{
			checkPageSize(pageSize);
		}

		StatelessSession session = getStatelessSession();

		Query query = buildFindQuery(session, cls, list, listOrderBy);
		query.setFirstResult(startIndex);
		query.setMaxResults(pageSize);

		// The alias "t" is fixed by buildFindQuery, so no HQL parsing is needed before setting the
		// lock.
		boolean forUpdate = requiresLock(cls);
		if (forUpdate)
		{
			checkTransaction();
			String alias = "t";
			query.setLockMode(alias, LockMode.UPGRADE);
		}

		List<T> listResult = query.list();
		for (T obj : listResult)
		{
			if (obj != null)
			{
				obj.doOpenFieldFormat();
			}
			if (forUpdate)
			{
				obj.releaseRecord();
			}
		}

		return listResult;
	}

	/**
	 * 根据外键、排序顺序及分页信息检索记录
	 * 
	 * @param cls
	 * @param list
	 *            外键
	 * @param listOrderBy
	 *            排序顺序
	 * @param startIndex
	 * @param pageSize
	 *            页面容量
	 * @param validatePageSize
	 * @param forUpdate
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private <T extends DravedorRecord> List<T> findListInternal(Class<T> cls, List<FieldKeyValue> list,
			List<FieldOrderBy> listOrderBy, int startIndex, int pageSize, boolean validatePageSize, boolean forUpdate)
	{
		// Same as the overload above, except that the caller's forUpdate flag replaces the
		// session's marking.
		SysDebugHelper.getInstance().hql("findList", cls, list, listOrderBy, startIndex, pageSize);

		if (cls == null)
		{
			return null;
		}

		if (validatePageSize)
		{
			checkPageSize(pageSize);
		}

		StatelessSession session = getStatelessSession();

		Query query = buildFindQuery(session, cls, list, listOrderBy);
		query.setFirstResult(startIndex);
		query.setMaxResults(pageSize);

		if (forUpdate)
		{
			checkTransaction();
			String alias = "t";
			query.setLockMode(alias, LockMode.UPGRADE);
		}

		List<T> listResult = query.list();
		for (T obj : listResult)
		{
			if (obj != null)
			{
				obj.doOpenFieldFormat();
			}
			if (forUpdate)
			{
				obj.releaseRecord();
			}
		}

		return listResult;
	}

	/**
	 * 根据外键（字段名称与值列表）、排序顺序检索记录
	 */
	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, String key, Object value,
			List<FieldOrderBy> listOrderBy, int startIndex, int pageSize)
	{
		if (cls == null)
		{
			return null;
		}

		List<FieldKeyValue> list = new ArrayList<FieldKeyValue>();
		if (key != null)
		{
			list.add(new FieldKeyValue(key, value, DravedorRecordHelper.getFieldType(cls, key)));
		}

		// Wraps the single condition and keeps the caller's ordering. The paged overload validates
		// pageSize.
		return findList(cls, list, listOrderBy, startIndex, pageSize);
	}

	/**
	 * 不支持，调用时总是抛出异常
	 */
	@Override
	public <T extends DravedorRecord> Iterator<T> findIterator(Class<T> cls, List<FieldKeyValue> list)
	{
		// Every findIterator overload always throws. Callers must use findList.
		throw new ERPException(ERPExceptionType.WARN, "不支持findIterator");
	}

	/**
	 * 不支持，调用时总是抛出异常
	 */
	@Override
	public <T extends DravedorRecord> Iterator<T> findIterator(Class<T> cls, String key, Object value)
	{
		throw new ERPException(ERPExceptionType.WARN, "不支持findIterator");
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> Iterator<T> findIterator(Class<T> cls, List<FieldKeyValue> list, int startIndex,
			int pageSize)
	{
		throw new ERPException(ERPExceptionType.WARN, "不支持findIterator");
	}

	/**
	 * 不支持，调用时总是抛出异常
	 */
	@Override
	public <T extends DravedorRecord> Iterator<T> findIterator(Class<T> cls, String key, Object value, int startIndex,
			int pageSize)
	{
		throw new ERPException(ERPExceptionType.WARN, "不支持findIterator");
	}

	/**
	 * 不支持，调用时总是抛出异常
	 */
	@Override
	public <T extends DravedorRecord> Iterator<T> findIterator(Class<T> cls, List<FieldKeyValue> list,
			List<FieldOrderBy> listOrderBy)
	{
		throw new ERPException(ERPExceptionType.WARN, "不支持findIterator");
	}

	/**
	 * 不支持，调用时总是抛出异常
	 */
	@Override
	public <T extends DravedorRecord> Iterator<T> findIterator(Class<T> cls, String key, Object value,
			List<FieldOrderBy> listOrderBy)
	{
		throw new ERPException(ERPExceptionType.WARN, "不支持findIterator");
	}

	/**
	 * 不支持，调用时总是抛出异常
	 */
	@Override
	public <T extends DravedorRecord> Iterator<T> findIterator(Class<T> cls, List<FieldKeyValue> list,
			List<FieldOrderBy> listOrderBy, int startIndex, int pageSize)
	{
		throw new ERPException(ERPExceptionType.WARN, "不支持findIterator");
	}

	/**
	 * 不支持，调用时总是抛出异常
	 */
	@Override
	public <T extends DravedorRecord> Iterator<T> findIterator(Class<T> cls, String key, Object value,
			List<FieldOrderBy> listOrderBy, int startIndex, int pageSize)
	{
		throw new ERPException(ERPExceptionType.WARN, "不支持findIterator");
	}

	/**
	 * 根据hql语句（update或delete）进行批量更新
	 */
	@Override
	public int executeUpdate(String hql, Object[] paramValues)
	{
		// The text must start with UPDATE or DELETE, although a null or blank statement passes the
		// check. A transaction must be open. The return value is the number of rows Hibernate
		// reports as affected.
		SysDebugHelper.getInstance().hql("executeUpdate", hql, paramValues);

		checkUpdateHql(hql);

		StatelessSession session = getStatelessSession();
		checkTransaction();

		Query query = session.createQuery(hql);
		bindParams(query, paramValues);

		return query.executeUpdate();
	}

	/**
	 * 根据hql语句（update或delete）进行批量更新
	 */
	@Override
	public int executeUpdate(String hql, Map<String, Object> params)
	{
		// Named-parameter twin. Collection or array values become parameter lists.
		SysDebugHelper.getInstance().hql("executeUpdate", hql, params);

		checkUpdateHql(hql);

		StatelessSession session = getStatelessSession();
		checkTransaction();

		Query query = session.createQuery(hql);
		bindParams(query, params);

		return query.executeUpdate();
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> void batchInsertRecords(List<T> records)
	{
		// Table metadata comes from the class of the first record, so every record in the list is
		// assumed to belong to that table. A null or empty list returns at once.
		SysDebugHelper.getInstance().hql("batchInsertRecords", records);

		if ((records == null) || (records.isEmpty()))
		{
			return;
		}

		String tableEntityId = GOTHelper.getEntityId(records.get(0).getClass());
		GOT_Table tableEntity = (GOT_Table) ObjectContainer.getInstance(GOTManager.class).getEntity(tableEntityId);
		// Temporary tables return before checkTransaction. Nothing is written and no transaction
		// is required.
		if (tableEntity.isTemporary())
		{
			// 临时表忽略插入操作
			return;
		}

		checkTransaction();

		StringBuilder columnsBuilder = new StringBuilder();
		StringBuilder paramsBuilder = new StringBuilder();

		List<GOT_Table.TableField> tableFields = tableEntity.getTableFields();
		// RecId is left out of the column list, which leaves that column to the database. A
		// component field expands into one column per array item, named DBFieldName_itemName. For
		// example, component X with items A and B gives "X_A,X_B" and two "?" placeholders.
		for (GOT_Table.TableField tableField : tableFields)
		{
			if (tableField.getName().equals("RecId") == false)
			{
				if (tableField.getDravedorDataType() == DravedorDataType.TypeComponent)
				{
					GOT_Table.TableFieldComponent componentTableField = (GOT_Table.TableFieldComponent) tableField;
					List<GOT_DataTypeComponent.DataTypeArrayItem> dataTypeArrayItems = componentTableField
							.getDataTypeArrayItems();
					for (GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem : dataTypeArrayItems)
					{
						String fieldName = String.format("%s_%s", tableField.getDBFieldName(),
								dataTypeArrayItem.getName());
						columnsBuilder.append(fieldName).append(",");
						paramsBuilder.append("?").append(",");
					}
				}
				else
				{
					columnsBuilder.append(tableField.getDBFieldName()).append(",");
					paramsBuilder.append("?").append(",");
				}
			}
		}

		// Each builder ends with a trailing comma that substring removes. If RecId were the only
		// field, the builders would be empty and substring(0, -1) would throw
		// StringIndexOutOfBoundsException.
		StringBuilder sqlBuilder = new StringBuilder("INSERT INTO ")
				.append(DatabaseHelper.getTableName(tableEntity.getName()))
				.append(" (")
				.append(columnsBuilder.substring(0, columnsBuilder.length() - 1))
				.append(") ")
				.append("VALUES (")
				.append(paramsBuilder.substring(0, paramsBuilder.length() - 1))
				.append(")");
		String insertSQL = sqlBuilder.toString();

		// The stateless session is cast to SessionImplementor to reach the factory, the batcher
		// and the JDBC context that the raw JDBC work below needs.
		final SessionImplementor sessionImplementor = (SessionImplementor) getStatelessSession();

		try
		{
			// The entity persister supplies each property's Hibernate Type, so nullSafeSet writes
			// values, including nulls and components, the same way mapped persistence would.
			EntityPersister entityPersister = sessionImplementor.getFactory().getEntityPersister(
					MappingUtils.getMappingEntityName(tableEntity.getName()));

			long physicalRows = 0;

			// One prepared statement is reused for every record, and each record adds one
			// parameter set to the batch.
			PreparedStatement statement = sessionImplementor.getBatcher().prepareBatchStatement(insertSQL);
			for (int i = 0; i < records.size(); i++)
			{
				DravedorRecord record = records.get(i);
				// prepareDoInsert runs before any field is read, so values it sets on the record
				// are included. The version starts at 0 for new rows.
				RecordUtil.prepareDoInsert(record);
				record.setRecVersion(0L);

				// JDBC parameters are 1-based. The field loop must visit tableFields in the same
				// order as the column loop above and skip RecId in the same way, or values would
				// land in the wrong columns.
				int index = 1;
				for (GOT_Table.TableField tableField : tableFields)
				{
					if (tableField.getName().equals("RecId"))
					{
						continue;
					}
					if (tableField.getDravedorDataType() == DravedorDataType.TypeComponent)
					{
						GOT_Table.TableFieldComponent componentTableField = (GOT_Table.TableFieldComponent) tableField;
						Object fieldValue = DravedorRecordHelper.getFieldValue(record, componentTableField.getName());
						entityPersister
								.getPropertyType(MappingUtils.getMappingFieldName(tableField))
								.nullSafeSet(statement, fieldValue, index, sessionImplementor);
						// A component value fills one parameter per array item, so the index moves
						// by the item count. For example, at index 3 with two items, the next
						// field starts at 5.
						index += componentTableField.getDataTypeArrayItems().size();
					}
					else
					{
						Object fieldValue = DravedorRecordHelper.getFieldValue(record, tableField.getName());
						entityPersister
								.getPropertyType(MappingUtils.getMappingFieldName(tableField))
								.nullSafeSet(statement, fieldValue, index++, sessionImplementor);
					}
				}
				statement.addBatch();

				// batchSize is a Long, so the int expression is widened before the modulo. With a
				// size of 20, flushes happen after i = 19, 39 and so on.
				if ((i + 1) % batchSize == 0)
				{
					int[] rows = statement.executeBatch();
					for (int row : rows)
					{
						// Each element of the array is the update count for one batched statement.
						// The total is compared with the record count afterwards.
						physicalRows += row;
					}
				}
			}
			// Sends the final partial batch. For example, 45 % 20 = 5 sends five rows, while 40 %
			// 20 = 0 means nothing is left and no empty batch runs.
			if ((records.size() % batchSize) != 0)
			{
				int[] rows = statement.executeBatch();
				for (int row : rows)
				{
					physicalRows += row;
				}
			}

			// Every inserted row must report one affected row, or an ERPException is thrown.
			// afterStatement is reached only after that check passes.
			checkRowCount(physicalRows, records.size());
			sessionImplementor.getJDBCContext().getConnectionManager().afterStatement();
		}
		catch (SQLException exception)
		{
			// The table name is stored in the thread-local "DAOBatch.TableEntity" before wrapping,
			// so later handlers can tell which table failed. checkRowCount throws ERPException,
			// not SQLException, so its failures do not pass through here.
			ThreadLocalManager.setProperty("DAOBatch.TableEntity", records.get(0).findTableEntity().getName());
			throw new ERPException(ERPExceptionType.ERROR, exception);
		}
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> void batchUpdateRecords(List<T> records)
	{
		SysDebugHelper.getInstance().hql("batchUpdateRecords", records);

		if ((records == null) || (records.isEmpty()))
		{
			return;
		}

		String tableEntityId = GOTHelper.getEntityId(records.get(0).getClass());
		GOT_Table tableEntity = (GOT_Table) ObjectContainer.getInstance(GOTManager.class).getEntity(tableEntityId);
		// Temporary tables skip the update entirely, and no transaction check is made.
		if (tableEntity.isTemporary())
		{
			// 临时表忽略更新操作
			return;
		}

		checkTransaction();

		StringBuilder columnsBuilder = new StringBuilder();

		List<GOT_Table.TableField> tableFields = tableEntity.getTableFields();
		// Every non-RecId field becomes "column=?", and components expand per array item as in the
		// insert. The WHERE clause then matches both RecId and the current RecVersion.
		for (GOT_Table.TableField tableField : tableFields)
		{
			if (tableField.getName().equals("RecId") == false)
			{
				if (tableField.getDravedorDataType() == DravedorDataType.TypeComponent)
				{
					GOT_Table.TableFieldComponent componentTableField = (GOT_Table.TableFieldComponent) tableField;
					List<GOT_DataTypeComponent.DataTypeArrayItem> dataTypeArrayItems = componentTableField
							.getDataTypeArrayItems();
					for (GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem : dataTypeArrayItems)
					{
						String fieldName = String.format("%s_%s=?", tableField.getDBFieldName(),
								dataTypeArrayItem.getName());
						columnsBuilder.append(fieldName).append(",");
					}
				}
				else
				{
					columnsBuilder.append(String.format("%s=?", tableField.getDBFieldName())).append(",");
				}
			}
		}

		StringBuilder sqlBuilder = new StringBuilder("UPDATE ")
				.append(DatabaseHelper.getTableName(tableEntity.getName()))
				.append(" SET ")
				.append(columnsBuilder.substring(0, columnsBuilder.length() - 1))
				.append(String.format(" WHERE %s=? AND %s=?", "RecId", "RecVersion"));
		String updateSQL = sqlBuilder.toString();

		final SessionImplementor sessionImplementor = (SessionImplementor) getStatelessSession();

		try
		{
			EntityPersister entityPersister = sessionImplementor.getFactory().getEntityPersister(
					MappingUtils.getMappingEntityName(tableEntity.getName()));

			PreparedStatement statement = sessionImplementor.getBatcher().prepareBatchStatement(updateSQL);

			long physicalRows = 0;

			for (int i = 0; i < records.size(); i++)
			{
				DravedorRecord record = records.get(i);
				// prepareDoUpdate runs before any field values are read.
				RecordUtil.prepareDoUpdate(record);

				// The old version is kept for the WHERE clause while the record takes the new one.
				// For example, version 3 becomes 4 on the record, the update matches
				// "RecVersion=3", and any field the table maps to the version is written with the
				// new value.
				long recVersion = record.getRecVersion();
				record.setRecVersion(recVersion + 1);

				int index = 1;
				for (GOT_Table.TableField tableField : tableFields)
				{
					if (tableField.getName().equals("RecId"))
					{
						continue;
					}
					if (tableField.getDravedorDataType() == DravedorDataType.TypeComponent)
					{
						GOT_Table.TableFieldComponent componentTableField = (GOT_Table.TableFieldComponent) tableField;
						Object fieldValue = DravedorRecordHelper.getFieldValue(record, componentTableField.getName());
						entityPersister
								.getPropertyType(MappingUtils.getMappingFieldName(tableField))
								.nullSafeSet(statement, fieldValue, index, sessionImplementor);
						index += componentTableField.getDataTypeArrayItems().size();
					}
					else
					{
						Object fieldValue = DravedorRecordHelper.getFieldValue(record, tableField.getName());
						entityPersister
								.getPropertyType(MappingUtils.getMappingFieldName(tableField))
								.nullSafeSet(statement, fieldValue, index++, sessionImplementor);
					}
				}

				// 最后填充RecId及RecVersion
				statement.setLong(index++, record.getRecId());
				// RecId and the old version fill the last two parameters, after all SET
				// parameters. Their indexes depend on the SET loop having counted every column.
				statement.setLong(index++, recVersion);

				statement.addBatch();

				if ((i + 1) % batchSize == 0)
				{
					int[] rows = statement.executeBatch();
					for (int row : rows)
					{
						physicalRows += row;
					}
				}
			}
			if ((records.size() % batchSize) != 0)
			{
				int[] rows = statement.executeBatch();
				for (int row : rows)
				{
					physicalRows += row;
				}
			}

			// A record whose stored version has moved on updates zero rows, so the total falls
			// short and checkRowCount throws. By that point the in-memory versions have already
			// been incremented.
			checkRowCount(physicalRows, records.size());
			sessionImplementor.getJDBCContext().getConnectionManager().afterStatement();
		}
		catch (SQLException exception)
		{
			ThreadLocalManager.setProperty("DAOBatch.TableEntity", records.get(0).findTableEntity().getName());
			throw new ERPException(ERPExceptionType.ERROR, exception);
		}
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> void batchDeleteRecords(List<T> records)
	{
		SysDebugHelper.getInstance().hql("batchDeleteRecords", records);

		if ((records == null) || (records.isEmpty()))
		{
			return;
		}

		String tableEntityId = GOTHelper.getEntityId(records.get(0).getClass());
		// Temporary tables skip the delete entirely, and no transaction check is made.
		GOT_Table tableEntity = (GOT_Table) ObjectContainer.getInstance(GOTManager.class).getEntity(tableEntityId);
		if (tableEntity.isTemporary())
		{
			// 临时表忽略删除操作
			return;
		}

		checkTransaction();

		// Rows are matched on both RecId and RecVersion, so a record holding an outdated version
		// deletes nothing and the row-count check fails.
		String deleteSQL = String.format(
				"DELETE FROM %s WHERE %s=? AND %s=?",
				DatabaseHelper.getTableName(tableEntity.getName()),
				"RecId",
				"RecVersion");

		final SessionImplementor sessionImplementor = (SessionImplementor) getStatelessSession();

		try
		{
			PreparedStatement statement = sessionImplementor.getBatcher().prepareBatchStatement(deleteSQL);

			long physicalRows = 0;

			for (int i = 0; i < records.size(); i++)
			{
				DravedorRecord record = records.get(i);
				// Parameters 1 and 2 are overwritten for each record before addBatch. No field
				// metadata or persister is needed for a delete.
				statement.setLong(1, record.getRecId());
				statement.setLong(2, record.getRecVersion());

				statement.addBatch();

				if ((i + 1) % batchSize == 0)
				{
					int[] rows = statement.executeBatch();
					for (int row : rows)
					{
						physicalRows += row;
					}
				}
			}
			if ((records.size() % batchSize) != 0)
			{
				int[] rows = statement.executeBatch();
				for (int row : rows)
				{
					physicalRows += row;
				}
			}

			// As with insert and update, the total number of affected rows must equal the number
			// of records.
			checkRowCount(physicalRows, records.size());
			sessionImplementor.getJDBCContext().getConnectionManager().afterStatement();
		}
		catch (SQLException exception)
		{
			ThreadLocalManager.setProperty("DAOBatch.TableEntity", records.get(0).findTableEntity().getName());
			throw new ERPException(ERPExceptionType.ERROR, exception);
		}
	}

	/**
	 * 验证批量操作返回的记录数与执行语句的记录数是否相等
	 * 
	 * @param physicalRows
	 * @param expectedRowCount
	 */
	private void checkRowCount(long physicalRows, long expectedRowCount)
	{
		// Example: 45 records with one row reporting 0 gives physicalRows 44 against 45 expected,
		// and this WARN exception is thrown.
		if (physicalRows != expectedRowCount)
		{
			throw new ERPException(ERPExceptionType.WARN, String.format(
					"批量操作未返回预期的记录数：expectedRowCount=%s，physicalRows=%s", expectedRowCount, physicalRows));
		}
	}

	/**
	 * 插入一条记录
	 * 
	 * @param record
	 *            待插入的记录
	 */
	@Override
	public void insertRecord(DravedorRecord record)
	{
		// The insert goes through Hibernate's mapped persistence, and managedFlush is called on
		// the session through its JDBCContext.Context view. No canWrite check is made here.
		SysDebugHelper.getInstance().hql("insertRecord", record);

		StatelessSession session = getStatelessSession();
		checkTransaction();

		session.insert(record);
		((JDBCContext.Context) session).managedFlush();
	}

	/**
	 * 更新一条记录
	 * 
	 * @param record
	 *            待更新的记录
	 */
	@Override
	public void updateRecord(DravedorRecord record)
	{
		SysDebugHelper.getInstance().hql("updateRecord", record);

		// Read-only records are refused before a session is requested or a transaction is checked.
		if (record.canWrite() == false)
		{
			throw new ERPException(ERPExceptionType.WARN, "当前记录处于只读模式，不允许进行更新操作！");
		}

		StatelessSession session = getStatelessSession();
		checkTransaction();

		session.update(record);
	}

	/**
	 * 删除一条记录
	 * 
	 * @param record
	 *            待删除的记录
	 */
	@Override
	public void deleteRecord(DravedorRecord record)
	{
		SysDebugHelper.getInstance().hql("deleteRecord", record);

		// Deletion is allowed when the record reports RecVersion -1 or when it is writable. Any
		// other case throws an ERROR-typed exception, unlike the WARN used for read-only updates.
		if ((record.getRecVersion() == -1L) || record.canWrite())
		{
			StatelessSession session = getStatelessSession();
			checkTransaction();

			session.delete(record);
		}
		else
		{
			throw new ERPException(ERPExceptionType.ERROR, "当前记录处于只读模式，不允许进行删除操作！");
		}
	}

	/**
	 * 获取Session实例
	 */
	private static StatelessSession getStatelessSession()
	{
		// Throws WARN when no DravedorSession is bound to the caller. Otherwise it asks that
		// session for the stateless session registered under the fixed statelessSessionId, so
		// every method here uses the same id.
		DravedorSession dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		if (dravedorSession == null)
		{
			throw new ERPException(ERPExceptionType.WARN, "尝试操作数据库时，DravedorSession尚不存在。");
		}

		return dravedorSession.getStatelessSession(statelessSessionId);
	}

	/**
	 * 检查是否已开启事务
	 */
	private static void checkTransaction()
	{
		// Used before any lock or write. It fails with WARN when no session exists or when that
		// session has no open transaction.
		DravedorSession dravedorSession = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		if (dravedorSession == null)
		{
			throw new ERPException(ERPExceptionType.WARN, "尝试操作数据库时，DravedorSession尚不存在。");
		}

		if (dravedorSession.existsTransaction() == false)
		{
			throw new ERPException(ERPExceptionType.WARN, "尝试以更新模式获取记录或进行写操作时，DravedorSession尚未开启事务。");
		}
	}

	/**
	 * 检查当前页面容量是否超出系统允许的最大值
	 */
	private void checkPageSize(int pageSize)
	{
		// The cap is inclusive. With 60000, a pageSize of 60000 passes and 60001 throws. It is
		// called only on paths where validatePageSize is true.
		if (pageSize > maxPageSize)
		{
			throw new ERPException(ERPExceptionType.WARN, String.format(
					"单次获取的记录数超出系统允许的最大值：%s", maxPageSize));
		}
	}

	/**
	 * 判定是否为查询SELECT语句
	 */
	private static boolean isSelectOnly(String hql)
	{
		// Expects upper-cased text. It rejects statements that start with a write keyword followed
		// by a space, or that contain one surrounded by spaces. A name such as ORDERUPDATE passes
		// because the spaces are missing, while a quoted literal holding " UPDATE " is rejected.
		if (hql == null)
		{
			return false;
		}

		if (hql.startsWith("DELETE ") || hql.startsWith("UPDATE ") || hql.startsWith("INSERT ")
				|| hql.startsWith("ALTER ") || hql.startsWith("DROP "))
		{
			return false;
		}

		if (hql.contains(" DELETE ") || hql.contains(" UPDATE ") || hql.contains(" INSERT ")
				|| hql.contains(" ALTER ") || hql.contains(" DROP "))
		{
			return false;
		}

		return true;
	}

	/**
	 * 检查用于检索的HQL语句是否符合开发规范
	 */
	private static void checkQueryHql(String hql)
	{
		// Null or blank text returns without error, so callers reach session.createQuery with it.
		// Otherwise the text, ignoring case, must start with "FROM " or "SELECT " and must pass
		// isSelectOnly.
		if ((hql == null) || ("".equals(hql.trim())))
		{
			return;
		}

		String upperHql = hql.trim().toUpperCase();
		if ((upperHql.startsWith("FROM ") || upperHql.startsWith("SELECT ")) == false)
		{
			throw new ERPException(ERPExceptionType.WARN, "执行查询操作时，Hql不符合开发规范：" + hql);
		}

		if (isSelectOnly(upperHql) == false)
		{
			throw new ERPException(ERPExceptionType.WARN, "执行查询操作时，Hql不符合开发规范：" + hql);
		}
	}

	/**
	 * 检查用于统计(count)的HQL语句是否符合开发规范
	 */
	private static void checkCountHql(String hql)
	{
		if ((hql == null) || ("".equals(hql.trim())))
		{
			return;
		}

		String upperHql = hql.trim().toUpperCase();
		// The prefix must match exactly after upper-casing. "select count(*)" passes, but "select
		// count (*)" with a space before the bracket is rejected.
		if (upperHql.startsWith("SELECT COUNT(") == false)
		{
			throw new ERPException(ERPExceptionType.WARN, "执行统计(count)操作时，Hql不符合开发规范：" + hql);
		}

		if (isSelectOnly(upperHql) == false)
		{
			throw new ERPException(ERPExceptionType.WARN, "执行统计(count)操作时，Hql不符合开发规范：" + hql);
		}
	}

	/**
	 * 检查用于批量更新、删除的HQL语句是否符合开发规范
	 */
	private static void checkUpdateHql(String hql)
	{
		if ((hql == null) || ("".equals(hql.trim())))
		{
			return;
		}

		String upperHql = hql.trim().toUpperCase();
		// Only the leading keyword is checked, and null or blank text passes. isSelectOnly is not
		// applied.
		if ((upperHql.startsWith("UPDATE ") || upperHql.startsWith("DELETE ")) == false)
		{
			throw new ERPException(ERPExceptionType.WARN, "执行批量更新操作时，Hql不符合开发规范：" + hql);
		}

		return;
	}

	/**
	 * 判定返回结果是记录、简单值（单独某几列）或两者混合
	 * 
	 * @param query
	 * @return
	 */
	private ReturnType detectResultType(Query query)
	{
		// Scans return types and stops as soon as both kinds have been seen. An empty array has no
		// entity, so it is classed as Properties.
		boolean hasEntity = false;
		boolean hasValue = false;

		org.hibernate.type.Type[] returnTypes = query.getReturnTypes();
		for (org.hibernate.type.Type returnType : returnTypes)
		{
			if (returnType.isEntityType())
			{
				hasEntity = true;
			}
			else
			{
				hasValue = true;
			}

			if (hasEntity && hasValue)
			{
				return ReturnType.RecordsAndProperties;
			}
		}

		if (hasEntity)
		{
			return ReturnType.Records;
		}

		return ReturnType.Properties;
	}

	/**
	 * 检查查询返回的记录数是否超出允许的最大范围
	 */
	private void checkListSize(List result, String hql)
	{
		// The check is strictly greater than, which is why the overflow probes fetch maxPageSize +
		// 1. A result of exactly maxPageSize passes.
		if (result.size() > maxPageSize)
		{
			throw new ERPException(ERPExceptionType.WARN, String.format(
					"查询结果超出系统允许返回的最大记录数%s！查询语句为：%s", maxPageSize, hql));
		}
	}
	
	/**
	 * 检查查询返回的记录数是否超出允许的最大范围
	 * @param result
	 * @param cls
	 * @param list
	 * @param listOrderBy
	 */
	private void checkFindResultSize(List result, Class<?> cls, List<FieldKeyValue> list,
			List<FieldOrderBy> listOrderBy)
	{
		if (result.size() > maxPageSize)
		{
			// The query is rebuilt only so that its HQL text can appear in the error message. It
			// is never executed.
			StatelessSession session = getStatelessSession();
			Query query = buildFindQuery(session, cls, list, listOrderBy);
			
			throw new ERPException(ERPExceptionType.WARN, String.format(
					"查询结果超出系统允许返回的最大记录数%s！查询语句为：%s", maxPageSize, query.getQueryString()));
		}
	}
	
	/**
	 * 生成find查询
	 * @param session
	 * @param cls
	 * @param list
	 * @param listOrderBy
	 * @return
	 */
	private static Query buildFindQuery(StatelessSession session, Class<?> cls,
			List<FieldKeyValue> list, List<FieldOrderBy> listOrderBy)
	{
		// Builds "from Entity t", adds "where t.k=? and ..." for each condition, then adds "order
		// by t.f <orderBy>" entries. For example, conditions (Code, Type) with order Name give
		// "from X t where t.Code=? and t.Type=? order by t.Name" followed by that entry's orderBy
		// text.
		if (cls == null)
		{
			return null;
		}
		String entityName = MappingUtils.getMappingEntityName((Class) cls);

		Query query;

		if ((list == null) || (list.size() == 0))
		{
			if ((listOrderBy == null) || (listOrderBy.size() == 0))
			{
				String hql = "from " + entityName + " t";
				query = session.createQuery(hql);
			}
			else
			{
				String hql = String.format("from %s t order by", entityName);
				for (int i = 0; i < listOrderBy.size(); i++)
				{
					if (i != 0)
					{
						hql += ",";
					}
					hql += String.format(" t.%s %s", listOrderBy.get(i).fieldName, listOrderBy
							.get(i).orderBy.toString());
				}
				query = session.createQuery(hql);
			}
		}
		else
		{
			String hql = String.format("from %s t where", entityName);
			for (int i = 0; i < list.size(); i++)
			{
				if (i != 0)
				{
					hql += " and ";
				}
				hql += String.format(" t.%s=?", list.get(i).key);
			}
			if ((listOrderBy != null) && (listOrderBy.size() != 0))
			{
				String hqlOrderBy = " order by";
				for (int i = 0; i < listOrderBy.size(); i++)
				{
					if (i != 0)
					{
						hqlOrderBy += ",";
					}
					hqlOrderBy += String.format(" t.%s %s", listOrderBy.get(i).fieldName, listOrderBy
							.get(i).orderBy.toString());
				}
				hql += hqlOrderBy;
			}
			// The text check runs only in the branch with conditions. The other branches create
			// their queries without calling checkQueryHql.
			checkQueryHql(hql);

			query = session.createQuery(hql);
			// 绑定参数
			for (int i = 0; i < list.size(); i++)
			{
				FieldKeyValue kv = list.get(i);
				// Binding is by the declared field type, using 0-based positional indexes that
				// match the "?" order. A value of the wrong Java class fails its cast, and a type
				// outside these seven is not bound here.
				if (kv.type == DravedorDataType.TypeString)
				{
					query.setString(i, (String) kv.value);
				}
				else if (kv.type == DravedorDataType.TypeLong)
				{
					query.setLong(i, (Long) kv.value);
				}
				else if (kv.type == DravedorDataType.TypeDecimal)
				{
					query.setBigDecimal(i, (BigDecimal) kv.value);
				}
				else if (kv.type == DravedorDataType.TypeDate)
				{
					query.setDate(i, (Date) kv.value);
				}
				else if (kv.type == DravedorDataType.TypeTime)
				{
					query.setTime(i, (Time) kv.value);
				}
				else if (kv.type == DravedorDataType.TypeBoolean)
				{
					query.setBoolean(i, (Boolean) kv.value);
				}
				else if (kv.type == DravedorDataType.TypeEnum)
				{
					query.setInteger(i, (Integer) kv.value);
				}
			}
		}

		return query;
	}

	/**
	 * 为Query绑定参数
	 * 
	 * @param query
	 * @param params
	 */
	private void bindParams(Query query, Map<String, Object> params)
	{
		if ((params != null) && (params.size() > 0))
		{
			// Only keys that the HQL declares as named parameters are bound, and all other map
			// entries are ignored. Arrays.asList comes from the backport library, and its contains
			// check works on the parameter names.
			List namedParameters = Arrays.asList(query.getNamedParameters());

			for (String key : params.keySet())
			{
				if (!namedParameters.contains(key))
				{
					continue;
				}

				Object obj = params.get(key);
				if (obj instanceof Collection)
				{
					// Collections and arrays go through setParameterList, so they can fill an "in
					// (:name)" clause with several values.
					query.setParameterList(key, (Collection<?>) obj);
				}
				else if (obj instanceof Object[])
				{
					query.setParameterList(key, (Object[]) obj);
				}
				else
				{
					query.setParameter(key, params.get(key));
				}
			}
		}
	}

	/**
	 * 按位置为Query绑定参数
	 * 
	 * @param query
	 * @param paramValues
	 */
	private void bindParams(Query query, Object[] paramValues)
	{
		if ((paramValues != null) && (paramValues.length > 0))
		{
			for (int i = 0; i < paramValues.length; i++)
			{
				// Hibernate positional parameters are 0-based, so element i fills the i-th "?" in
				// the statement. A null array or an empty array binds nothing.
				query.setParameter(i, paramValues[i]);
			}
		}
	}

	/**
	 * 某表GongqiRecord类型在查询中是否需要以更新模式获取
	 * 
	 * @param cls
	 * @return
	 */
	private boolean requiresLock(Class<?> cls)
	{
		// The current session is cast to GOTDravedorSession, and the answer comes from its
		// per-class update marking. It is used as the default whenever a caller gives no explicit
		// forUpdate.
		GOTDravedorSession dravedorSession = (GOTDravedorSession) ObjectContainer
				.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		return dravedorSession.isClassMarkedForUpdate(cls);
	}

	/**
	 * 获取Query中返回的GongqiRecord的类型
	 * 
	 * @param query
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	private Class<?> resolveReturnClass(Query query)
	{
		// Requires exactly one return type, and that type must be an entity, otherwise it throws
		// with the query text. It then maps the entity name to its POJO class through the session
		// factory's persister.
		Type[] returnTypes = query.getReturnTypes();
		if ((returnTypes == null) || (returnTypes.length != 1) || (returnTypes[0].isEntityType() == false))
		{
			throw new ERPException(ERPExceptionType.WARN, String.format("查询并不是返回单表GongqiRecord记录：%s", query
					.getQueryString()));
		}

		EntityType entityType = (EntityType) query.getReturnTypes()[0];
		final SessionFactory sessionFactory = DataAreaObjectContainer.getCurrentDataAreaInstance(
				DravedorHibernateSessionFactory.class).getSessionFactory();
		Class cls = (((SessionFactoryImpl) sessionFactory).getEntityPersister(entityType
				.getAssociatedEntityName())).getMappedClass(EntityMode.POJO);

		return cls;
	}

	// *** 以SQL语句检索

	/** {@inheritDoc} */
	@Override
	public Object sqlQueryToUniqueResult(String sql)
	{
		// The Map cast selects the named-parameter overload, and a null map binds nothing.
		// Object.class keeps the result scalar because no entity is added.
		return sqlQueryToUniqueResult(sql, (Map<String, Object>) null);
	}

	/** {@inheritDoc} */
	@Override
	public Object sqlQueryToUniqueResult(String sql, Map<String, Object> params)
	{
		return querySqlUniqueResult(Object.class, sql, params);
	}

	/** {@inheritDoc} */
	@Override
	public Object sqlQueryToUniqueResult(String sql, Object[] paramValues)
	{
		return querySqlUniqueResult(Object.class, sql, paramValues);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends DravedorRecord> T sqlQueryToUniqueRecord(Class<T> clazz, String sql)
	{
		// An empty List is neither a Map nor an Object[], so nothing is bound. The class is
		// registered as the result entity.
		return (T) querySqlUniqueResult(clazz, sql, Collections.emptyList());
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends DravedorRecord> T sqlQueryToUniqueRecord(Class<T> clazz, String sql, Map<String, Object> params)
	{
		return (T) querySqlUniqueResult(clazz, sql, params);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends DravedorRecord> T sqlQueryToUniqueRecord(Class<T> clazz, String sql, Object[] params)
	{
		return (T) querySqlUniqueResult(clazz, sql, params);
	}

	/** {@inheritDoc} */
	@Override
	public List<Object> sqlQueryToList(String sql)
	{
		return sqlQueryToList(sql, (Map<String, Object>) null);
	}

	/** {@inheritDoc} */
	@Override
	public List<Object> sqlQueryToList(String sql, Map<String, Object> params)
	{
		// Native queries use the same maxPageSize + 1 overflow probe as HQL, and querySqlList
		// applies checkListSize.
		return sqlQueryToList(sql, params, 0, maxPageSize + 1);
	}

	/** {@inheritDoc} */
	@Override
	public List<Object> sqlQueryToList(String sql, Object[] paramValues)
	{
		return sqlQueryToList(sql, paramValues, 0, maxPageSize + 1);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public List<Object> sqlQueryToList(String sql, Object[] paramValues, int startIndex, int pageSize)
	{
		// TO_LIST turns each row into a List of column values instead of an Object[].
		return (List<Object>) querySqlList(Object.class, sql, paramValues, startIndex, pageSize, Transformers.TO_LIST);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public List<Object> sqlQueryToList(String sql, Map<String, Object> params, int startIndex, int pageSize)
	{
		return (List<Object>) querySqlList(Object.class, sql, params, startIndex, pageSize, Transformers.TO_LIST);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> sqlQueryToListAliasMap(String sql)
	{
		return sqlQueryToListAliasMap(sql, (Object[]) null);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Object[] paramValues)
	{
		return sqlQueryToListAliasMap(sql, paramValues, 0, maxPageSize + 1);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Map<String, Object> params)
	{
		return sqlQueryToListAliasMap(sql, params, 0, maxPageSize + 1);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Object[] paramValues, int startIndex,
			int pageSize)
	{
		// ALIAS_TO_ENTITY_MAP keys each row by the column aliases of the native query.
		return (List<Map<String, Object>>) querySqlList(Object.class, sql, paramValues, startIndex, pageSize,
				Transformers.ALIAS_TO_ENTITY_MAP);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public List<Map<String, Object>> sqlQueryToListAliasMap(String sql, Map<String, Object> params, int startIndex,
			int pageSize)
	{
		return (List<Map<String, Object>>) querySqlList(Object.class, sql, params, startIndex, pageSize,
				Transformers.ALIAS_TO_ENTITY_MAP);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql)
	{
		// An empty Map takes the named branch of bindParams, and since it has no entries nothing
		// is bound.
		return sqlQueryToRecordList(entityClass, sql, Collections.emptyMap());
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql, Object[] paramValues)
	{
		return sqlQueryToRecordList(entityClass, sql, paramValues, 0, maxPageSize + 1);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql,
			Map<String, Object> params)
	{
		return sqlQueryToRecordList(entityClass, sql, params, 0, maxPageSize + 1);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql,
			Object[] paramValues, int startIndex, int pageSize)
	{
		// A null transformer leaves rows as entities mapped through addEntity for entityClass.
		return (List<T>) querySqlList(entityClass, sql, paramValues, startIndex, pageSize, null);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends DravedorRecord> List<T> sqlQueryToRecordList(Class<T> entityClass, String sql,
			Map<String, Object> params, int startIndex, int pageSize)
	{
		return (List<T>) querySqlList(entityClass, sql, params, startIndex, pageSize, null);
	}

	/**
	 * 获取SQLQuery的唯一结果
	 * 
	 * @param sql
	 * @param params
	 * @return
	 */
	@SuppressWarnings({ "unchecked" })
	private <T> T querySqlUniqueResult(Class<T> clazz, String sql, Object params)
	{
		// Unlike the HQL checks, checkSqlSelect rejects null or blank text and requires a "SELECT
		// " prefix. For a record class, addEntity maps the result columns onto that entity, while
		// Object.class yields a raw scalar or row.
		SysDebugHelper.getInstance().hql("sqlQueryToUniqueResult", sql, params);

		checkSqlSelect(sql);

		StatelessSession session = getStatelessSession();
		SQLQuery query = session.createSQLQuery(sql);
		if (params instanceof Map)
		{
			bindParams(query, (Map<String, Object>) params);
		}
		else if (params instanceof Object[])
		{
			bindParams(query, (Object[]) params);
		}
		if (clazz != null && clazz != Object.class)
			query.addEntity(MappingUtils.getMappingEntityName((Class) clazz));
		Object result = (Object) query.uniqueResult();

		return (T) result;
	}

	/**
	 * 获取SQLQuery的结果集
	 * 
	 * @param sql
	 * @param params
	 * @param startIndex
	 * @param pageSize
	 * @param resultTransformer
	 * @return
	 */
	@SuppressWarnings({ "unchecked" })
	private <T> List<?> querySqlList(Class<T> entityClass, String sql, Object params, int startIndex, int pageSize,
			ResultTransformer resultTransformer)
	{
		// Binding, entity registration and paging are all set before list(). checkListSize then
		// throws when the rows exceed maxPageSize, so an explicit pageSize larger than the cap
		// fails here whenever the result actually grows past it.
		SysDebugHelper.getInstance().hql("sqlQueryToList", sql, params, startIndex, pageSize);

		checkSqlSelect(sql);

		StatelessSession session = getStatelessSession();

		SQLQuery query = session.createSQLQuery(sql);
		if (resultTransformer != null)
		{
			query.setResultTransformer(resultTransformer);
		}
		if (params instanceof Map)
		{
			bindParams(query, (Map<String, Object>) params);
		}
		else if (params instanceof Object[])
		{
			bindParams(query, (Object[]) params);
		}
		if (entityClass != null && entityClass != Object.class)
			query.addEntity(MappingUtils.getMappingEntityName((Class) entityClass));
		query.setFirstResult(startIndex);
		query.setMaxResults(pageSize);

		List result = query.list();
		checkListSize(result, sql);

		return result;
	}

	// *** 以原始的SQL语句执行增、删、改

	/** {@inheritDoc} */
	@Override
	public int sqlExecuteUpdate(String sql)
	{
		// An empty map binds nothing but keeps the named-parameter path.
		return sqlExecuteUpdate(sql, Collections.EMPTY_MAP);
	}

	/** {@inheritDoc} */
	@Override
	public int sqlExecuteUpdate(String sql, Map<String, Object> params)
	{
		return executeSqlUpdate(sql, params);
	}

	/** {@inheritDoc} */
	@Override
	public int sqlExecuteUpdate(String sql, Object[] paramValues)
	{
		return executeSqlUpdate(sql, paramValues);
	}

	/**
	 * The transaction is checked before the session is requested. No statement-type check is
	 * applied to the SQL, and the return value is the affected row count the driver reports.
	 */
	private int executeSqlUpdate(String sql, Object params)
	{
		SysDebugHelper.getInstance().hql("sqlExecuteUpdate", sql, params);

		checkTransaction();

		StatelessSession session = getStatelessSession();
		SQLQuery query = session.createSQLQuery(sql);

		if (params instanceof Map)
		{
			bindParams(query, (Map<String, Object>) params);
		}
		else if (params instanceof Object[])
		{
			bindParams(query, (Object[]) params);
		}

		return query.executeUpdate();
	}

	/**
	 * 检查用于检索的SQL语句是否符合开发规范
	 */
	private static void checkSqlSelect(String sql)
	{
		// An empty statement throws a WARN exception. A statement that does not start with SELECT
		// throws through the ERPException constructor that takes no type.
		if ((sql == null) || ("".equals(sql.trim())))
		{
			throw new ERPException(ERPExceptionType.WARN, "执行查询操作是，查询语句不允许为空");
		}

		String upperSql = sql.trim().toUpperCase();
		if (upperSql.startsWith("SELECT ") == false)
		{
			throw new ERPException("执行查询操作时，Sql不符合开发规范：" + sql);
		}
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> cls, String hql, boolean forUpdate)
	{
		// Delegates with no parameters. The caller's forUpdate replaces the session's update
		// marking.
		return getRecordList(cls, hql, (Object[]) null, forUpdate);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> cls, String hql, Object[] paramValues,
			boolean forUpdate)
	{
		SysDebugHelper.getInstance().hql("getRecordList", hql, paramValues);

		checkQueryHql(hql);

		// Same maxPageSize + 1 overflow probe as the marking-driven version, but locking and
		// release follow the caller's flag.
		List<T> results = queryRecordList(cls, hql, paramValues, 0, maxPageSize + 1, false, forUpdate);
		checkListSize(results, hql);

		return results;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> cls, String hql, Map<String, Object> params,
			boolean forUpdate)
	{
		SysDebugHelper.getInstance().hql("getRecordList", hql, params);

		checkQueryHql(hql);

		// Named-parameter twin with an explicit lock flag and the same overflow check.
		List<T> results = queryRecordList(cls, hql, params, 0, maxPageSize + 1, false, forUpdate);
		checkListSize(results, hql);

		return results;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> cls, String hql, int startIndex, int pageSize, boolean forUpdate)
	{
		return getRecordList(cls, hql, (Object[]) null, startIndex, pageSize, forUpdate);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> cls, String hql, Object[] paramValues,
			int startIndex, int pageSize, boolean forUpdate)
	{
		// Explicit paging, so validatePageSize is true, and locking follows forUpdate.
		return queryRecordList(cls, hql, paramValues, startIndex, pageSize, true, forUpdate);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> List<T> getRecordList(Class<T> cls, String hql, Map<String, Object> params,
			int startIndex, int pageSize, boolean forUpdate)
	{
		return queryRecordList(cls, hql, params, startIndex, pageSize, true, forUpdate);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, List<FieldKeyValue> list, boolean forUpdate)
	{
		// The default ordering comes from FieldOrderBy.calcListOrderBy, and locking follows
		// forUpdate.
		return findList(cls, list, FieldOrderBy.calcListOrderBy(cls), forUpdate);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, String key, Object value, boolean forUpdate)
	{
		if (cls == null)
		{
			return null;
		}

		List<FieldKeyValue> list = new ArrayList<FieldKeyValue>();
		if (key != null)
		{
			// A null key gives an empty condition list, so every row of the table is selected,
			// still under the overflow check.
			list.add(new FieldKeyValue(key, value, DravedorRecordHelper.getFieldType(cls, key)));
		}
		return findList(cls, list, FieldOrderBy.calcListOrderBy(cls), forUpdate);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, List<FieldKeyValue> list, int startIndex,
			int pageSize, boolean forUpdate)
	{
		return findList(cls, list, FieldOrderBy.calcListOrderBy(cls), startIndex, pageSize, forUpdate);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, String key, Object value, int startIndex,
			int pageSize, boolean forUpdate)
	{
		if (cls == null)
		{
			return null;
		}

		List<FieldKeyValue> list = new ArrayList<FieldKeyValue>();
		if (key != null)
		{
			list.add(new FieldKeyValue(key, value, DravedorRecordHelper.getFieldType(cls, key)));
		}
		return findList(cls, list, FieldOrderBy.calcListOrderBy(cls), startIndex, pageSize, forUpdate);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, List<FieldKeyValue> list,
			List<FieldOrderBy> listOrderBy, boolean forUpdate)
	{
		// Fetches maxPageSize + 1 rows with the caller's lock flag. Overflow is reported with the
		// rebuilt HQL text.
		List<T> results = findListInternal(cls, list, listOrderBy, 0, maxPageSize + 1, false, forUpdate);
		checkFindResultSize(results, cls, list, listOrderBy);

		return results;
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, String key, Object value,
			List<FieldOrderBy> listOrderBy, boolean forUpdate)
	{
		if (cls == null)
		{
			return null;
		}

		List<FieldKeyValue> list = new ArrayList<FieldKeyValue>();
		if (key != null)
		{
			list.add(new FieldKeyValue(key, value, DravedorRecordHelper.getFieldType(cls, key)));
		}
		return findList(cls, list, listOrderBy, forUpdate);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, List<FieldKeyValue> list,
			List<FieldOrderBy> listOrderBy, int startIndex, int pageSize, boolean forUpdate)
	{
		// Explicit paging with validation, and locking follows forUpdate.
		return findListInternal(cls, list, listOrderBy, startIndex, pageSize, true, forUpdate);
	}

	/** {@inheritDoc} */
	@Override
	public <T extends DravedorRecord> List<T> findList(Class<T> cls, String key, Object value,
			List<FieldOrderBy> listOrderBy, int startIndex, int pageSize, boolean forUpdate)
	{
		if (cls == null)
		{
			return null;
		}

		List<FieldKeyValue> list = new ArrayList<FieldKeyValue>();
		if (key != null)
		{
			list.add(new FieldKeyValue(key, value, DravedorRecordHelper.getFieldType(cls, key)));
		}

		// Wraps the single condition and delegates to the paged, flag-driven overload.
		return findList(cls, list, listOrderBy, startIndex, pageSize, forUpdate);
	}
}
