/*
 * Builds and keeps up to date a Hibernate session factory for one data area. Its mappings are
 * generated at runtime from the model's table entities. On construction it writes the area's
 * hibernate-configuration section to a temporary XML file and loads it, filling in a driver and
 * dialect from the JDBC URL when they are blank. It then checks or upgrades the database schema
 * against the table entities and adds one generated mapping per table before building the factory.
 * After each build, reflection pulls private maps out of SessionFactoryImpl and Configuration, so
 * that later table additions, updates and removals can patch the live factory in place instead of
 * rebuilding it. Sessions handed out are proxies that send single-argument writes of records
 * through their mapped entity name.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.configuration.ConfigurationWriter;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.MappingUtils;
import dravedor.erp.framework.hibernate.QueryPlanCache;
import dravedor.erp.framework.hibernate.dialect.DMDialect;
import dravedor.erp.framework.hibernate.dialect.Kingbase8Dialect;
import dravedor.erp.framework.hibernate.dialect.MySQLDialect;
import dravedor.erp.framework.hibernate.dialect.PostgreSQLDialect;
import dravedor.erp.framework.hibernate.dialect.SQLServerDialect;
import dravedor.erp.framework.hibernate.hql.ast.ASTQueryTranslatorFactory;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DravedorRecord;

import info.dravedor.got.GOTDataType;
import info.dravedor.got.TableField;
import info.dravedor.got.TableIndex;
import info.dravedor.got.database.Database;
import info.dravedor.got.database.DatabaseFactory;
import info.dravedor.got.datadictionary.Datadictionary;
import info.dravedor.got.datadictionary.DatadictionaryFactory;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.hibernate.EntityMode;
import org.hibernate.EntityNameResolver;
import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.cache.EntityRegion;
import org.hibernate.cache.access.AccessType;
import org.hibernate.cache.access.EntityRegionAccessStrategy;
import org.hibernate.cache.impl.CacheDataDescriptionImpl;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.Settings;
import org.hibernate.engine.Mapping;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.event.EventSource;
import org.hibernate.id.IdentifierGenerator;
import org.hibernate.impl.SessionFactoryImpl;
import org.hibernate.jdbc.JDBCContext;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.RootClass;
import org.hibernate.mapping.Table;
import org.hibernate.persister.PersisterFactory;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.tuple.entity.EntityTuplizer;

/**
 * Hibernate会话工厂，默认实现类
 */
class DravedorHibernateSessionFactoryImpl implements DravedorHibernateSessionFactory, Serializable {
	private static Logger log = Logger.getLogger(DravedorHibernateSessionFactoryImpl.class);
	private static final long serialVersionUID = 1L;// 序列号的版本

	private SessionFactory sessionFactory;// Hibernate的会话工厂，
	private Configuration configuration;// Hibernate的配置类：默认的配置类

	/**
	 * Selects what updateTableMapping does with one entity. The public methods here pass only ADD
	 * and DELETE. ADD_OR_UPDATE is narrowed to ADD or UPDATE inside updateTableMapping before
	 * anything is dispatched.
	 */
	private static enum ResetType {
		ADD, DELETE, UPDATE, ADD_OR_UPDATE
	}

	/**
	 * These fields are filled by loadInternalState from the built factory and are reassigned after
	 * every build. Because reflection returns the factory's own collection objects, writing to
	 * these maps changes the running factory directly.
	 */
	private Settings settings = null;
	private Map identifierGenerators = null;
	private Map allCacheRegions = null;
	private Map entityPersisters = null;
	private Map classMetadata = null;
	private Properties properties = null;
	/**
	 * Holds the backing map inside the factory's classMetadata wrapper, so entries can be added to
	 * it. It stays null until the first successful build, and updateTableMapping uses that null to
	 * treat ADD_OR_UPDATE as ADD.
	 */
	private Map classMetadataMap = null;
	private Map imports = null;
	private Map namedQueries = null;
	private Map namedSqlQueries = null;
	private Map sqlResultSetMappings = null;
	private Map entityNameResolvers = null;

	/**
	 * These are internals of the current Configuration. removeEntityMapping edits them directly
	 * and then calls buildMappings so the removal takes effect.
	 */
	private Mapping mapping = null;
	private Map classes = null;
	private Map tables = null;
	private Map columnNameBindingPerTable = null;
	private Map tableNameBinding = null;

	/**
	 * Keys the data-area configuration lookup, the temporary config file name and the Database
	 * connection used for schema sync.
	 */
	private String dataAreaName;

	/**
	 * 构造方法。
	 * 
	 * @param dataArea 数据区名称
	 */
	public DravedorHibernateSessionFactoryImpl(String dataArea) {
		// Must be set before initConfiguration runs, because every step there looks up the data
		// area by this name.
		this.dataAreaName = dataArea;
		try {
			// 初始化HibernateSessionFactory的配置，构建映射文件
			this.initConfiguration();
			// 根据配置初始化HibernateSessionFactory工厂
			this.buildSessionFactory();
		} catch (Exception e) {
			// Any failure, checked or not, is wrapped in an ERPException, so construction either
			// yields a built factory or throws.
			throw new ERPException(e);
		}
	}

	/*
	 * 根据数据区编号，得到Hibernate的配置信息，初始化Hibernate的默认配置及运行时配置信息：动态构建映射文件
	 */
	private void initConfiguration() {
		// 1、获取数据访问组件的配置信息
		dravedor.erp.framework.configuration.Configuration dataAreaConfig = ObjectContainer.getInstance(DataAreaManager.class).getDataArea(dataAreaName).getConfiguration();
		// 2、得到Hibernate的配置节点信息
		dravedor.erp.framework.configuration.Configuration hibernateConfig = new dravedor.erp.framework.configuration.Configuration(dataAreaConfig.getSection("hibernate-configuration"));
		// 3、写入相应的配置文件中：在临时目录创建Hibernate配置信息文件 hibernate.<数据区>.xml
		File tmpDir = FileUtils.getTempDirectory();
		// Gives one file per data area, for example area "main" gives hibernate.main.xml in the
		// temp directory. The file is rewritten on every call, so a reset reads the current
		// configuration.
		File hibernateConfigFile = new File(tmpDir, String.format("hibernate.%s.xml", dataAreaName));
		// The writer receives the root element name plus the DTD public and system identifiers, so
		// the file it produces is a Hibernate configuration document that configure() can parse.
		ObjectContainer.getInstance(ConfigurationWriter.class).writeConfiguration(hibernateConfig, new String[] { "hibernate-configuration", "-//Hibernate/Hibernate Configuration DTD//EN", "http://hibernate.sourceforge.net/hibernate-configuration-3.0.dtd" }, hibernateConfigFile);
		// 4、 读取Hibernate配置文件信息
		configuration = new Configuration();
		// A fresh Configuration is used on each call, so mappings added by earlier calls to
		// addEntityMapping are dropped and rebuilt from the table entities below.
		configuration = configuration.configure(hibernateConfigFile);

		// 如果有驱动，直接取，如果没有驱动，则根据连接字符串，强制设置驱动的名称
		if (StringUtils.isBlank(configuration.getProperty("hibernate.connection.driver_class"))) {
			// The driver is chosen by matching the lowercased URL against five prefixes. A URL
			// with any other prefix leaves the driver property blank.
			String url = configuration.getProperty("hibernate.connection.url");
			if (url.toLowerCase().startsWith("jdbc:mysql://")) {
				configuration.setProperty("hibernate.connection.driver_class", "com.mysql.cj.jdbc.Driver");
			} else if (url.toLowerCase().startsWith("jdbc:sqlserver://")) {
				configuration.setProperty("hibernate.connection.driver_class", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
			} else if (url.toLowerCase().startsWith("jdbc:dm://")) {
				configuration.setProperty("hibernate.connection.driver_class", "dm.jdbc.driver.DmDriver");
			} else if (url.toLowerCase().startsWith("jdbc:kingbase8://")) {
				configuration.setProperty("hibernate.connection.driver_class", "com.kingbase8.Driver");
			} else if (url.toLowerCase().startsWith("jdbc:postgresql://")) {
				configuration.setProperty("hibernate.connection.driver_class", "org.postgresql.Driver");
			}
		}

		// 设置方言：如果有方言，直接取，如果没有方言，则根据连接字符串，强制设置方言的实现类
		if (StringUtils.isBlank(configuration.getProperty("hibernate.dialect"))) {
			String url = configuration.getProperty("hibernate.connection.url");
			if (url.toLowerCase().startsWith("jdbc:mysql://")) {
				configuration.setProperty("hibernate.dialect", MySQLDialect.class.getName());
			} else if (url.toLowerCase().startsWith("jdbc:sqlserver://")) {
				configuration.setProperty("hibernate.dialect", SQLServerDialect.class.getName());
			} else if (url.toLowerCase().startsWith("jdbc:dm://")) {
				configuration.setProperty("hibernate.dialect", DMDialect.class.getName());
			} else if (url.toLowerCase().startsWith("jdbc:kingbase8://")) {
				configuration.setProperty("hibernate.dialect", Kingbase8Dialect.class.getName());
			} else if (url.toLowerCase().startsWith("jdbc:postgresql://")) {
				configuration.setProperty("hibernate.dialect", PostgreSQLDialect.class.getName());
			}
		}

		// 使用自定义的查询翻译工厂类：ASTQueryTranslatorFactory
		configuration.setProperty("hibernate.query.factory_class", ASTQueryTranslatorFactory.class.getName());

		// 得到所有数据库表元素
		Collection tableEntitys = ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Table.class);

		// 根据got2ddl策略，校验或自动调整数据库表结构
		this.syncDatabaseSchema(tableEntitys);

		// 为每一个数据库中的表，创建Hibernate的映射文件
		for (Iterator iterator = tableEntitys.iterator(); iterator.hasNext();) {
			// (1)得到源于数据库的表记录
			GOT_Table tableEntity = (GOT_Table) iterator.next();
			// (2)将表实例转换为Hibernate的映射文件内容：包含名称空间+类
			InputStream hbmInputStream = MappingUtils.generateMapping(tableEntity);
			// (3)添加Hibernate的映射文件到配置管理器中
			configuration.addInputStream(hbmInputStream);
		}
	}

	@SuppressWarnings("unused")
	private void doNothing() {
	}

	/*
	 * 生成/刷新Hibernate会话工厂
	 */
	private synchronized void buildSessionFactory() throws SecurityException, IllegalArgumentException, NoSuchFieldException, IllegalAccessException {
		// 如果当前存在SessionFactory，先关闭，然后置空
		if (sessionFactory != null && !sessionFactory.isClosed()) {
			// Closes the old factory before building a new one, so its connections and caches are
			// released and only one factory per instance stays open.
			sessionFactory.close();
			sessionFactory = null;
		}

		// Loads the configuration first if none exists, because buildSessionFactory needs one.
		if (null == configuration) {
			this.initConfiguration();
		}

		// 根据配置管理器的信息，重新构建会话工厂类
		// 1、SessionFactory包含了对当前数据库配置的所有映射，是线程安全的，一般对于单个的数据库，对应于一个SessionFactory
		// 2、Session是面向用户的接口，是非线程安全的
		// 3、Session是通过SessionFactory创建
		sessionFactory = configuration.buildSessionFactory();

		// loadInternalState reads private fields by name from SessionFactoryImpl. Any other
		// factory class cannot be patched later, so it is rejected with a WARN exception.
		if (sessionFactory instanceof SessionFactoryImpl) {
			loadInternalState((SessionFactoryImpl) sessionFactory);// 将Hibernate的会话工厂核心数据进行属性映射
		} else {
			throw new ERPException(ERPExceptionType.WARN, "sessionFactory not Default SessionFactoryImpl");
		}
	}

	/*
	 * 根据传入的实体名，及类型，进行更新 Hibernate会话工厂实例，包括在此基础上创建了实例对应的持久化对象
	 */
	private SessionFactory updateTableMapping(String entityName, ResetType type) {
		// Resolves the entity's generated class name, updates the Configuration, then patches the
		// live factory's persisters, imports, named queries and query-plan cache. It returns the
		// same factory object, which is not rebuilt.
		try {
			String tableClassFullName;
			// 如果是解决方案层中的实体，按照解决方案层结构设置
			if (ObjectContainer.getInstance(LayeredGOTEntityManager.class).isSolutionEntityName(entityName)) {
				// Solution entity names look like "<solution>.<simple>". The class name is
				// "<namespace>.layers.<hostingLayer>.tables.<simple>". For example, "sol.A1"
				// hosted in layer "cus" gives "sol.layers.cus.tables.A1".
				LayeredGOTEntityManager gotEntityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
				String hostingLayer = gotEntityManager.getEntityHostingLayer(EntityType.Table, entityName);
				// The simple name is the text after the last dot. A name with no dot is used
				// whole, because lastIndexOf returns -1 and substring(0) is taken.
				String simpleEntityName = entityName.substring(entityName.lastIndexOf(".") + 1);

				GOT_Entity tableEntity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(EntityType.Table, entityName);
				// 如果创建层为插件层，且在扩展层被提升
				if ("plg".equals(tableEntity.getCreatedLayer()) && "ext".equals(tableEntity.getModifiedLayer())) {
					// 取得插件名
					String solutionPluginName = tableEntity.getName().substring(0, tableEntity.getName().lastIndexOf("."));
					// A table created in "plg" and modified in "ext" takes its namespace from its
					// plugin's solution name, not from the name's own prefix. For example,
					// "plugA.T1" whose plugin belongs to solution "sol", hosted in "ext", gives
					// "sol.layers.ext.tables.T1".
					SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
					// If the plugin is missing, this throws a NullPointerException that names the
					// table and the plugin; the outer catch wraps it in an ERPException.
					Objects.requireNonNull(solutionPluginDefinition, String.format("Table实体【%s %s】创建层为插件层，且在扩展层被提升，但当前环境插件【%s】未找到", tableEntity.getId(), tableEntity.getName(), solutionPluginName));

					tableClassFullName = String.format("%s.layers.%s.tables.%s", solutionPluginDefinition.getSolutionName(), hostingLayer, simpleEntityName);
				} else {
					// Every other solution table uses its own name prefix as the namespace.
					String solution = tableEntity.getName().substring(0, tableEntity.getName().lastIndexOf("."));
					tableClassFullName = String.format("%s.layers.%s.tables.%s", solution, hostingLayer, simpleEntityName);
				}
			}
			// 正常层的实体命名空间
			else {
				// Entities outside the solution layers live under the framework namespace and take
				// their layer from the table's modified layer. For example, "A1" modified in
				// "normal" gives "dravedor.erp.layers.normal.tables.A1".
				GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, entityName);
				tableClassFullName = String.format("dravedor.erp.layers.%s.tables.%s", table.getModifiedLayer(), entityName);
			}

			// 如果是添加或更新类型，需要根据是否存在，进行转换
			if (type == ResetType.ADD_OR_UPDATE) {
				// A null classMetadataMap means no factory state has been loaded yet, so there is
				// nothing to update and the entity is added.
				if (null == classMetadataMap) {
					type = ResetType.ADD;
				} else {
					// The lookup in the Configuration's class map uses the entity name with dots
					// replaced by underscores. For example, "sol.A1" is looked up as "sol_A1".
					boolean isIn = classes.containsKey(entityName.replace(".", "_"));
					if (isIn) {// 如果已经存在注册的类实体：修改
						type = ResetType.UPDATE;
					} else {
						type = ResetType.ADD;
					}
				}
			}

			// The Configuration is changed before the factory is patched, so getClassMapping below
			// already sees the new or refreshed model. DELETE leaves the Configuration alone here,
			// because the model must still be readable to unregister it.
			if (ResetType.ADD == type) {
				addEntityMapping(entityName);
			} else if (ResetType.UPDATE == type) {
				refreshEntityMapping(entityName);
			}

			// 如果已经创建SessionFactory，需要更新其中的映射信息
			if (sessionFactory instanceof SessionFactoryImpl) {
				SessionFactoryImpl sessionFactoryImpl = (SessionFactoryImpl) sessionFactory;
				try {
					// 解析相应的类所在路径，动态加载特定的Hibernate配置文件
					Class entityTableClass = ClassUtils.loadClass(tableClassFullName);// 如果是正常层，则为 dravedor.erp.layers.修改层.tables.实体名
					// A null model means the Configuration has no mapping for the class, and
					// nothing is registered or removed.
					PersistentClass model = configuration.getClassMapping(MappingUtils.getMappingEntityName(entityTableClass));
					if (null != model) {
						// A prefix "app" and a root region "A1" give "app.A1". A null prefix gives
						// the root region name alone.
						String cacheRegionPrefix = (settings.getCacheRegionPrefix() == null ? "" : settings.getCacheRegionPrefix() + ".");
						String cacheRegionName = cacheRegionPrefix + model.getRootClass().getCacheRegionName();

						if (ResetType.ADD == type) {
							// 因为sessionFactory已经创建，需要将新增的实体映射关系，添加到会话工厂接口中
							// 添加实体映射到 sessionFactoryImpl 中的映射map中
							registerEntityPersister(sessionFactoryImpl, model, cacheRegionName);
						} else if (ResetType.DELETE == type) {
							// 需要将sessionFactoryImpl 中存在的实体映射信息移除
							unregisterEntity(model, cacheRegionName);
							// The Configuration entry is removed only after the persister has been
							// unregistered, because unregistering uses the model read from the
							// Configuration.
							this.removeEntityMapping(MappingUtils.getMappingEntityName(entityTableClass));
						} else if (ResetType.UPDATE == type) {
							this.reregisterEntity(sessionFactoryImpl, model, cacheRegionName);
						}
					}
				} catch (Exception e) {
					// Failures while patching persisters are only logged, so the imports, named
					// queries and query-plan reset below still run and the caller does not see an
					// error.
					log.warn(String.format("Hibernate移除Table错误：%s", entityName), e);
				}

				// putAll adds new entries and overwrites existing ones but removes nothing. Stale
				// imports for deleted entities are dropped in unregisterEntity instead.
				imports.putAll(configuration.getImports());
				namedQueries.putAll(configuration.getNamedQueries());
				sqlResultSetMappings.putAll(configuration.getSqlResultSetMappings());
				namedSqlQueries.putAll(configuration.getNamedSQLQueries());

				// Replaces the factory's private query-plan cache with an empty one, so HQL plans
				// compiled against the old set of persisters are not reused.
				Field queryPlanCacheField = SessionFactoryImpl.class.getDeclaredField("queryPlanCache");
				queryPlanCacheField.setAccessible(true);
				queryPlanCacheField.set(sessionFactoryImpl, new QueryPlanCache(sessionFactoryImpl));
			}
		} catch (Throwable e) {
			// Catches Throwable, so reflection errors and the NullPointerException from a missing
			// plugin both reach the caller as one ERPException type.
			throw new ERPException("重新初始化数据访问组件时出现错误", e);
		}
		return sessionFactory;
	}

	/*
	 * 创建一个类元数据实例对象，有效的处理实体映射关系inherited
	 */
	private void registerEntityPersister(SessionFactoryImpl sessionFactoryImpl, PersistentClass model, String cacheRegionName) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// 如果不存在继承关系
		if (!model.isInherited()) {
			// Only non-inherited models get a generator, and the cast to RootClass is valid only
			// in that branch. The generator is stored in the factory's own map under the entity
			// name.
			IdentifierGenerator generator = model.getIdentifier().createIdentifierGenerator(settings.getDialect(), settings.getDefaultCatalogName(), settings.getDefaultSchemaName(), (RootClass) model);
			identifierGenerators.put(model.getEntityName(), generator);
		}

		// 创建临时表
		model.prepareTemporaryTables(mapping, settings.getDialect());

		Map entityAccessStrategies = new HashMap();
		EntityRegionAccessStrategy accessStrategy = (EntityRegionAccessStrategy) entityAccessStrategies.get(cacheRegionName);
		// A cache region is built only when second-level caching is on and the mapping's
		// concurrency strategy parses to an access type. The region is also recorded in
		// allCacheRegions, so unregisterEntity can drop it by name.
		if (accessStrategy == null && settings.isSecondLevelCacheEnabled()) {
			final AccessType accessType = AccessType.parse(model.getCacheConcurrencyStrategy());
			if (accessType != null) {
				EntityRegion entityRegion = settings.getRegionFactory().buildEntityRegion(cacheRegionName, properties, CacheDataDescriptionImpl.decode(model));
				accessStrategy = entityRegion.buildAccessStrategy(accessType);
				entityAccessStrategies.put(cacheRegionName, accessStrategy);
				allCacheRegions.put(cacheRegionName, entityRegion);
			}
		}

		// The persister is created against the live factory and a fresh mapping from the
		// Configuration, then put into the factory's persister map and class-metadata map under
		// the same entity name.
		EntityPersister cp = PersisterFactory.createClassPersister(model, accessStrategy, sessionFactoryImpl, configuration.buildMapping());
		entityPersisters.put(model.getEntityName(), cp);
		classMetadataMap.put(model.getEntityName(), cp.getClassMetadata());

		// 比较model.getEntityName()类型，找到entityName对应的cp
		Iterator iter = entityPersisters.values().iterator();
		// Looks for the persister just added, by entity name, and post-instantiates only that one.
		// registerEntityNameResolvers is private in SessionFactoryImpl, so it is called through
		// reflection. The loop stops at the first match.
		while (iter.hasNext()) {
			EntityPersister persister = (EntityPersister) iter.next();
			if (model.getEntityName().equals(persister.getEntityName())) {
				persister.postInstantiate();
				// add this entity's tuplizers' entity name resolvers to the
				// session factory
				Method registerEntityNameResolversMethod = SessionFactoryImpl.class.getDeclaredMethod("registerEntityNameResolvers", EntityPersister.class);
				registerEntityNameResolversMethod.setAccessible(true);
				registerEntityNameResolversMethod.invoke(sessionFactoryImpl, persister);
				break;
			}
		}
	}

	/*
	 * 将指定实体的映射信息，从会话工厂的映射关系中移除
	 */
	private void unregisterEntity(PersistentClass model, String cacheRegionName) {
		// Removes every trace keyed by the entity name or the cache region, the reverse of
		// registerEntityPersister, so the entity can be registered again cleanly.
		identifierGenerators.remove(model.getEntityName());
		allCacheRegions.remove(cacheRegionName);
		classMetadataMap.remove(model.getEntityName());

		String entityName = model.getEntityName();
		imports.remove(entityName);// 移除全名称，可能包含命名空间+实体名称：dravedor.erp.layers.normal.tables.a1
		// Removes the import under the short name, the text after the last dot, as well as under
		// the full name.
		imports.remove(entityName.substring(entityName.lastIndexOf(".") + 1));// 移除缩写：a1
		// 比较model.getEntityName()类型，找到entityName对应的cp
		Iterator iter = entityPersisters.values().iterator();
		// Removes the tuplizers' name resolvers before the persister itself, because the persister
		// is the only way to reach them.
		while (iter.hasNext()) {
			// EntityPersister --> AbstractEntityPersister
			EntityPersister persister = (EntityPersister) iter.next();
			if (model.getEntityName().equals(persister.getEntityName())) {
				// 如果找到了，则去移除tuplizer
				removeTuplizerResolvers(persister);
				// Removing through the iterator avoids a ConcurrentModificationException while the
				// map's values are being walked.
				iter.remove();
				break;
			}
		}

		// Removes by key as well, so the map is cleared by entity name whether or not the scan
		// above found a match.
		entityPersisters.remove(model.getEntityName());// 根据key，去移除，移除实体映射持久化对象
	}

	/*
	 * 先移除，再注册
	 */
	private void reregisterEntity(SessionFactoryImpl sessionFactoryImpl, PersistentClass model, String cacheRegionName) throws SecurityException, IllegalArgumentException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// The order matters: unregistering first clears the old persister, region and metadata, so
		// the new registration does not meet stale entries under the same names.
		unregisterEntity(model, cacheRegionName);
		this.registerEntityPersister(sessionFactoryImpl, model, cacheRegionName);
	}

	/*
	 * 添加实体映射文件到配置中，最后更新映射关系
	 */
	private void addEntityMapping(String entityName) {
		// For a solution name, splitting at the last dot and rejoining gives the same name back,
		// for example "sol.A1" stays "sol.A1". For any other name, only the text after the last
		// dot is used to look up the table entity.
		String tableEntityName;
		// 正常层的实体名称存储名称
		if (ObjectContainer.getInstance(LayeredGOTEntityManager.class).isSolutionEntityName(entityName)) {
			String solutionName = entityName.substring(0, entityName.lastIndexOf("."));
			String simpleName = entityName.substring(entityName.lastIndexOf(".") + 1);
			tableEntityName = solutionName + "." + simpleName;
		} else {
			tableEntityName = entityName.substring(entityName.lastIndexOf(".") + 1);
		}

		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_Table.class, tableEntityName);
		configuration.addInputStream(MappingUtils.generateMapping(table));
		// buildMappings turns the newly added input stream into a PersistentClass, so
		// getClassMapping can find it straight afterwards.
		configuration.buildMappings();
	}

	/*
	 * 删除实体映射关系：从配置中删除
	 */
	private void removeEntityMapping(String entityName) {
		// 移除类映射
		classes.remove(entityName);
		// The short name is the text after the last dot, for example "sol.A1" gives "A1". It is
		// used below as the table name and as the tail of the binding keys.
		String entitySimpleName = entityName;
		if (entityName.contains(".")) {
			entitySimpleName = entityName.substring(entityName.lastIndexOf(".") + 1);
		}

		// 移除表信息
		tables.remove(entitySimpleName);
		// 移除包类映射
		configuration.getImports().remove(entityName);
		// Imports are removed under both the full name and the short name, the same pair of keys
		// that unregisterEntity clears on the factory.
		configuration.getImports().remove(entityName.substring(entityName.lastIndexOf(".") + 1));
		// 移除columnNameBindingPerTable中Table属性为指定表的信息
		Iterator iterator = columnNameBindingPerTable.keySet().iterator();
		// Only keys that are Table objects are checked, and only the first table whose name equals
		// the short name is removed.
		while (iterator.hasNext()) {
			Object obj = iterator.next();
			if (obj instanceof Table) {
				Table table = (Table) obj;
				if (table.getName().equals(entityName.substring(entityName.lastIndexOf(".") + 1))) {
					iterator.remove();
					break;
				}
			}
		}
		// 移除tableNameBinding中key值(String类型，表名)以.实体名结尾的值
		iterator = tableNameBinding.keySet().iterator();
		// Removes the first binding key that ends in "." plus the short name, for example
		// "schema.A1" for entity "A1".
		while (iterator.hasNext()) {
			Object obj = iterator.next();
			if (obj instanceof String) {
				String name = (String) obj;
				if (name.endsWith("." + entityName.substring(entityName.lastIndexOf(".") + 1))) {
					iterator.remove();
					break;
				}
			}
		}

		// 更新配置实体，将Map中的全部映射信息，转换为实体对象
		configuration.buildMappings();
	}

	/**
	 * Order matters: removing first clears the old class, table and binding entries, so
	 * addEntityMapping builds a fresh mapping without meeting stale ones.
	 */
	private void refreshEntityMapping(String entityName) {
		removeEntityMapping(entityName);
		addEntityMapping(entityName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dravedor.erp.framework.data.DravedorHibernateSessionFactory#
	 * resetSessionFactory()
	 */
	@Override
	public void resetSessionFactory() {
		// Reloads the configuration from the data area and rebuilds the factory. Schema sync and
		// mapping generation run again for every table entity.
		try {
			this.initConfiguration();
			this.buildSessionFactory();
		} catch (HibernateException e) {
			// A HibernateException is reported as a WARN asking the user to retry, without the
			// cause attached. Any other failure keeps its cause.
			throw new ERPException(ERPExceptionType.WARN, "数据更新较慢，稍等片刻后，请再次刷新");
		} catch (Throwable e) {
			throw new ERPException(ERPExceptionType.WARN, "重新初始化数据访问组件时出现错误", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dravedor.erp.framework.data.DravedorHibernateSessionFactory#close()
	 */
	@Override
	public void close() {
		// 关闭hibernate SessionFactory
		if (null != sessionFactory) {// 内存回收
			// Closes and clears the factory; getSessionFactory returns null afterwards, and
			// updateTableMapping then skips live patching.
			sessionFactory.close();
			sessionFactory = null;
		}
	}

	/**
	 * Returns whatever factory is current; it is null after close() and replaced after each reset.
	 */
	@Override
	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	/*
	 * 获取会话对象，动态代理
	 */
	@Override
	public Session openSession() {
		// 1、打开会话
		Session session = sessionFactory.openSession();
		// 2、设置刷新类型
		session.setFlushMode(FlushMode.AUTO);
		// 3、创建代理对象
		Session sessionProxy = (Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Session.class, JDBCContext.Context.class, EventSource.class, SessionImplementor.class }, new InvocationHandler() {
			// Filled by bind before the proxy is returned, so every call reaching invoke has a
			// target.
			Session session;

			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				String methodName = method.getName();
				// Only the single-parameter save, update, saveOrUpdate and delete methods declared
				// with an Object parameter are redirected, and only when the argument is a
				// DravedorRecord. Every other method, including the overloads that take an entity
				// name, is passed straight through.
				if (("save".equals(methodName) || "update".equals(methodName) || "saveOrUpdate".equals(methodName) || "delete".equals(methodName)) && method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == Object.class && args[0] instanceof DravedorRecord) {
					// Entity names come from the record's runtime class, so the session can
					// resolve a mapping that is keyed by the generated name rather than the class
					// name.
					String entityName = MappingUtils.getMappingEntityName((Class) args[0].getClass());
					Object entity = args[0];
					if ("save".equals(methodName)) {
						// save returns the generated identifier from the named overload. The other
						// three return null, matching their void signatures.
						return session.save(entityName, entity);
					} else if ("update".equals(methodName)) {
						session.update(entityName, entity);
						return null;
					} else if ("saveOrUpdate".equals(methodName)) {
						session.saveOrUpdate(entityName, (Object) entity);
						return null;
					} else if ("delete".equals(methodName)) {
						session.delete(entityName, (Object) entity);
						return null;
					}
				}
				try {
					// Forwards to the real session by reflection with the original arguments.
					return method.invoke(session, args);
				} catch (InvocationTargetException e) {
					// Unwraps the reflection wrapper so callers see the exception thrown by the
					// session itself.
					throw e.getTargetException();
				}
			}

			// Returns the handler itself, so the session can be bound within the same expression
			// that creates the proxy.
			InvocationHandler bind(Session session1) {
				this.session = session1;
				return this;
			}
		}.bind(session));
		// The proxy implements Session, JDBCContext.Context, EventSource and SessionImplementor,
		// so it can be cast to any of them, and each call goes through invoke to the real session.
		// The flush mode is set to AUTO on the real session before it is wrapped.
		return sessionProxy;
	}

	@Override
	public StatelessSession openStatelessSession() {
		StatelessSession session = sessionFactory.openStatelessSession();
		// The proxy implements StatelessSession, JDBCContext.Context and SessionImplementor, so it
		// can be cast to any of them.
		StatelessSession statelessSessionProxy = (StatelessSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { StatelessSession.class, JDBCContext.Context.class, SessionImplementor.class }, new InvocationHandler() {
			// Set by bind before the proxy is returned.
			private StatelessSession statelessSession;

			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				String methodName = method.getName();
				// Only insert, update and delete taking one Object parameter are redirected, and
				// only for DravedorRecord arguments. Every other call, including the overloads
				// that take an entity name, goes straight to the stateless session.
				if (("insert".equals(methodName) || "update".equals(methodName) || "delete".equals(methodName)) && method.getParameterTypes().length == 1 && method.getParameterTypes()[0] == Object.class && args[0] instanceof DravedorRecord) {
					String entityName = MappingUtils.getMappingEntityName((Class) args[0].getClass());
					Object entity = args[0];
					if ("insert".equals(methodName)) {
						// insert returns the generated identifier. update and delete return null.
						return statelessSession.insert(entityName, entity);
					} else if ("update".equals(methodName)) {
						statelessSession.update(entityName, entity);
						return null;
					} else if ("delete".equals(methodName)) {
						statelessSession.delete(entityName, entity);
						return null;
					}
				}
				try {
					// Forwards the call and unwraps the reflection wrapper below, so callers see
					// the stateless session's own exception.
					return method.invoke(statelessSession, args);
				} catch (InvocationTargetException e) {
					throw e.getTargetException();
				}
			}

			// Returns the handler so the binding can be chained onto its creation.
			InvocationHandler bind(StatelessSession session1) {
				this.statelessSession = session1;
				return this;
			}
		}.bind(session));
		// Returned to the caller in place of the raw stateless session.
		return statelessSessionProxy;

	}

	/*
	 * 通过反射，从创建的SessionFactoryImpl中得到属性的值
	 */
	private void loadInternalState(SessionFactoryImpl sessionFactory) throws SecurityException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException {
		// Settings is public; every other value below is a private field read by its exact name,
		// so the lookups fail with NoSuchFieldException if the library's field names differ.
		settings = sessionFactory.getSettings();

		// 获得标识符生成器
		Field identifierGeneratorsField = SessionFactoryImpl.class.getDeclaredField("identifierGenerators");
		// Hibernate generates identifiers for an entity from this map, so registerEntityPersister
		// adds to it and unregisterEntity removes from it.
		identifierGeneratorsField.setAccessible(true);
		identifierGenerators = (Map) identifierGeneratorsField.get(sessionFactory);

		// 获取属性信息
		Field propertiesField = SessionFactoryImpl.class.getDeclaredField("properties");
		propertiesField.setAccessible(true);
		// These are the properties the factory was built with, passed on when building cache
		// regions.
		properties = (Properties) propertiesField.get(sessionFactory);

		// 获得全部的缓存域
		Field allCacheRegionsField = SessionFactoryImpl.class.getDeclaredField("allCacheRegions");
		allCacheRegionsField.setAccessible(true);
		// Cache regions are registered here by name, so they can be removed again by name.
		allCacheRegions = (Map) allCacheRegionsField.get(sessionFactory);

		// 获得实体持久化数据
		Field entityPersistersField = SessionFactoryImpl.class.getDeclaredField("entityPersisters");
		entityPersistersField.setAccessible(true);
		// Every live persister, keyed by entity name; registration and removal of entities edit
		// this map.
		entityPersisters = (Map) entityPersistersField.get(sessionFactory);

		// 获取类的元数据
		Field classMetadataField = SessionFactoryImpl.class.getDeclaredField("classMetadata");
		classMetadataField.setAccessible(true);
		// classMetadata is a read-only wrapper; its backing map is read from it next.
		classMetadata = (Map) classMetadataField.get(sessionFactory);

		// 获取 classMetadata 内部属性m
		Field classMetaField = classMetadata.getClass().getDeclaredField("m");
		// getDeclaredField checks only the wrapper object's own class for a field named "m".
		classMetaField.setAccessible(true);
		// Writes to this map show through the read-only view that the factory hands out.
		classMetadataMap = (Map) classMetaField.get(classMetadata);

		// 映射名称及对应的关系
		Field importsField = SessionFactoryImpl.class.getDeclaredField("imports");
		importsField.setAccessible(true);
		// Maps entity names, full and short, to the names that queries resolve against.
		imports = (Map) importsField.get(sessionFactory);

		// 获取命名的查询语句
		Field namedQueriesField = SessionFactoryImpl.class.getDeclaredField("namedQueries");
		namedQueriesField.setAccessible(true);
		// Named HQL queries, refreshed from the Configuration after each table change.
		namedQueries = (Map) namedQueriesField.get(sessionFactory);

		// 获得命名的SQL查询语句
		Field namedSqlQueriesField = SessionFactoryImpl.class.getDeclaredField("namedSqlQueries");
		namedSqlQueriesField.setAccessible(true);
		// Named SQL queries, refreshed the same way.
		namedSqlQueries = (Map) namedSqlQueriesField.get(sessionFactory);

		// 获取SQL结果集映射
		Field sqlResultSetMappingsField = SessionFactoryImpl.class.getDeclaredField("sqlResultSetMappings");
		sqlResultSetMappingsField.setAccessible(true);
		// SQL result-set mappings, refreshed the same way.
		sqlResultSetMappings = (Map) sqlResultSetMappingsField.get(sessionFactory);

		// 获取实体名称处理器
		Field entityNameResolversField = SessionFactoryImpl.class.getDeclaredField("entityNameResolvers");
		entityNameResolversField.setAccessible(true);
		// Holds one set of name resolvers per entity mode; removeResolverForMode drops whole
		// entries from it.
		entityNameResolvers = (HashMap) entityNameResolversField.get(sessionFactory);

		// The following fields are read from the Configuration, not the factory. They are the
		// Configuration's mapping and the maps that removeEntityMapping edits.
		Field mappingField = Configuration.class.getDeclaredField("mapping");
		mappingField.setAccessible(true);
		// registerEntityPersister passes this mapping when preparing temporary tables for a new
		// model.
		mapping = (Mapping) mappingField.get(configuration);

		Field classesField = Configuration.class.getDeclaredField("classes");
		classesField.setAccessible(true);
		// Class mappings keyed by entity name; updateTableMapping checks it to choose between ADD
		// and UPDATE.
		classes = (Map) classesField.get(configuration);

		Field tablesField = Configuration.class.getDeclaredField("tables");
		tablesField.setAccessible(true);
		tables = (Map) tablesField.get(configuration);

		Field columnNameBindingPerTableField = Configuration.class.getDeclaredField("columnNameBindingPerTable");
		columnNameBindingPerTableField.setAccessible(true);
		columnNameBindingPerTable = (Map) columnNameBindingPerTableField.get(configuration);

		Field tableNameBindingField = Configuration.class.getDeclaredField("tableNameBinding");
		tableNameBindingField.setAccessible(true);
		tableNameBinding = (Map) tableNameBindingField.get(configuration);

		// 缓存查询计划
		Field queryPlanCacheField = SessionFactoryImpl.class.getDeclaredField("queryPlanCache");
		queryPlanCacheField.setAccessible(true);
		// Installs a fresh query-plan cache in the new factory. updateTableMapping replaces it
		// again after each table change.
		queryPlanCacheField.set(sessionFactory, new QueryPlanCache(sessionFactory));
	}

	private void removeTuplizerResolvers(EntityPersister persister) {
		// A persister with no metamodel or no tuplizer mapping has no resolvers to remove.
		if (null == persister.getEntityMetamodel() || null == persister.getEntityMetamodel().getTuplizerMapping()) {
			return;
		}

		// Each tuplizer's resolvers are removed for that tuplizer's own entity mode.
		for (Iterator itr = persister.getEntityMetamodel().getTuplizerMapping().iterateTuplizers(); itr.hasNext();) {
			EntityTuplizer tuplizer = (EntityTuplizer) itr.next();
			removeTuplizerNameResolvers(tuplizer);
		}
	}

	/**
	 * Removes the entity name resolvers defined by the given tuplizer.
	 * 
	 * @param tuplizer
	 *            The tuplizer under inspection
	 */
	private void removeTuplizerNameResolvers(EntityTuplizer tuplizer) {
		// A null array means the tuplizer defines no resolvers.
		EntityNameResolver[] resolvers = tuplizer.getEntityNameResolvers();
		if (null == resolvers) {
			return;
		}

		// Each resolver is handled in turn, together with the tuplizer's entity mode.
		for (int i = 0; i < resolvers.length; i++) {
			removeResolverForMode(resolvers[i], tuplizer.getEntityMode());
		}
	}

	private void removeResolverForMode(EntityNameResolver resolver, EntityMode entityMode) {
		// The factory's resolvers are grouped by entity mode into a set for each mode.
		LinkedHashSet resolversForMode = (LinkedHashSet) entityNameResolvers.get(entityMode);
		// A mode with no set has nothing registered, so there is nothing to remove.
		if (null == resolversForMode) {
			return;
		}

		// 移除该实体模式下的全部解析器
		entityNameResolvers.remove(entityMode);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dravedor.erp.framework.data.DravedorHibernateSessionFactory#
	 * addTableMapping(java.util.Collection)
	 */
	@Override
	public void addTableMapping(Collection<GOT_Table> tables) {
		// Schema sync runs first, so any missing tables and columns exist before the mappings are
		// registered. If validation fails, nothing is mapped.
		this.syncDatabaseSchema(tables);
		// Each table is added under its model name, and each add rebuilds the Configuration
		// mappings and patches the live factory.
		tables.forEach(tableEntity -> updateTableMapping(tableEntity.getName(), ResetType.ADD));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see dravedor.erp.framework.data.DravedorHibernateSessionFactory#
	 * removeTableMapping(java.util.List)
	 */
	@Override
	public void removeTableMapping(List<String> tableEntityNames) {
		// Each name is removed on its own. A failure while patching one entity is logged inside
		// updateTableMapping, and the loop continues with the next name.
		for (String name : tableEntityNames) {
			updateTableMapping(name, ResetType.DELETE);
		}
	}

	/*
	 * 配置时，校验或自动调整数据库表
	 */
	private void syncDatabaseSchema(Collection<GOT_Table> tableEntitys) {
		// 获取数据访问组件的配置信息
		dravedor.erp.framework.configuration.Configuration dataAreaConfig = ObjectContainer.getInstance(DataAreaManager.class).getDataArea(dataAreaName).getConfiguration();
		// 读取got2ddl策略
		String got2ddl = dataAreaConfig.getSection("dao-configuration").getProperty("dravedor.framework.data.got2ddl");

		// 未配置或为validate时仅进行一致性验证
		if (!StringUtils.isBlank(got2ddl) && !"validate".equals(got2ddl)) {
			// 自动单向升级数据表结构：仅在原结构上进行扩展
			if ("update".equals(got2ddl)) {
				// The policy value decides the path. A blank value or "validate" only checks,
				// "update" validates and then alters the database, and any other value fails at
				// the end of this method.
				Datadictionary datadictionary = DatadictionaryFactory.createFrameworkDatadictionary();
				// Kept outside the try block so the finally block can close whatever was opened.
				Database database = null;
				try {
					// Opens a connection to the data area's own database, passing an empty list.
					database = DatabaseFactory.createDatabaseFromDataArea(dataAreaName, Collections.emptyList());
					// ********************合法性校验**************************
					StringBuilder messageBuilder = new StringBuilder();
					// 表校验
					for (GOT_Table tableEntity : tableEntitys) {
						// Model and database tables are compared through the same table type, read
						// from the data dictionary and from the live database.
						info.dravedor.got.Table gotTable = datadictionary.readerTable(tableEntity.getName());// 通过数据字典，获取Table模型信息
						info.dravedor.got.Table databaseTable = database.readerTable(gotTable.getDBTableName());// 获取到了数据库的Table模型信息
						// Tables missing from the database need no validation; the adjust pass
						// below creates them.
						if (null != databaseTable) {
							List tableFieldList = gotTable.getTableFields();
							for (int i = 0; i < tableFieldList.size(); i++) {
								TableField gotTableField = (TableField) tableFieldList.get(i);
								// Each component item is stored as its own column named
								// "<field>_<item>". For example, field "vec" with item "a" uses
								// column "vec_a".
								if (gotTableField.getDataType() == GOTDataType.Component) {
									List arrayItems = gotTableField.getArrayItems();
									for (int j = 0; j < arrayItems.size(); j++) {
										// Columns are matched by name with case sensitivity as
										// reported by the database.
										TableField column = databaseTable.getTableFieldByName(String.format("%s_%s", gotTableField.getDBFieldName(), ((TableField.ArrayItem) arrayItems.get(j)).getItemName()), database.isIdentifierCS());
										if (null != column) {
											// 对象属性数据类型不一致
											if (((TableField.ArrayItem) arrayItems.get(j)).getDataType() != GOTDataType.String || column.getDataType() != GOTDataType.String) {
												messageBuilder.append(String.format("表【%s】字段【%s.%s】数据类型错误，维度项数据类型仅支持String", gotTable.getGOTTableName(), gotTableField.getGOTFieldName(), ((TableField.ArrayItem) arrayItems.get(j)).getItemName())).append(System.lineSeparator());
											}
											// 仅String类型的对象
											if (((TableField.ArrayItem) arrayItems.get(j)).getMax_length() != column.getMax_length()) {
												// A length change is checked against the longest
												// value actually stored. For example, a model length
												// of 20, a column length of 50 and longest data of
												// 30 gives an error, because 30 is greater than 20.
												// Longest data of 15 passes, and the change is
												// applied later.
												long columnDataMaxLength = database.maximumLength(gotTable.getDBTableName(), String.format("%s_%s", gotTableField.getDBFieldName(), ((TableField.ArrayItem) arrayItems.get(j)).getItemName()));
												if (columnDataMaxLength > ((TableField.ArrayItem) arrayItems.get(j)).getMax_length()) {// 目标长度小于实际值，则报错
													messageBuilder.append(String.format("表【%s】字段【%s.%s】长度缩小【%s->%s】，当前数据库数据最大长度【%s】，缩小后数据存在溢出，无法调整", gotTable.getGOTTableName(), gotTableField.getFieldName(), ((TableField.ArrayItem) arrayItems.get(j)).getItemName(), column.getMax_length(), ((TableField.ArrayItem) arrayItems.get(j)).getMax_length(), columnDataMaxLength)).append(System.lineSeparator());
												}
											}
										}
									}
								} else {
									// Columns missing from the database are not errors here; the
									// adjust pass creates them.
									TableField column = databaseTable.getTableFieldByName(gotTableField.getDBFieldName(), database.isIdentifierCS());
									if (null != column) {
										// A type mismatch is reported but does not stop the other
										// checks, so every problem is listed together.
										if (gotTableField.getDataType() != column.getDataType()) {
											messageBuilder.append(String.format("表【%s】字段【%s】GOT与数据库的类型不一致", gotTable.getGOTTableName(), gotTableField.getGOTFieldName())).append(System.lineSeparator());
										}
										// Only a changed String length is checked against stored
										// data; growing is always allowed, because the longest
										// stored value cannot exceed the old length.
										if (gotTableField.getDataType() == GOTDataType.String && gotTableField.getMax_length() != column.getMax_length()) {
											long columnDataMaxLength = database.maximumLength(gotTable.getDBTableName(), gotTableField.getDBFieldName());
											if (columnDataMaxLength > gotTableField.getMax_length()) {// 目标长度小于实际值，则报错
												messageBuilder.append(String.format("表【%s】字段【%s】长度缩小【%s->%s】，当前数据库数据最大长度【%s】，缩小后数据存在溢出，无法调整", gotTable.getGOTTableName(), gotTableField.getFieldName(), column.getMax_length(), gotTableField.getMax_length(), columnDataMaxLength)).append(System.lineSeparator());
											}
										} else if (gotTableField.getDataType() == GOTDataType.Decimal && gotTableField.getScale() != column.getScale()) {
											// Works like the length check but uses scale. For
											// example, a model scale of 2 with stored values up to
											// 4 decimal places is reported.
											long columnDataMaxScale = database.maximumScale(gotTable.getDBTableName(), gotTableField.getDBFieldName());
											if (columnDataMaxScale > gotTableField.getScale()) {// 目标精度小于实际值，则报错
												messageBuilder.append(String.format("表【%s】字段【%s】精度缩小【%s->%s】，当前数据库数据最大精度【%s】，缩小后数据存在溢出，无法调整", gotTable.getGOTTableName(), gotTableField.getFieldName(), column.getScale(), gotTableField.getScale(), columnDataMaxScale)).append(System.lineSeparator());
											}
										} else if (gotTableField.getDataType() == GOTDataType.Date || gotTableField.getDataType() == GOTDataType.Time || gotTableField.getDataType() == GOTDataType.DateTime) {
											// For date and time columns only nullability is
											// compared.
											if (gotTableField.isAllowNull() != column.isAllowNull()) {
												// 从允许空变更为不允许空
												if (!gotTableField.isAllowNull() && column.isAllowNull()) {
													// Changing to NOT NULL is refused only when the
													// table has rows; relaxing to nullable always
													// passes.
													if (database.getRowCount(gotTable.getDBTableName()) > 0) {
														messageBuilder.append(String.format("表【%s】字段【%s】NOTNULL【%s->%s】，该表数据库已存在数据，无法执行变更", gotTable.getGOTTableName(), gotTableField.getGOTFieldName(), !column.isAllowNull(), !gotTableField.isAllowNull())).append(System.lineSeparator());
													}
												}
											}
										}
									}
								}
							}

							// Index checks need only the index name to find the database index.
							List tableIndexs = gotTable.getTableIndexs();
							for (int i = 0; i < tableIndexs.size(); i++) {
								TableIndex gotTableIndex = (TableIndex) tableIndexs.get(i);
								TableIndex databaseTableIndex = databaseTable.getTableIndexByName(gotTableIndex.getDBIndexName());// 数据库索引结构
								if (null == databaseTableIndex) {// 如果数据库中不存在索引信息，表示需要添加索引
									// A new unique index on a non-empty table needs existing data
									// that is already unique over the index fields that exist in
									// the database. If none of the fields exist, that is also
									// reported.
									if (gotTableIndex.isUnique()) {// 判断是否已存在重复数据
										if (database.getRowCount(gotTable.getDBTableName()) > 0) {// 如果当前数据在唯一索引限制下，也有重复数据，则无法创建索引
											List indexFields = (List) gotTableIndex.getDBIndexFields().stream().filter(gotIndexField -> databaseTable.getTableFieldByName(gotIndexField) != null).collect(Collectors.toList());// 获取有效的索引字段
											if (indexFields.size() == 0 || !database.isUniqueColumn(gotTable.getDBTableName(), (String[]) indexFields.toArray(new String[indexFields.size()]))) {
												messageBuilder.append(String.format("表【%s】新增唯一索引【%s】，数据库现有数据无法满足唯一性要求", gotTable.getGOTTableName(), gotTableIndex.getGOTIndexName())).append(System.lineSeparator());
											}
										}
									}
								} else {// 如果存在已有的索引信息
									// Turning an existing non-unique index into a unique one is
									// checked against the data in the same way.
									if (gotTableIndex.isUnique() && !databaseTableIndex.isUnique()) {// 数据库索引非唯一索引，模型为唯一索引
										if (database.getRowCount(gotTable.getDBTableName()) > 0 && gotTableIndex.isUnique()) {// 如果当前数据在唯一索引限制下，也有重复数据，则无法创建索引
											if (database.getRowCount(gotTable.getDBTableName()) > 0) {// 如果当前数据在唯一索引限制下，也有重复数据，则无法创建索引
												List indexFields = (List) gotTableIndex.getDBIndexFields().stream().filter(gotIndexField -> databaseTable.getTableFieldByName(gotIndexField) != null).collect(Collectors.toList());// 获取有效的索引字段
												if (indexFields.size() == 0 || !database.isUniqueColumn(gotTable.getDBTableName(), (String[]) indexFields.toArray(new String[indexFields.size()]))) {
													messageBuilder.append(String.format("表【%s】索引【%s】调整为唯一索引，数据库现有数据无法满足唯一性要求", gotTable.getGOTTableName(), gotTableIndex.getGOTIndexName())).append(System.lineSeparator());
												}
											}
										}
									}
								}
							}

						}
					}
					// All problems are collected and thrown together before any DDL runs, so a
					// failed check leaves the database unchanged.
					if (messageBuilder.length() > 0) {
						throw new ERPException(ERPExceptionType.ERROR, String.format("GOT数据字典与数据库结构无法自动拟合，具体原因如下：%s", messageBuilder.toString().trim()));
					}
					// ********************合法性校验结束****************************

					messageBuilder = new StringBuilder();
					// 表调整
					for (GOT_Table tableEntity : tableEntitys) {
						// The adjust pass reads both tables again from the same dictionary and
						// database.
						info.dravedor.got.Table gotTable = datadictionary.readerTable(tableEntity.getName());// 通过数据字典，获取Table模型信息
						info.dravedor.got.Table databaseTable = database.readerTable(gotTable.getDBTableName());// 获取到了数据库的Table模型信息
						if (null == databaseTable) {// 数据库表不存在
							// A table missing from the database is created whole from the model.
							database.createTable(gotTable);
						} else {// 数据库表存在
							List tableFieldList = gotTable.getTableFields();
							for (int i = 0; i < tableFieldList.size(); i++) {
								TableField gotTableField = (TableField) tableFieldList.get(i);// 数据字典表字段
								if (gotTableField.getDataType() == GOTDataType.Component) {
									List arrayItems = gotTableField.getArrayItems();
									for (int j = 0; j < arrayItems.size(); j++) {
										TableField column = databaseTable.getTableFieldByName(String.format("%s_%s", gotTableField.getDBFieldName(), ((TableField.ArrayItem) arrayItems.get(j)).getItemName()), database.isIdentifierCS());
										if (null == column) {
											// A new column goes after the previous item, or after
											// the previous field for the first item; the first
											// item of the first field has no predecessor.
											if (j == 0) {
												if (i == 0) {
													database.createColumn((TableField.ArrayItem) arrayItems.get(j), (TableField) null);
												} else {
													database.createColumn((TableField.ArrayItem) arrayItems.get(j), (TableField) tableFieldList.get(i - 1));
												}
											} else {
												database.createColumn((TableField.ArrayItem) arrayItems.get(j), (TableField.ArrayItem) arrayItems.get(j - 1));
											}
										} else {
											// Only the length is compared for component columns,
											// because validation has already required them to be
											// String.
											if (((TableField.ArrayItem) arrayItems.get(j)).getMax_length() != column.getMax_length()) {// 仅String类型的对象
												// 长度变化
												database.changeColumn((TableField.ArrayItem) arrayItems.get(j));
											}
										}
									}
								} else {
									TableField column = databaseTable.getTableFieldByName(gotTableField.getDBFieldName(), database.isIdentifierCS());
									if (null == column) {// 在数据库表中，该字段不存在
										// A new column is placed after the model field before it,
										// or with no predecessor when it is the first field.
										database.createColumn(gotTableField, i == 0 ? null : (TableField) tableFieldList.get(i - 1));
									} else {// 在数据库表中，该字段存在
										// 对象属性数据类型不一致
										if (gotTableField.getDataType() != column.getDataType()) {
											// A type mismatch stops the whole adjust pass,
											// including changes not yet made to later tables.
											throw new ERPException(ERPExceptionType.ERROR, String.format("表【%s】字段【%s】GOT与数据库的类型不一致", gotTable.getGOTTableName(), gotTableField.getGOTFieldName()));
										}
										// Only changes that validation has allowed reach
										// changeColumn: a String length, a Decimal scale, or
										// nullability for date and time types.
										if (gotTableField.getDataType() == GOTDataType.String && gotTableField.getMax_length() != column.getMax_length()) {// 字符串数据类型长度变化
											database.changeColumn(gotTableField);
										} else if (gotTableField.getDataType() == GOTDataType.Decimal && gotTableField.getScale() != column.getScale()) {// 小数精度变化
											database.changeColumn(gotTableField);
										} else if (gotTableField.getDataType() == GOTDataType.Date || gotTableField.getDataType() == GOTDataType.Time || gotTableField.getDataType() == GOTDataType.DateTime) {
											if (gotTableField.isAllowNull() != column.isAllowNull()) {// 从允许空变更为不允许空或从不允许空变更为允许空
												database.changeColumn(gotTableField);
											}
										}
									}
								}
							}

							// Database columns missing from the model are only reported as
							// warnings and are never dropped.
							List databaseTableFields = databaseTable.getTableFields();
							for (Iterator iterator = databaseTableFields.iterator(); iterator.hasNext();) {
								TableField databaseField = (TableField) iterator.next();
								TableField gotField = gotTable.getTableFieldByName(databaseField.getGOTFieldName(), database.isIdentifierCS());
								if (null == gotField) {
									// 对象字段处理
									if (databaseField.getFieldName().contains("_")) {
										// A name is split at its last underscore to match
										// component columns. For example, "vec_a" gives field
										// "vec" and item "a"; if either is unknown, the column is
										// reported.
										int index = databaseField.getFieldName().lastIndexOf("_");
										gotField = gotTable.getTableFieldByName(databaseField.getGOTFieldName().substring(0, index));
										if (null != gotField) {
											TableField.ArrayItem datadictionaryArrayItem = gotField.getArrayItemByName(databaseField.getFieldName().substring(index + 1, databaseField.getGOTFieldName().length()), database.isIdentifierCS());// vecA_a
											if (null == datadictionaryArrayItem) {
												messageBuilder.append(String.format("数据库表【%s】字段【%s】在GOT模型不存在", databaseTable.getGOTTableName(), databaseField.getFieldName())).append(System.lineSeparator());
											}
										} else {
											messageBuilder.append(String.format("数据库表【%s】字段【%s】在GOT模型不存在", databaseTable.getGOTTableName(), databaseField.getGOTFieldName())).append(System.lineSeparator());
										}
									} else {
										messageBuilder.append(String.format("数据库表【%s】字段【%s】在GOT模型不存在", databaseTable.getGOTTableName(), databaseField.getFieldName())).append(System.lineSeparator());
									}
								}
							}

							List tableIndexs = gotTable.getTableIndexs();
							for (int i = 0; i < tableIndexs.size(); i++) {
								TableIndex gotTableIndex = (TableIndex) tableIndexs.get(i);// 数据字典表索引
								TableIndex databaseTableIndex = databaseTable.getTableIndexByName(gotTableIndex.getDBIndexName());// 数据库索引结构
								// Model indexes missing from the database are created.
								if (null == databaseTableIndex) {// 如果数据库中不存在索引信息，表示需要添加索引
									database.createIndex(gotTableIndex);
								} else {// 如果存在已有的索引信息
									boolean sameIndex = true;
									// Indexes are the same only if their uniqueness, field count
									// and field names all match. Names are compared position by
									// position, with case sensitivity as the database reports it.
									if (gotTableIndex.getGOTIndexFields().size() != databaseTableIndex.getDBIndexFields().size() || gotTableIndex.isUnique() != databaseTableIndex.isUnique()) {
										sameIndex = false;
									} else {
										for (int j = 0; j < gotTableIndex.getGOTIndexFields().size(); j++) {
											if ((database.isIdentifierCS() && !((String) gotTableIndex.getGOTIndexFields().get(j)).equals(databaseTableIndex.getDBIndexFields().get(j))) || (!database.isIdentifierCS() && !((String) gotTableIndex.getGOTIndexFields().get(j)).equalsIgnoreCase((String) databaseTableIndex.getDBIndexFields().get(j)))) {
												sameIndex = false;
												break;
											}
										}
									}
									// A changed index is dropped and then created again from the
									// model definition.
									if (!sameIndex) {// 索引需要调整
										database.dropIndex(gotTable.getDBTableName(), gotTableIndex.getDBIndexName());
										database.createIndex(gotTableIndex);
									}
								}
							}

							// Database indexes missing from the model are reported but never
							// dropped.
							List databaseIndexs = databaseTable.getTableIndexs();
							for (Iterator iterator = databaseIndexs.iterator(); iterator.hasNext();) {
								TableIndex databaseIndex = (TableIndex) iterator.next();// 数据库索引结构
								TableIndex datadictionaryIndex = gotTable.getTableIndexByName(databaseIndex.getGOTIndexName());// 模型索引结构
								if (null == datadictionaryIndex) {// 不存在相应的索引
									messageBuilder.append(String.format("数据库表【%s】索引【%s】在GOT模型不存在", databaseTable.getGOTTableName(), databaseIndex.getIndexName())).append(System.lineSeparator());
								}
							}
						}
					}
					// Reports from the adjust pass are only logged as a warning; they do not stop
					// configuration.
					if (messageBuilder.length() > 0) {
						log.warn(messageBuilder.toString().trim());
					}
				} finally {
					// Errors while closing are ignored, so they cannot hide the result or
					// exception of the pass.
					try {
						if (database != null) {
							database.close();
						}
					} catch (Exception e) {
						// ignore
					}
				}
			} else {
				// Any policy other than blank, "validate" or "update" is rejected.
				throw new ERPException(String.format("无效的got2ddl策略：%s", got2ddl));
			}
		} else {
			// 仅进行一致性验证
			Database database = null;
			try {
				// Validation here checks only that tables and columns exist; types, lengths and
				// indexes are not compared.
				database = DatabaseFactory.createDatabaseFromDataArea(dataAreaName, Collections.emptyList());
				StringBuilder errorBuilder = new StringBuilder();
				for (GOT_Table tableEntity : tableEntitys) {
					// Looks up the table by the entity's database table name; a missing table is
					// reported with the entity's name.
					info.dravedor.got.Table databaseTable = database.readerTable(tableEntity.getDBTableName());
					if (null == databaseTable) {// 数据库表不存在
						errorBuilder.append(String.format("数据库不存在【%s】表", tableEntity.getName())).append(System.lineSeparator());
					} else {
						boolean isIdentifierCS = database.isIdentifierCS();
						List<GOT_Table.TableField> tableFields = tableEntity.getTableFields();
						for (GOT_Table.TableField tableField : tableFields) {
							// A component field must exist in the database as one "<field>_<item>"
							// column for each item of its data type.
							if (tableField.getDravedorDataType() == DravedorDataType.TypeComponent) {
								GOT_DataTypeComponent componentDataType = (GOT_DataTypeComponent) tableField.getExtendsEntity();
								List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = componentDataType.getArrayItems();
								for (GOT_DataTypeComponent.DataTypeArrayItem arrayItem : arrayItems) {
									Optional databaseTableField = databaseTable.getTableFields().stream().filter(field -> {
										String name = String.format("%s_%s", tableField.getDBFieldName(), arrayItem.getName());
										// The name is matched with equals or equalsIgnoreCase,
										// depending on whether the database reports identifiers as
										// case sensitive.
										return isIdentifierCS ? field.getDBFieldName().equals(name) : field.getDBFieldName().equalsIgnoreCase(name);
									}).findFirst();
									if (!databaseTableField.isPresent()) {
										errorBuilder.append(String.format("数据库表【%s】字段【%s_%s】不存在，无法进行对象映射", tableEntity.getDBTableName(), tableField.getDBFieldName(), arrayItem.getName())).append(System.lineSeparator());
									}
								}
							} else {
								// An ordinary field must match one database column by name, under
								// the same case rule.
								Optional databaseTableField = databaseTable.getTableFields().stream().filter(field -> {
									return isIdentifierCS ? field.getDBFieldName().equals(tableField.getDBFieldName()) : field.getDBFieldName().equalsIgnoreCase(tableField.getDBFieldName());
								}).findFirst();
								if (!databaseTableField.isPresent()) {
									errorBuilder.append(String.format("数据库表【%s】字段【%s】不存在，无法进行对象映射", tableEntity.getDBTableName(), tableField.getDBFieldName())).append(System.lineSeparator());
								}
							}
						}
					}
				}
				// Every missing table and column is listed in one exception, so configuration
				// stops before any mapping is added.
				if (errorBuilder.length() > 0) {
					throw new ERPException(ERPExceptionType.ERROR, String.format("GOT表结构与数据库表结构不一致：%s", errorBuilder.toString()));
				}
			} finally {
				try {
					if (database != null) {
						database.close();
					}
				} catch (Exception e) {
					// ignore
				}
			}
		}
	}
}
