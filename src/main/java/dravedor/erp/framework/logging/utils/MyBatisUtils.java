/*
 * Builds, once per JVM, a MyBatis SqlSessionFactory for the platform log database and hands out
 * sessions from it. The lazily created singleton reads the logging-configuration section of
 * WEB-INF/config/Config.xml under the container directory. From its URL, driver, user and password
 * properties it builds a Druid connection pool. It then registers a parameter handler that
 * replaces some nulls and parses the mapper XML for each log bean listed in MAPPER_RESOURCES.
 * Callers either open their own session through getInstance().openSession or use selectOne, which
 * opens an auto-commit session and closes it afterwards.
 */
package dravedor.erp.framework.logging.utils;

import com.alibaba.druid.pool.DruidDataSource;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.bean.Log_ClientBehavior;
import dravedor.erp.framework.logging.bean.Log_ClientException;
import dravedor.erp.framework.logging.bean.Log_ClientNetworkError;
import dravedor.erp.framework.logging.bean.Log_ClientNetworkRequest;
import dravedor.erp.framework.logging.bean.Log_ClientOverTimeFrame;
import dravedor.erp.framework.logging.bean.Log_DravedorForm;
import dravedor.erp.framework.logging.bean.Log_PerformanceMemory;
import dravedor.erp.framework.logging.bean.Log_PerformanceTiming;
import dravedor.erp.framework.logging.bean.Log_PerformanceXmlHttpRequest;
import dravedor.erp.framework.logging.bean.Log_ServerStart;
import dravedor.erp.framework.logging.bean.Log_ServiceDispatcher;
import dravedor.erp.framework.logging.bean.Log_UserLogin;
import dravedor.erp.framework.logging.bean.Log_Web;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.TransactionFactory;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.apache.ibatis.type.UnknownTypeHandler;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * MyBatis工具类，创建MyBatis配置对象，携带类型处理器等配置信息
 * @see SqlSession
 * @see Configuration
 * @see SqlSessionFactoryBuilder
 * @see TypeHandlerRegistry 
 * @see MyBatisUtils
 */
public final class MyBatisUtils {
	/**
	 * Classpath paths of the mapper files, one per log bean, filled once in the static block and
	 * read by loadMappers during construction.
	 */
	private static List<String> MAPPER_RESOURCES = new ArrayList<String>();
	static{
		String packageName = MyBatisUtils.class.getPackage().getName();
		// Takes the parent of this package and appends /bean/, e.g.
		// dravedor.erp.framework.logging.utils gives dravedor/erp/framework/logging/bean/, so an
		// entry reads dravedor/erp/framework/logging/bean/Log_Web-mapping.xml.
		String dir = packageName.substring(0, packageName.lastIndexOf(".")).replace('.', '/') + "/bean/";
		String suffix = "-mapping.xml";
		MAPPER_RESOURCES.add(dir + Log_ServerStart.class.getSimpleName() + suffix);
		MAPPER_RESOURCES.add(dir + Log_ClientBehavior.class.getSimpleName() + suffix);
		MAPPER_RESOURCES.add(dir + Log_ClientException.class.getSimpleName() + suffix);
		MAPPER_RESOURCES.add(dir + Log_ClientNetworkError.class.getSimpleName() + suffix);
		MAPPER_RESOURCES.add(dir + Log_ClientNetworkRequest.class.getSimpleName() + suffix);
		MAPPER_RESOURCES.add(dir + Log_ClientOverTimeFrame.class.getSimpleName() + suffix);
		MAPPER_RESOURCES.add(dir + Log_DravedorForm.class.getSimpleName() + suffix);
		MAPPER_RESOURCES.add(dir + Log_ServiceDispatcher.class.getSimpleName() + suffix);
		MAPPER_RESOURCES.add(dir + Log_UserLogin.class.getSimpleName() + suffix);
		MAPPER_RESOURCES.add(dir + Log_Web.class.getSimpleName() + suffix);
		MAPPER_RESOURCES.add(dir + Log_PerformanceTiming.class.getSimpleName() + suffix);
		MAPPER_RESOURCES.add(dir + Log_PerformanceMemory.class.getSimpleName() + suffix);
		MAPPER_RESOURCES.add(dir + Log_PerformanceXmlHttpRequest.class.getSimpleName() + suffix);
	}

	/**
	 * volatile so the double-checked locking in getInstance hands other threads a fully built
	 * instance.
	 */
	private volatile static MyBatisUtils instance;
	private SqlSessionFactory sqlSessionFactory;

	/** 构造 */
	private MyBatisUtils() {
		try {
			// Needs DravedorEnvironment to be available from ObjectContainer. Any failure in this
			// block, including a missing file or logging section, is wrapped in the
			// RuntimeException below. Because instance is then never assigned, a later getInstance
			// call tries the whole construction again.
			File configFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/config/Config.xml");
			Document doc = DocumentHelper.parseText(FileUtils.readFileToString(configFile,"utf-8"));
			Element root = doc.getRootElement();
			Element loggingElement = root.element("logging-configuration");
			if(null==loggingElement) 
				throw new Exception("未配置logging信息！");
			// Each property is found by its name attribute; an absent one yields null, and its
			// later getTextTrim call throws into the same wrapped exception.
			Element jdbcUrlElement = (Element)loggingElement.selectSingleNode("property[@name='dravedor.framework.logging.database.jdbc_url']");
			Element driverElement = (Element)loggingElement.selectSingleNode("property[@name='dravedor.framework.logging.database.driver_class']");
			Element userElement = (Element)loggingElement.selectSingleNode("property[@name='dravedor.framework.logging.database.user']");
			Element passwordElement = (Element)loggingElement.selectSingleNode("property[@name='dravedor.framework.logging.database.password']");
			
			DruidDataSource dataSource = new DruidDataSource();
			dataSource.setName("DataSource-PlatformLog");
			dataSource.setUrl(jdbcUrlElement.getTextTrim());
			dataSource.setUsername(userElement.getTextTrim());
			dataSource.setPassword(passwordElement.getTextTrim());
			//自动检测驱动
			if (StringUtils.isNotBlank(driverElement.getTextTrim())) {
				dataSource.setDriverClassName(driverElement.getTextTrim());
			} else {
				String url = jdbcUrlElement.getTextTrim();
				String driverClass = null;
				// The first four prefixes are matched case-sensitively and the last two after
				// lowercasing; any other prefix, e.g. jdbc:h2:mem:, throws.
				if (url.startsWith("jdbc:mysql")) {// mysql
					driverClass = "com.mysql.cj.jdbc.Driver";
				} else if (url.startsWith("jdbc:sqlserver")) {
					driverClass = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
				} else if (url.startsWith("jdbc:oracle")) {
					driverClass = "oracle.jdbc.driver.OracleDriver";
				} else if (url.startsWith("jdbc:dm://")) {
					driverClass = "dm.jdbc.driver.DmDriver";
				} else if (url.toLowerCase().startsWith("jdbc:kingbase8:")) {// kingbase
					driverClass = "com.kingbase8.Driver";
				} else if (url.toLowerCase().startsWith("jdbc:postgresql:")) {// postgresql
					driverClass = "org.postgresql.Driver";
				} else {
					throw new RuntimeException(String.format("无法识别的平台日志数据库驱动：%s", url));
				}
				dataSource.setDriverClassName(driverClass);
			}
			// Idle connections are checked every 10 s, become evictable after 60 s idle and are
			// evicted after 600 s; validation runs on borrow and while idle with a 5 s timeout,
			// and Oracle needs the dual table.
			dataSource.setTimeBetweenEvictionRunsMillis(10000);
			dataSource.setMinEvictableIdleTimeMillis(60000);
			dataSource.setMaxEvictableIdleTimeMillis(600000);
			dataSource.setValidationQuery(jdbcUrlElement.getTextTrim().startsWith("jdbc:oracle") ? "select 1 from dual" : "select 1");
			dataSource.setValidationQueryTimeout(5);
			dataSource.setTestOnBorrow(true);
			dataSource.setTestWhileIdle(true);
			dataSource.setRemoveAbandoned(false); // 关闭abandoned功能
			dataSource.setRemoveAbandonedTimeoutMillis(1800000);//半小时
			dataSource.setLogAbandoned(true); // 关闭abanded连接时输出错误日志
			dataSource.setInitialSize(3); //初始化连接池大小
			dataSource.setMaxActive(10); //连接池最大连接数
			dataSource.setMaxWait(60000); //连接等待超时

			// JdbcTransactionFactory leaves commit and rollback to the JDBC connection, so the
			// autoCommit flag given to openSession decides whether statements commit by
			// themselves.
			TransactionFactory transactionFactory = new JdbcTransactionFactory();
			Environment environment = new Environment("environment", transactionFactory, dataSource);
			Configuration config = new Configuration(environment);
			registerTypeHandlers(config);
			loadMappers(config);
			sqlSessionFactory = new SqlSessionFactoryBuilder().build(config);
		} catch (Exception e) {
			throw new RuntimeException("数据库连接池初始化失败",e);
		}
	}
	
	/** 注册TypeHandler，为空参数按类型设置默认值 */
	private void registerTypeHandlers(Configuration config) {
		TypeHandlerRegistry typeHandlerRegistry = config.getTypeHandlerRegistry();
		// The anonymous subclass's type argument resolves to Object, so it is registered for
		// parameters whose Java type is Object.
		typeHandlerRegistry.register(new UnknownTypeHandler(typeHandlerRegistry){
			@Override
			public void setParameter(PreparedStatement ps, int i, Object parameter, JdbcType jdbcType) throws SQLException {
				/* 字符串空值存为空字符串，日期、时间空值存为对应的空值常量 */
				if(jdbcType == JdbcType.VARCHAR || jdbcType == JdbcType.NVARCHAR) {
					if (null == parameter)
						parameter = "";
				} else if(jdbcType == JdbcType.DATE) {
					if (null == parameter)
						parameter = SysDateHelper.dateNull();
				} else if(jdbcType == JdbcType.TIME) {
					if (null == parameter)
						parameter = SysTimeHelper.timeNull();
				}
				super.setParameter(ps, i, parameter, jdbcType);
			}
		});
	}

	/** 载入映射文件 */
	private void loadMappers(Configuration config) throws IOException {
		// Each mapper is parsed into the shared Configuration, and passing config.getSqlFragments
		// lets fragments be shared across mapper files. Resources throws IOException for a missing
		// file, which aborts construction.
		for (String mapperResouce : MAPPER_RESOURCES) {
			try (InputStream inputStream = Resources.getResourceAsStream(mapperResouce);) {
				XMLMapperBuilder mapperParser = new XMLMapperBuilder(inputStream, config, mapperResouce, config.getSqlFragments());
				mapperParser.parse();
			}
		}
	}

	/** 获取实例 */
	public static MyBatisUtils getInstance() {
		// The unlocked first check skips locking once the instance exists; the second check under
		// the class lock stops two threads from both building a pool.
		if (instance == null) {
			synchronized (MyBatisUtils.class) {
				if (instance == null)
					instance = new MyBatisUtils();
			}
		}
		return instance;
	}

	/** 打开一个Session */
	public SqlSession openSession(boolean autoCommit) {
		// The caller owns the returned session and must close it; with autoCommit false it must
		// also commit.
		return sqlSessionFactory.openSession(autoCommit);
	}

	/**
	 * A null object calls the parameterless selectOne overload. The auto-commit session is closed
	 * in finally even when the statement throws. MyBatis returns null for no rows and throws for
	 * more than one.
	 */
	public static Object selectOne(String statementId, Object object) {
		SqlSession session = null;
		try {
			session = MyBatisUtils.getInstance().openSession(true);
			if (object != null)
				return session.selectOne(statementId, object);
			else
				return session.selectOne(statementId);
		} finally {
			if (session != null) {
				session.close();
				session = null;
			}
		}
	}
}
