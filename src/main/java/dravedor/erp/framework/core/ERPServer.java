package dravedor.erp.framework.core;

import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ServerStartedEvent;
import dravedor.erp.framework.event.ServerStoppedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.license.LicenseManager;
import dravedor.erp.framework.logging.Log;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.logging.utils.DateTimeUtils;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.GOTModelManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.ServletContext;

/**
 * 数字域服务管理器
 */
public class ERPServer {
    //运行模式
    public enum RunMode {DOMAIN, STANDALONE}

    //定义启动状态
    public enum State {
        STARTING, RUNNING, STARTFAIL, STOPPING, STOPPED
    }

    private static Logger log = Logger.getLogger(ERPServer.class);

    //启动的状态
    private static volatile State state;

    //启动的时间，毫秒时间戳
    private static volatile long startingTimeMillis;

    /*
     启动标记，通过ID区分每一次服务启动，日志中记录启动时间和启动ID
    */
    private static volatile String startId;

    //集群的模式，包括DOMAIN, STANDALONE

    private static RunMode runMode;

    public static boolean start(ServletContext servletContext) {
        try {

            log.info("数字域开始启动...");

            //1.初始化服务环境
            initServerEnvironment(servletContext);

            //2.注册框架对象
            FrameworkManager.registerObjects();

            //3.注册服务领域服务
            ERPServerManager.registerServices(servletContext);

            //4.注册模型对象
            GOTModelManager.registerObjects();

            //5.验证框架的证书
            LicenseManager.getFrameworkLicense().validate();

            //6.初始化框架
            FrameworkManager.init();

            //7.初始化服务
            ERPServerManager.init();

            //8.模型初始化
            GOTModelManager.init();

            //9.数据域初始化
            ERPServerManager.initDataAreas2();

            //10.更新当前线程的ContextClassLoader
            Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());

            //11.加载解决方案
            ObjectContainer.getInstance(SolutionLoaderManager.class).loadSolutions();

            //12.初始化web应用
            ERPServerManager.initWeb();

            //13.发布服务初始化完成事件
            publishServerStarted();

            log.info("数字域启动成功!");

            return true;

        } catch (Throwable e) {
            log.error("数字域启动错误", e);
            state = State.STARTFAIL;
            return false;
        } finally {
            System.gc();
        }
    }

    private static void initServerEnvironment(ServletContext servletContext) {
        //设置启动状态
        state = State.STARTING;

        //启动的时间
        startingTimeMillis = System.currentTimeMillis();

        //获取启动的UUID
        startId = UUID.randomUUID().toString();

        //关闭druid的mysql ping检测方式
        System.setProperty("druid.mysql.usePingMethod", "false");

        //系统参数，框架容器的路径
        System.setProperty("g3.container.dir", servletContext.getRealPath("/"));

        //初始化临时文件的目录
        File tempDir = new File(java.lang.System.getProperty("java.io.tmpdir"), "DravedorERP");
        try {
            if (tempDir.exists()) {
                FileUtils.deleteDirectory(tempDir);
            }
        } catch (IOException e) {
            File newTempDir = new File(java.lang.System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString());
            log.warn(String.format("创建工作目录%s出现错误，临时重定向工作目录位置%s", tempDir.getAbsolutePath(), newTempDir.getAbsolutePath()), e);
            tempDir = newTempDir;
        }
        tempDir.mkdirs();
        FileUtils.setTempDirectory(tempDir);
    }

    private static void publishServerStarted() {
        try {
            ApplicationEventHelper.publishApplicationEvent(new ServerStartedEvent());
        } catch (Exception e) {
            if (FrameworkEnvironment.isDebug()) {
                throw new ERPException(ERPExceptionType.ERROR, "ServerStartedEvent事件响应错误", e);
            } else {
                log.warn("ServerStartedEvent事件响应错误", e);
            }
        }
        state = State.RUNNING;
        logServerStartup();
    }

    private static void logServerStartup() {
        String iPAddress;
        String hostName;
        try {
            InetAddress inetAddress = InetAddress.getLocalHost();
            iPAddress = inetAddress.getHostAddress();
            hostName = inetAddress.getHostName();
        } catch (UnknownHostException e) {
            iPAddress = "unknown host";
            hostName = "unknown host";
        }

        String separator = "|";
        final StringBuilder logMessageBuilder = new StringBuilder();
        logMessageBuilder.append(getStartId()).append(separator)
                .append(DateTimeUtils.formatToMillisecond(new Date(getStartingTimeMillis()))).append(separator)
                .append(FrameworkVersion.getInstance().getVersion()).append(separator)
                .append(FrameworkEnvironment.isDebug()).append(separator)
                .append(iPAddress).append(separator).append(hostName).append(separator)
                .append(java.lang.System.getProperty("os.name")).append(" ").append(java.lang.System.getProperty("os.version"));
        Logger.getLogger("dravedor.erp.framework.logging.Startup").info(logMessageBuilder.toString());

        Properties props = System.getProperties(); //系统属性
        String operationSystem = props.getProperty("os.name") + "/" + props.getProperty("os.version");  //操作系统名称

        Log.logServerStart(getStartId(),
                FrameworkVersion.getInstance().getVersion(), FrameworkEnvironment.isDebug(), false,
                new Date(getStartingTimeMillis()), iPAddress, hostName, operationSystem, "");
    }

    public static void stop() {
        //停止模式
        state = State.STOPPING;

        //关闭事件
        ApplicationEventHelper.publishApplicationEvent(new ServerStoppedEvent());

        //销毁web应用
        ERPServerManager.destroyWeb();

        //数据域关闭
        ERPServerManager.destroyDataAreas();

        //销毁模型
        GOTModelManager.destroyModel();

        //服务管理销毁
        ERPServerManager.destroy();

        //框架管理销毁
        FrameworkManager.destroy();

        //销毁完毕模式
        state = State.STOPPED;

        log.info("数字域关闭");
    }

    // getter

    public static State getServerState() {
        return state;
    }

    public static long getStartingTimeMillis() {
        return startingTimeMillis;
    }

    public static String getStartId() {
        return startId;
    }

    public static RunMode getRunMode() {
        return runMode;
    }
}
