/*
 * Dispatches client commands to server-side objects by reflection, and runs background work under
 * a service user identity. callWithCommand sends client-logging commands to ClientLoggingService
 * and routes every other command through invokeCommand. invokeCommand sets thread-local request
 * and trace ids, validates the framework license, applies the system-maintenance gate and the
 * login requirement, then hands off to invokeTarget. invokeTarget loads the class, obtains the
 * instance, converts the arguments and invokes the method, usually inside DravedorSessionTemplate.
 * Per-thread state lives in ThreadLocalManager and UserSession.current(), and the async helpers
 * clear it in finally blocks so pooled threads start empty.
 */
package dravedor.erp.framework.core;

import com.alibaba.fastjson.JSONArray;

import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.data.DataAreaManager;
import dravedor.erp.framework.data.DravedorSessionTemplate;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.exception.ExceptionConstants;
import dravedor.erp.framework.exception.ExceptionPolicy;
import dravedor.erp.framework.exception.LoginFailException;
import dravedor.erp.framework.license.LicenseManager;
import dravedor.erp.framework.logging.Log;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.logging.utils.DateTimeUtils;
import dravedor.erp.framework.logging.utils.ReflectionUtils;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.framework.services.ClientLoggingService;
import dravedor.erp.framework.services.SystemMaintenanceService;
import dravedor.erp.framework.services.UserSessionService;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;

/**
 * All members are static, so callers use the dispatcher without creating an instance.
 */
public final class ServiceDispatcher {

    private static Logger log = Logger.getLogger(ServiceDispatcher.class);

    /**
     * Core size 0 with a SynchronousQueue means tasks are never buffered: each task goes to an
     * idle thread or a new one, and idle threads exit after 60 seconds. On an 8-core machine at
     * most 40 tasks run at once. A 41st concurrent submission is rejected by the default policy
     * with RejectedExecutionException, which surfaces from the CompletableFuture factory call.
     */
    private static Executor serviceExecutor = new ThreadPoolExecutor(0, Runtime.getRuntime().availableProcessors() * 5,
            60L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>(),
            new ThreadFactory() {
                // Shared by every thread this factory creates, so names run
                // ServiceExecutor-thread-1, -2 and so on, and numbers are never reused.
                AtomicInteger threadNumber = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, String.format("ServiceExecutor-thread-%s", threadNumber.getAndIncrement()));
                }
            });

    /**
     * Records the call end time on the current session, if any, before the exception reaches the
     * debug hook and the service exception policy.
     */
    private static void handleServiceError(Exception e) {
        markCallEnd();
        SysDebugHelper.getInstance().clientCallOut(e);
        ExceptionPolicy.handleException(e, ExceptionConstants.SERVICE_EXCEPTION_POLICY);
    }

    /**
     * Acts only when the method is "saveLog". The first argument must be a Map whose values under
     * these keys are JSONArrays; any cast or lookup failure is thrown to callWithCommand, which
     * logs and discards it. Both "rpcCall" and "rpcCallError" entries go to clientNetworkRequest.
     */
    private static void saveClientLogs(Command command) {
        if (command.methodName.equals("saveLog")) {
            Map clientLogs = (Map) command.argValue.get(0);
            ObjectContainer.getInstance(ClientLoggingService.class)
                    .clientBehavior((JSONArray) (clientLogs.get("operate")));
            ObjectContainer.getInstance(ClientLoggingService.class)
                    .clientException((JSONArray) (clientLogs.get("errorInfo")));
            ObjectContainer.getInstance(ClientLoggingService.class)
                    .clientNetworkRequest((JSONArray) (clientLogs.get("rpcCall")));
            ObjectContainer.getInstance(ClientLoggingService.class)
                    .clientNetworkRequest((JSONArray) (clientLogs.get("rpcCallError")));
            ObjectContainer.getInstance(ClientLoggingService.class)
                    .clientPerformanceTiming((JSONArray) (clientLogs.get("PerformanceTiming")));
            ObjectContainer.getInstance(ClientLoggingService.class)
                    .clientPerformanceMemory((JSONArray) (clientLogs.get("PerformanceMemory")));
            ObjectContainer.getInstance(ClientLoggingService.class)
                    .clientPerformanceXmlHttpRequest((JSONArray) (clientLogs.get("PerformanceXmlHttpRequest")));
        }
    }

    /**
     * Returns the invoked method's result, or null for client-logging commands and for any
     * Exception, which is handed to handleServiceError. Errors that are not Exceptions are not
     * caught here.
     */
    public static final Object callWithCommand(Command command) {
        log.debug(String.format("进入public callWithCommand，调用方法为:"
                + command.classType + "," + command.className + "," + command.methodName));
        // Client logging bypasses invokeCommand entirely, so it gets no license check, no login
        // check, no trace id and no call log.
        if (command.getCommandType() == CommandType.ClientLogging) {
            //客户端日志单独处理，不需要创建session，也不加日志。
            try {
                saveClientLogs(command);
            } catch (Throwable e) {
                //吞掉一切异常，客户端不关心这些。
                log.error("客户端日志记录异常", e);
            }
            return null;
        }
        try {
            // GetDataAreas runs without an automatically created Dravedor session; all other
            // command types get one, except Login, which invokeTarget always wraps itself.
            if (command.getCommandType() == CommandType.GetDataAreas) {
                return invokeCommand(command, false);
            }
            return invokeCommand(command, true);
        } catch (Exception e) {
            handleServiceError(e);
            return null;
        }
    }

    /**
     * The default data area is read on the calling thread at submit time and captured by the
     * lambda, so the worker uses that value even if the default changes later.
     */
    public static CompletableFuture<Void> runAsyncService(String userId, Runnable runnable) {
        //默认的数据库
        String dataArea = ObjectContainer.getInstance(DataAreaManager.class).getDefaultDataArea();

        return CompletableFuture.runAsync(() -> runInDataArea(dataArea, userId, runnable), serviceExecutor);
    }

    /**
     * Same as the overload above, but the caller supplies the executor; the parameter shadows the
     * shared pool.
     */
    public static CompletableFuture<Void> runAsyncService(String userId, Runnable runnable, Executor serviceExecutor) {
        //默认的数据库
        String dataArea = ObjectContainer.getInstance(DataAreaManager.class).getDefaultDataArea();

        return CompletableFuture.runAsync(() -> runInDataArea(dataArea, userId, runnable), serviceExecutor);
    }

    /**
     * The order matters: the layer class loader is set before ensureFrameworkPolicy so classes
     * resolve through it. ensureFrameworkPolicy then takes the identity "service_" + userId, e.g.
     * userId "42" becomes "service_42". Cleanup uses the same dataArea, so the session created for
     * this task is the one removed.
     */
    private static void runInDataArea(String dataArea, String userId, Runnable runnable) {
        //设置当前线程上下文加载器
        try {
            Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());

            //以userId的用户身份执行代码
            ServiceGuard.ensureFrameworkPolicy("service_" + userId, dataArea);

            DravedorSessionTemplate.run(runnable);
        } catch (Throwable e) {
            log.error(String.format("%s线程执行错误", ServiceDispatcher.class.getSimpleName()), e);

            // ERPException passes through unchanged to keep its type and error code; anything else
            // is wrapped as an ERROR.
            if (e instanceof ERPException)
                throw e;

            throw new ERPException(ERPExceptionType.ERROR, e);
        } finally {
            //线程退出时，将线程中存储的对象清除
            UserSessionManager sessionManager = ObjectContainer.getInstance(UserSessionManager.class, dataArea);

            UserSession session = sessionManager.getCurrentSession();
            if (session != null) {
                sessionManager.removeSession(session);
            }
            ThreadLocalManager.clear();
        }
    }

    /**
     * Blocks until the task finishes. CompletableFuture.get reports a task failure as
     * ExecutionException whose cause is the exception thrown inside the task. That cause, usually
     * the ERPException from runInDataArea, becomes the cause of a new ERPException.
     */
    public static void runService(String userId, Runnable runnable) {
        try {
            runAsyncService(userId, runnable).get();
        } catch (InterruptedException e) {
            throw new ERPException(ERPExceptionType.ERROR, e);
        } catch (ExecutionException e) {
            // rethrow the cause
            throw new ERPException(ERPExceptionType.ERROR, e.getCause());
        }
    }

    public static <T> CompletableFuture<T> supplyAsyncService(String userId, Supplier<T> supplier) {
        ObjectContainer.getInstance(DataAreaManager.class).getDefaultDataArea();

        // The worker binds its framework policy to the data area named "dynamic", not to the
        // default one.
        return CompletableFuture.supplyAsync(() -> supplyInContext(userId, supplier), serviceExecutor);
    }

    public static <T> CompletableFuture<T> supplyAsyncService(String userId, Supplier<T> supplier, Executor serviceExecutor) {
        ObjectContainer.getInstance(DataAreaManager.class).getDefaultDataArea();

        return CompletableFuture.supplyAsync(() -> supplyInContext(userId, supplier), serviceExecutor);
    }

    /**
     * Mirrors runInDataArea but returns the supplier's value, and binds and cleans up against
     * "dynamic". The name passed to ensureFrameworkPolicy and to the UserSessionManager lookup in
     * finally must stay the same, or the session created here would not be removed.
     */
    private static <T> T supplyInContext(String userId, Supplier<T> supplier) {
        try {
            //设置当前线程上下文加载器
            Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());

            //以userId的用户身份执行代码
            String serviceId = "service_" + userId;

            //动态数据源为线程内随时切换
            ServiceGuard.ensureFrameworkPolicy(serviceId, "dynamic");

            return DravedorSessionTemplate.supply(supplier);
        } catch (Throwable e) {
            log.error(String.format("%s线程执行错误", ServiceDispatcher.class.getSimpleName()), e);

            if (e instanceof ERPException)
                throw e;

            throw new ERPException(ERPExceptionType.ERROR, e);
        } finally {
            //线程退出时，将线程中存储的对象清除
            UserSessionManager sessionManager = ObjectContainer.getInstance(UserSessionManager.class, "dynamic");

            UserSession session = sessionManager.getCurrentSession();
            if (session != null) {
                sessionManager.removeSession(session);
            }
            ThreadLocalManager.clear();
        }
    }

    /**
     * Blocking form of supplyAsyncService; failures are rewrapped the same way as in runService.
     */
    public static <T> T supplyService(String userId, Supplier<T> supplier) {
        try {
            return supplyAsyncService(userId, supplier).get();
        } catch (InterruptedException e) {
            throw new ERPException(ERPExceptionType.ERROR, e);
        } catch (ExecutionException e) {
            // rethrow the cause
            throw new ERPException(ERPExceptionType.ERROR, e.getCause());
        }
    }

    /**
     * A client-supplied request id wins, so client and server logs can be matched; without one, a
     * random UUID is used.
     */
    private static String resolveRequestUUID(Command command) {
        if (command.requestUUID != null) {
            return command.requestUUID;
        }
        return UUID.randomUUID().toString();
    }

    private static final Object invokeCommand(Command command, boolean autoCreateDravedorSession) throws Exception {
        //设置当前线程上下文加载器
        LayerClassLoader classLoader = ClassUtils.getCurrentLayerClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);

        //获取客户端发送的请求Id，此id会记录到结束请求的日志中。
        //此字段为空时，请求Id由服务端生成
        String requestUUID = resolveRequestUUID(command);
        // Stored per thread; logServiceCall receives the same requestUUID directly, so both see
        // one value per request.
        ThreadLocalManager.setProperty("Goongqi_Client_Request_Id", requestUUID);

        // A fresh trace id is made on every call, even when the client supplied the request id.
        String traceId = UUID.randomUUID().toString();
        ThreadLocalManager.setTraceId(traceId);

        // The same random value serves as both the trace id and the Dravedor session id for this
        // call.
        ThreadLocalManager.setDravedorSessionId(traceId);

        //客户端入口调试日志
        SysDebugHelper.getInstance().clientCallIn(command, autoCreateDravedorSession);

        //服务调用计时
        long startTimeMills = System.currentTimeMillis();

        //验证License
        LicenseManager.getFrameworkLicense().validate();

        //系统维护
        SystemMaintenanceService maintenanceService = ObjectContainer.getInstance(SystemMaintenanceService.class);
        //有HttpContext而且是SessionType.User的Session
        if (maintenanceService != null
                && maintenanceService.isMaintenance() && HttpContext.current().getRequest() != null
                && UserSession.current() != null && UserSession.current().getSessionType() == SessionType.User) {
            //管理员不受限制
            if (!UserSession.current().getUserGroups().contains("admin")) {
                //不对读取当前登录人信息的服务进行控制
                if (command.getCommandType() != (CommandType.GetDataAreas)
                        && (command.className == null
                            || !command.className.equals(UserSessionService.class.getName())
                            || !"getCurrentUserSession".equals(command.methodName))) {
                    // Reached only when maintenance is on, an HTTP request exists, the current
                    // session is a User session, the user is not in the "admin" group, and the
                    // command is neither GetDataAreas nor
                    // UserSessionService.getCurrentUserSession. For example, a non-admin calling
                    // any other service during maintenance gets this error. The license check and
                    // this gate run before the login check, so Login commands are subject to them
                    // too.
                    ERPException exception = new ERPException(String.format("系统维护：%s", maintenanceService.getMaintenanceMessage()));
                    //标注错误问错误码
                    exception.setErrorCode("SystemMaintenance");
                    throw exception;
                }
            }
        }

        Object result = null;
        // GetDataAreas needs no session and is neither timed on the session nor written to the
        // call log.
        if (command.getCommandType() == CommandType.GetDataAreas) {
            result = invokeTarget(command, autoCreateDravedorSession);
        } else if (command.getCommandType() == CommandType.Login) {
            // No markCallStart here because no session exists before login. markCallEnd stamps
            // whatever session the login established, and the finally block logs failed logins as
            // well.
            try {
                result = invokeTarget(command, autoCreateDravedorSession);
                markCallEnd();
            } finally {
                logServiceCall(requestUUID, startTimeMills, command);
            }
        } else {
            //在调用服务时，如果UserSession是空，则抛出不允许操作的错误。
            //保护服务调用，必须是验证用户合法后才能调用。
            if (UserSession.current() == null) {
                // getSession(false) never creates an HTTP session. The two branches only tell
                // apart an HTTP session that lacks a user session from no HTTP session at all;
                // both carry the same error code.
                HttpServletRequest request = HttpContext.current().getRequest();
                if (request != null && request.getSession(false) != null) {
                    ERPException e = new ERPException(ERPExceptionType.DEBUG,
                            "UserSession.current()为null，但HttpSession不为null, httpSessionId为" + request.getSession(false).getId());
                    e.setErrorCode(ExceptionConstants.USER_SESSION_NOT_EXISTS_ERROR_CODE);
                    throw e;
                } else {
                    ERPException e = new ERPException(ERPExceptionType.DEBUG, "用户尚未登录或Session已过期，请重新登录后重试！");
                    e.setErrorCode(ExceptionConstants.USER_SESSION_NOT_EXISTS_ERROR_CODE);
                    throw e;
                }
            }

            // markCallEnd runs only on success. On failure, callWithCommand reaches
            // handleServiceError, which calls markCallEnd, so the end time is still set. The call
            // is logged in both cases.
            try {
                markCallStart();
                result = invokeTarget(command, autoCreateDravedorSession);
                markCallEnd();
            } finally {
                logServiceCall(requestUUID, startTimeMills, command);
            }
        }

        //客户端出口调试日志
        SysDebugHelper.getInstance().clientCallOut(result);

        return result;
    }

    /**
     * Adapts a Runnable to supply by returning null, so it gets the same session requirement and
     * timing.
     */
    public static void run(Runnable runnable) {
        supply(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * 仅允许存在登录session时执行。
     */
    public static <T> T supply(Supplier<T> supplier) {
        //设置当前线程上下文加载器
        LayerClassLoader classLoader = ClassUtils.getCurrentLayerClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);

        // Unlike the async helpers, this runs on the caller's thread and requires an existing
        // login session. It skips the maintenance gate and call logging, and creates no session of
        // its own.
        if (UserSession.current() == null) {
            throw new RuntimeException("当前线程未登录或登录信息已过期，不允许执行。");
        }

        String traceId = UUID.randomUUID().toString();
        ThreadLocalManager.setTraceId(traceId);

        ThreadLocalManager.setDravedorSessionId(traceId);

        //验证License
        LicenseManager.getFrameworkLicense().validate();

        markCallStart();

        // markCallEnd below runs only when the supplier returns normally; an exception propagates
        // before it.
        T result = DravedorSessionTemplate.supply(supplier);

        markCallEnd();

        return result;
    }

    /**
     * Stamps the session's last call start time; it does nothing when the thread has no session.
     */
    private static void markCallStart() {
        UserSession session = UserSession.current();
        if (session != null) {
            session.setLastCallPrefix(System.currentTimeMillis());
        }
    }

    /**
     * Counterpart of markCallStart for the end time; also does nothing without a session.
     */
    private static void markCallEnd() {
        UserSession session = UserSession.current();
        if (session != null) {
            session.setLastCallSuffix(System.currentTimeMillis());
        }
    }

    /**
     * 执行命令：
     * 1. 根据命令创建或取得调用的对象。
     * 2. 通过反射调用对象的方法。
     * 3. 登录命令及需要时在会话中执行。
     */
    private static Object invokeTarget(Command command, boolean autoCreateDravedorSession) throws Exception {
        // When the command carries a prebuilt instance, its runtime class is used and classType
        // and className are ignored. Otherwise loadCommandClass runs first, so its namespace check
        // rejects a disallowed class before createInstance loads or builds anything.
        Class cls = null;

        Object instance;

        //内部创建，且有对象。如：Report的执行方法
        if (command.instance != null) {
            instance = command.instance;
            cls = instance.getClass();
        } else {
            //有命令的类型和名称创建
            cls = loadCommandClass(command.classType, command.className);
            //根据类型和参数创建对象，如：Service,Form,Report,Job等
            instance = createInstance(
                    command.classType,
                    command.className,
                    command.instanceType,
                    command.instanceId
            );
        }

        //参数的个数
        int argCount = command.argType == null ? 0 : command.argType.size();
        //声明参数的类数组
        Class[] argClass = new Class[argCount];
        //参数的值
        Object[] argValue = new Object[argCount];

        // argType and argValue are read in parallel by index, so argValue needs at least argCount
        // entries. For example, when an argType resolves to long.class and the JSON value is the
        // Integer 5, convertArgValue yields Long 5, which Method.invoke can unbox.
        for (int i = 0; i < argCount; i++) {
            argClass[i] = CommandHelper.getClass(command.argType.get(i));
            argValue[i] = convertArgValue(argClass[i], command.argValue.get(i));
        }

        // getMethod finds only public methods, including inherited ones, and needs the exact
        // parameter classes, so long.class and Long.class are different signatures. A miss throws
        // NoSuchMethodException to the caller.
        Method method = cls.getMethod(command.methodName, argClass);
        //非public的方法或类，需要设置为可访问
        if ((!Modifier.isPublic(method.getModifiers())
                || !Modifier.isPublic(method.getDeclaringClass().getModifiers()))
                && !method.isAccessible()) {
            // A public method declared in a non-public class still fails Method.invoke from here
            // with IllegalAccessException unless accessibility is forced.
            method.setAccessible(true);
        }

        final Object ret;
        final Object[] finalArgValue = argValue;

        // Before the login method runs, the default data area is stored in a thread-local property
        // whose key is the current Dravedor session id value.
        if (command.getCommandType() == CommandType.Login) {
            String dataArea = ObjectContainer.getInstance(DataAreaManager.class).getDefaultDataArea();

            ThreadLocalManager.setProperty(
                    (String) ThreadLocalManager.getProperty(ThreadConstants.DRAVEDOR_SESSION_ID),
                    dataArea);

            // Every login failure becomes a LoginFailException so the login window can show it.
            // Reflection wrappers are unwrapped: a login method throwing NullPointerException
            // arrives as InvocationTargetException and is rethrown as new LoginFailException(npe),
            // while a LoginFailException from the method passes through unchanged.
            final Object result = DravedorSessionTemplate.supply(() -> {
                Object ret2 = null;
                try {
                    ret2 = method.invoke(instance, finalArgValue);
                } catch (Throwable e) {
                    //登录抛出需要捕获的业务异常，需要登录窗口显示的错误提示
                    if (e instanceof LoginFailException) {
                        throw (LoginFailException) e;
                    } else if (e instanceof IllegalArgumentException) {
                        throw new LoginFailException("IllegalArgumentException", e);
                    } else if (e instanceof IllegalAccessException) {
                        throw new LoginFailException("IllegalAccessException", e);
                    } else if (e instanceof InvocationTargetException) {
                        Throwable t = ((InvocationTargetException) e).getTargetException();
                        if (t instanceof LoginFailException) {
                            throw (LoginFailException) t;
                        } else {
                            throw new LoginFailException(t);
                        }
                    } else {
                        throw new LoginFailException(e);
                    }
                }
                return ret2;
            });

            ret = result;
        } else {
            // Reflection failures become ERPException, and the target's own ERPException is
            // rethrown as is to keep its code; other target exceptions are wrapped as ERROR.
            if (autoCreateDravedorSession) {
                ret = DravedorSessionTemplate.supply(() -> {
                    Object ret2 = null;
                    try {
                        ret2 = method.invoke(instance, finalArgValue);
                    } catch (IllegalArgumentException e) {
                        throw new ERPException("IllegalArgumentException", e);
                    } catch (IllegalAccessException e) {
                        throw new ERPException("IllegalAccessException", e);
                    } catch (InvocationTargetException e) {
                        Throwable t = ((InvocationTargetException) e).getTargetException();
                        if (t instanceof ERPException) {
                            throw (ERPException) t;
                        } else {
                            throw new ERPException(ERPExceptionType.ERROR, t);
                        }
                    }
                    return ret2;
                });

            } else {
                // Without an automatic session, reflection exceptions, including
                // InvocationTargetException, propagate unchanged to callWithCommand.
                ret = method.invoke(instance, argValue);
            }
        }

        return ret;
    }

    /**
     * "layerForm" strips a leading "Form_" ("Form_Order" becomes "Order") and fetches the form by
     * name. "job" and "new" call the public no-arg constructor through newInstance, so each call
     * gets a new object.
     */
    private static Object createInstance(
            String classType,
            String className,
            String instanceType,
            String instanceId) throws Exception {

        if ("service".equals(classType)) {
            return ObjectContainer.getInstance(Thread.currentThread().getContextClassLoader().loadClass(className));
        } else if ("layerForm".equals(classType)) {
            String formName = className.startsWith("Form_") ? className.substring(5) : className;

            return ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormByName(formName);

        } else if ("layerReport".equals(classType)) {
            //Report实例不是共享的，每次都会创建一个新的。
            Class cls = loadCommandClass(classType, className);
            return ObjectContainer.newLayeredInstance(cls);
        } else if ("job".equals(classType)) {
            Class cls = loadCommandClass(classType, className);
            return cls.newInstance();
        } else if ("new".equals(classType)) {
            Class cls = loadCommandClass(classType, className);
            return cls.newInstance();
        } else {
            // In invokeTarget, loadCommandClass runs before this and throws first for an unknown
            // type, so this WARN is reached only through other paths.
            throw new ERPException(ERPExceptionType.WARN, "调用的对象类型未定义：" + classType);
        }
    }

    /**
     * 根据类型和名称获取对象所在的Class
     */
    private static Class<?> loadCommandClass(String commandType, String className) throws ClassNotFoundException {
        // "service" and "new" names must start with "dravedor.erp." or "lantevia.", or contain
        // ".layers.". For example, "x.layers.sales.OrderService" passes, while "java.io.File" is
        // rejected with WARN. A null className throws NullPointerException for these two types.
        LayerClassLocator layerClassLocator = ObjectContainer.getInstance(LayerClassLocator.class);

        //服务及新建对象仅限平台自身（dravedor.erp.*、lantevia.*）及解决方案（*.layers.*）的类
        if (("service".equals(commandType) || "new".equals(commandType)) && !className.startsWith("dravedor.erp.")
                && !className.startsWith("lantevia.") && !className.contains(".layers.")) {
            throw new ERPException(ERPExceptionType.WARN, "不允许调用的对象类型：" + className);
        }

        if ("service".equals(commandType)) {
            return Thread.currentThread().getContextClassLoader().loadClass(className);
        } else if ("layerForm".equals(commandType)) {
            String entityName = className;
            if (entityName.startsWith("Form_")) {
                entityName = entityName.substring(5);
            }
            return layerClassLocator.getLayerClass(LayerClassType.Form, entityName);
        } else if ("layerReport".equals(commandType)) {
            // "Report_Sales" becomes "Sales": the prefix is 7 characters, whereas "Form_" above is
            // 5.
            String entityName = className;
            if (entityName.startsWith("Report_")) {
                entityName = entityName.substring(7);
            }
            return layerClassLocator.getLayerClass(LayerClassType.Report, entityName);
        } else if ("job".equals(commandType)) {
            String classFullName;
            // A bare name is placed under the current layer's jobs package: "CleanupJob" in layer
            // "base" becomes "dravedor.erp.layers.base.jobs.CleanupJob". A dotted name such as
            // "base.jobs.CleanupJob" gets only "dravedor.erp.layers." prepended. Job names
            // therefore always resolve under dravedor.erp.layers, without the namespace check
            // above.
            if (className.indexOf('.') == -1) {
                classFullName = String.format("dravedor.erp.layers.%s.jobs.%s",
                        ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName(),
                        className);
            } else {
                classFullName = String.format("dravedor.erp.layers.%s", className);
            }
            return Thread.currentThread().getContextClassLoader().loadClass(classFullName);
        } else if ("new".equals(commandType)) {
            return Thread.currentThread().getContextClassLoader().loadClass(className);
        } else {
            throw new ERPException(ERPExceptionType.ERROR, "调用的对象类型未定义：" + commandType);
        }
    }

    /**
     * 记录服务模块的调用执行信息
     *
     * @param startTimeMill 服务方法调用前的毫秒数。
     */
    private static void logServiceCall(String requestUUID, long startTimeMill, Command command) {
        //新格式结构化日志
        try {
            // Writes two records per call. The structured one is fully guarded and only logs at
            // debug on failure, while the second, older call below is not guarded.
            long callMills = System.currentTimeMillis() - startTimeMill;

            String dataArea = DataAreaHelper.getCurrentDataArea();

            UserSession session = UserSession.current();

            String clientSessionId = null;
            String userId = null;
            String userName = null;
            if (session != null) {
                clientSessionId = session.getUserSessionId();
                userId = session.getUserId();
                userName = session.getUserName();
            }

            String separator = "|";
            StringBuilder logMessageBuilder = new StringBuilder();
            // Fields are pipe-separated in this order: server stat id, data area, client session
            // id, user id, user name, trace id, request id, start time to the millisecond,
            // duration in ms, class name, method signature. Null values appear as the text "null".
            logMessageBuilder.append(ServerStat.getStat().getServerStatId()).append(separator)
                    .append(dataArea).append(separator)
                    .append(clientSessionId).append(separator)
                    .append(userId).append(separator)
                    .append(userName).append(separator)

                    .append(ThreadLocalManager.getTraceId()).append(separator)

                    //服务请求ID
                    .append(requestUUID).append(separator)

                    //请求起始时间
                    .append(DateTimeUtils.formatToMillisecond(new Date(startTimeMill))).append(separator)
                    //执行时长
                    .append(callMills).append(separator);

            // resolveMethod repeats the class lookup and returns null on any failure. In that case
            // getDeclaringClass throws, the catch records it at debug level, and this call gets no
            // structured line.
            Method invokeMethod = resolveMethod(command);
            if (command.instance == null) {
                logMessageBuilder.append(invokeMethod.getDeclaringClass().getName()).append(separator);
            } else {
                logMessageBuilder.append(command.instance.getClass().getName()).append(separator);
            }

            logMessageBuilder.append(ReflectionUtils.getMethodSign(invokeMethod));

            //新日志的记录方式
            dravedor.erp.framework.logging.Logger.getLogger("dravedor.erp.framework.logging.ServiceDispatcher").info(logMessageBuilder.toString());
        } catch (Throwable e) {
            log.debug("ServiceDispatch日志记录错误", e);
        }

        //老格式日志
        long callMills = System.currentTimeMillis() - startTimeMill;

        // Duration is recomputed here, so it can be a few milliseconds larger than the structured
        // record's. The Method passed below may be null, because resolveMethod swallows its
        // errors.
        String dataArea = DataAreaHelper.getCurrentDataArea();

        //用户id，用户名，session未登录前时显示空
        UserSession session = UserSession.current();
        String userId = null;
        String userName = null;
        String clientSessionId = null;
        if (session != null) {
            userId = session.getUserId();
            userName = session.getUserName();
            clientSessionId = session.getUserSessionId();
        }

        Log.logServiceDispatcher(
                ServerStat.getStat().getServerStatId(),
                dataArea,
                userId,
                userName,
                clientSessionId,
                requestUUID,
                new Date(startTimeMill),
                callMills,
                resolveMethod(command),
                command.instance,
                null);
    }

    /**
     * Repeats invokeTarget's class and signature lookup without converting values, so the logged
     * method matches the one invoked. Any Throwable, including a rejected class name, yields null.
     */
    private static Method resolveMethod(Command command) {
        try {
            Class cls = null;

            //内部创建，且有对象。如：Report的执行方法
            if (command.instance != null) {
                cls = command.instance.getClass();
            } else {
                //有命令的类型和名称创建
                cls = loadCommandClass(command.classType, command.className);

                //根据类型和参数创建对象，如：Service,Form,Report,Job等
                createInstance(
                        command.classType,
                        command.className,
                        command.instanceType,
                        command.instanceId
                );
            }

            //参数的个数
            int argCount = (command.argType == null) ? 0 : command.argType.size();
            //参数的类型
            Class[] argClass = new Class[argCount];

            for (int i = 0; i < argCount; i++) {
                argClass[i] = CommandHelper.getClass(command.argType.get(i));
            }

            return cls.getMethod(command.methodName, argClass);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Bridges JSON-decoded values to the exact parameter types. null passes through for any type.
     * For long, Integer 7 becomes Long 7 and "7" is parsed; for int, a Long is rejected with WARN;
     * for double, Float widens and "2.5" is parsed, but Integer is rejected. Malformed numeric
     * strings throw NumberFormatException. Types not listed pass through unchanged, and any
     * mismatch then fails in Method.invoke.
     */
    private static Object convertArgValue(Class<?> cls, Object obj) {
        if (obj == null) {
            return null;
        }

        if (cls.equals(long.class)) {
            if (obj instanceof Long) {
                return obj;
            }

            if (obj instanceof Integer) {
                return Long.valueOf((Integer) obj);
            }

            if (obj instanceof String) {
                return Long.parseLong((String) obj);
            }

            throw new ERPException(ERPExceptionType.WARN, "command argValue 转换出错：long->" + obj.toString());
        }

        // A non-String value throws ClassCastException here.
        if (cls.equals(String.class)) {
            return (String) obj;
        }

        if (cls.equals(boolean.class)) {
            if (obj instanceof Boolean) {
                return obj;
            }

            if (obj instanceof String) {
                // Boolean.parseBoolean yields true only for "true", ignoring case, so "yes"
                // becomes false.
                return Boolean.parseBoolean((String) obj);
            }

            throw new ERPException(ERPExceptionType.WARN, "command argValue 转换出错：boolean->" + obj.toString());
        }

        if (cls.equals(double.class)) {
            if (obj instanceof Double) {
                return obj;
            }

            if (obj instanceof Float) {
                return Double.valueOf(((Float) obj).doubleValue());
            }

            if (obj instanceof String) {
                return Double.parseDouble((String) obj);
            }

            throw new ERPException(ERPExceptionType.WARN, "command argValue 转换出错：double->" + obj.toString());
        }

        if (cls.equals(int.class)) {
            if (obj instanceof Integer) {
                return obj;
            }

            if (obj instanceof String) {
                return Integer.parseInt((String) obj);
            }

            throw new ERPException(ERPExceptionType.WARN, "command argValue 转换出错：int->" + obj.toString());
        }

        // A JSONArray is rebuilt element by element as the parameter's array type: [1,2] for
        // long[] becomes long[]{1,2}, and Array.set unboxes into primitive arrays. Non-JSONArray
        // values, and non-array parameters, pass through unchanged.
        if (cls.isArray() && (obj instanceof JSONArray)) {
            JSONArray jsonArray = (JSONArray) obj;
            int size = jsonArray.size();
            Class<?> componentType = cls.getComponentType();   //type of components
            Object objs = Array.newInstance(componentType, size);
            for (int i = 0; i < size; i++) {
                Array.set(objs, i, jsonArray.getObject(i, componentType));
            }
            obj = objs;
        }

        return obj;
    }
}
