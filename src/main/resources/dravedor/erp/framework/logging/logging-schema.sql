-- 平台数据库日志的表结构（MariaDB）：每个日志类（dravedor.erp.framework.logging.bean.Log_*）一张同名表，
-- 列与日志类的属性一一对应（含AbstractLogRecord的recVersion），由同目录bean/<Log_X>-mapping.xml的insert语句写入。
-- 在Config.xml的logging-configuration中dravedor.framework.logging.database.jdbc_url所指的数据库中执行一次。

CREATE TABLE IF NOT EXISTS Log_ServerStart (
	recVersion BIGINT,
	serverStartId VARCHAR(255),
	frameworkVersion VARCHAR(255),
	isDebug BOOLEAN,
	isWebDynamic BOOLEAN,
	startDateTime VARCHAR(255),
	startDate DATE,
	startTime TIME,
	iPAddress VARCHAR(255),
	hostName VARCHAR(255),
	operationSystem VARCHAR(255),
	remark TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS Log_ClientBehavior (
	recVersion BIGINT,
	serverStartId VARCHAR(255),
	dataArea VARCHAR(255),
	userId VARCHAR(255),
	userName VARCHAR(255),
	clientSessionId VARCHAR(255),
	operationId VARCHAR(255),
	operationName VARCHAR(255),
	operationDateTime VARCHAR(255),
	operationDate DATE,
	operationTime TIME,
	formId VARCHAR(255),
	formName VARCHAR(255),
	formLabel TEXT,
	formDataSourceName VARCHAR(255),
	tableId VARCHAR(255),
	tableName VARCHAR(255),
	tableLabel TEXT,
	tableFieldId VARCHAR(255),
	tableFieldName VARCHAR(255),
	tableFieldLabel TEXT,
	tableFieldComponent BOOLEAN,
	formItemName VARCHAR(255),
	formItemLabel TEXT,
	remark TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS Log_ClientException (
	recVersion BIGINT,
	serverStartId VARCHAR(255),
	dataArea VARCHAR(255),
	userId VARCHAR(255),
	userName VARCHAR(255),
	clientSessionId VARCHAR(255),
	startDateTime VARCHAR(255),
	startDate DATE,
	startTime TIME,
	stackInfo TEXT,
	remark TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS Log_ClientNetworkError (
	recVersion BIGINT,
	serverStartId VARCHAR(255),
	dataArea VARCHAR(255),
	userId VARCHAR(255),
	userName VARCHAR(255),
	clientSessionId VARCHAR(255),
	requestUUID VARCHAR(255),
	startDateTime VARCHAR(255),
	startDate DATE,
	startTime TIME,
	endDateTime VARCHAR(255),
	endDate DATE,
	endTime TIME,
	duration DECIMAL(24,6),
	type VARCHAR(255),
	className VARCHAR(255),
	methodSignature TEXT,
	readyState VARCHAR(255),
	httpStatus VARCHAR(255),
	statusText TEXT,
	state VARCHAR(255),
	remark TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS Log_ClientNetworkRequest (
	recVersion BIGINT,
	serverStartId VARCHAR(255),
	dataArea VARCHAR(255),
	userId VARCHAR(255),
	userName VARCHAR(255),
	clientSessionId VARCHAR(255),
	requestUUID VARCHAR(255),
	startDateTime VARCHAR(255),
	startDate DATE,
	startTime TIME,
	endDateTime VARCHAR(255),
	endDate DATE,
	endTime TIME,
	duration DECIMAL(24,6),
	type VARCHAR(255),
	className VARCHAR(255),
	methodSignature TEXT,
	remark TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS Log_ClientOverTimeFrame (
	recVersion BIGINT,
	serverStartId VARCHAR(255),
	dataArea VARCHAR(255),
	userId VARCHAR(255),
	userName VARCHAR(255),
	clientSessionId VARCHAR(255),
	startDateTime VARCHAR(255),
	startDate DATE,
	startTime TIME,
	duration DECIMAL(24,6),
	remark TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS Log_DravedorForm (
	recVersion BIGINT,
	serverStartId VARCHAR(255),
	dataArea VARCHAR(255),
	userId VARCHAR(255),
	userName VARCHAR(255),
	clientSessionId VARCHAR(255),
	requestUUID VARCHAR(255),
	operationId VARCHAR(255),
	operationName VARCHAR(255),
	operationDateTime VARCHAR(255),
	operationDate DATE,
	operationTime TIME,
	formId VARCHAR(255),
	formName VARCHAR(255),
	formLabel TEXT,
	formDataSourceName VARCHAR(255),
	tableId VARCHAR(255),
	tableName VARCHAR(255),
	tableLabel TEXT,
	tableFieldId VARCHAR(255),
	tableFieldName VARCHAR(255),
	tableFieldLabel TEXT,
	tableFieldComponent BOOLEAN,
	formItemName VARCHAR(255),
	formItemLabel TEXT,
	remark TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS Log_ServiceDispatcher (
	recVersion BIGINT,
	serverStartId VARCHAR(255),
	dataArea VARCHAR(255),
	userId VARCHAR(255),
	userName VARCHAR(255),
	clientSessionId VARCHAR(255),
	requestUUID VARCHAR(255),
	startDateTime VARCHAR(255),
	startDate DATE,
	startTime TIME,
	endDateTime VARCHAR(255),
	endDate DATE,
	endTime TIME,
	duration DECIMAL(24,6),
	classQualifieldName TEXT,
	methodSignature TEXT,
	remark TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS Log_UserLogin (
	recVersion BIGINT,
	serverStartId VARCHAR(255),
	dataArea VARCHAR(255),
	userId VARCHAR(255),
	userName VARCHAR(255),
	clientType VARCHAR(255),
	clientSessionId VARCHAR(255),
	loginDateTime VARCHAR(255),
	loginDate DATE,
	loginTime TIME,
	iPAddress VARCHAR(255),
	hostName VARCHAR(255),
	port BIGINT,
	browser TEXT,
	remark TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS Log_Web (
	recVersion BIGINT,
	serverStartId VARCHAR(255),
	requestUUID VARCHAR(255),
	dataArea VARCHAR(255),
	path TEXT,
	userId VARCHAR(255),
	userName VARCHAR(255),
	clientSessionId VARCHAR(255),
	startDateTime VARCHAR(255),
	startDate DATE,
	startTime TIME,
	endDateTime VARCHAR(255),
	endDate DATE,
	endTime TIME,
	duration DECIMAL(24,6),
	classQualifieldName TEXT,
	methodSignature TEXT,
	remark TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS Log_PerformanceTiming (
	recVersion BIGINT,
	formId VARCHAR(255),
	startDateTime VARCHAR(255),
	clientSessionId VARCHAR(255),
	userId VARCHAR(255),
	connectStart DECIMAL(24,6),
	connectEnd DECIMAL(24,6),
	domComplete DECIMAL(24,6),
	domInteractive DECIMAL(24,6),
	domContentLoadedEventStart DECIMAL(24,6),
	domContentLoadedEventEnd DECIMAL(24,6),
	domainLookupStart DECIMAL(24,6),
	domainLookupEnd DECIMAL(24,6),
	navigationStart DECIMAL(24,6),
	requestStart DECIMAL(24,6),
	responseStart DECIMAL(24,6),
	responseEnd DECIMAL(24,6),
	secureConnectionStart DECIMAL(24,6),
	staticResources TEXT
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS Log_PerformanceMemory (
	recVersion BIGINT,
	formId VARCHAR(255),
	startDateTime VARCHAR(255),
	clientSessionId VARCHAR(255),
	userId VARCHAR(255),
	jsHeapSizeLimit DECIMAL(24,6),
	totalJSHeapSize DECIMAL(24,6),
	usedJSHeapSize DECIMAL(24,6)
) DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS Log_PerformanceXmlHttpRequest (
	recVersion BIGINT,
	formId VARCHAR(255),
	clientSessionId VARCHAR(255),
	userId VARCHAR(255),
	startDateTime VARCHAR(255),
	url TEXT,
	requestName TEXT,
	connectStart DECIMAL(24,6),
	connectEnd DECIMAL(24,6),
	domainLookupStart DECIMAL(24,6),
	domainLookupEnd DECIMAL(24,6),
	requestStart DECIMAL(24,6),
	responseStart DECIMAL(24,6),
	responseEnd DECIMAL(24,6),
	decodedBodySize DECIMAL(24,6),
	secureConnectionStart DECIMAL(24,6)
) DEFAULT CHARSET=utf8mb4;
