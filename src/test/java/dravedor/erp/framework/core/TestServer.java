package dravedor.erp.framework.core;

import dravedor.erp.framework.spring.DispatcherWebSocket;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.core.GOTModelManager;
import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The test bootstrap behind the licence: the program's own web.xml starts the real ERPServer in an embedded Jetty,
 * where the licence stand-in refuses at step 5 (state STARTFAIL); the listener below, declared after it by an
 * override descriptor, then runs steps 6-13 itself. Every job test starts from here.
 */
public final class TestServer {

	public static final String DATABASE = System.getProperty("dravedor.test.database", "dravedor_test");
	public static final String JDBC_URL = "jdbc:mysql://127.0.0.1:3306/" + DATABASE + "?createDatabaseIfNotExist=true";

	private static Server server;
	private static File containerDir;

	private TestServer() {
	}

	/** Starts once per test JVM; later calls reuse the running server. */
	public static synchronized void start() throws Exception {
		start(dir -> {
		});
	}

	/** As start(), with a step that changes the test container folder (e.g. Config.xml) before the server starts. */
	public static synchronized void start(ContainerSetup setup) throws Exception {
		if (server != null) {
			return;
		}
		resetDatabase();
		containerDir = prepareContainer();
		setup.apply(containerDir);
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext();
		webapp.setContextPath("/");
		webapp.setResourceBase(containerDir.getAbsolutePath());
		webapp.setDescriptor(new File(containerDir, "WEB-INF/web.xml").getAbsolutePath());
		webapp.addOverrideDescriptor(new File("src/test/resources/override-web.xml").getAbsolutePath());
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		WebSocketServerContainerInitializer.configure(webapp, (servletContext, container) -> {
			container.addEndpoint(WebSocketModel.class);
			container.addEndpoint(DispatcherWebSocket.class);
		});
		server.start();
		if (!bootstrapped) {
			throw new IllegalStateException("the bootstrap behind the licence did not run", bootstrapError);
		}
	}

	public static synchronized void stop() throws Exception {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	public static String url(String path) {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
	}

	public static File containerDir() {
		return containerDir;
	}

	public static Connection connection() throws Exception {
		return DriverManager.getConnection(JDBC_URL, "root", "");
	}

	private static void resetDatabase() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "");
				Statement s = c.createStatement()) {
			s.execute("DROP DATABASE IF EXISTS " + DATABASE);
			s.execute("CREATE DATABASE " + DATABASE);
		}
	}

	/** target/test-container: the shipped container folder, the test solution on top, the test database. */
	private static File prepareContainer() throws Exception {
		File dir = new File("target/test-container");
		FileUtils.deleteDirectory(dir);
		FileUtils.copyDirectory(new File("src/main/webapp"), dir);
		File overlay = new File("src/test/resources/container");
		if (overlay.isDirectory()) {
			FileUtils.copyDirectory(overlay, dir);
		}
		compileSolutionSources(dir);
		File dataArea = new File(dir, "WEB-INF/config/dataArea/dataArea.dynamic.xml");
		String xml = FileUtils.readFileToString(dataArea, "UTF-8");
		xml = xml.replaceAll("jdbc:mysql://[^<]*", JDBC_URL.replace("?", "\\?").replace("&", "&amp;"));
		FileUtils.writeStringToFile(dataArea, xml, "UTF-8");
		return dir.getCanonicalFile();
	}

	/** Java sources of the test solution, its plugin and extension and of the ent layer (src/test/solution/<name>) and their classes folders, in compile order. */
	private static final String[][] SOLUTION_SOURCES = {
			{ "demo", "WEB-INF/solutions/demo/binary/classes" },
			{ "demoplg", "WEB-INF/plugins/demo/demoplg/binary/classes" },
			{ "demo-ext", "WEB-INF/extensions/demo/binary/classes" },
			{ "layer-ent", "WEB-INF/layers/ent/binary/classes" } };

	/** Compiles each source folder against the test class path and the classes compiled before it. */
	private static void compileSolutionSources(File container) throws Exception {
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
		for (String[] source : SOLUTION_SOURCES) {
			File out = new File(container, source[1]);
			out.mkdirs();
			Collection<File> files = FileUtils.listFiles(new File("src/test/solution", source[0]), new String[] { "java" }, true);
			try (StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
				List<String> options = Arrays.asList("-source", "8", "-target", "8", "-Xlint:-options", "-encoding", "UTF-8",
						"-classpath", classPath.toString(), "-d", out.getAbsolutePath());
				if (!compiler.getTask(null, fileManager, null, options, null, fileManager.getJavaFileObjectsFromFiles(files)).call()) {
					throw new IllegalStateException("compiling src/test/solution/" + source[0] + " failed");
				}
			}
			classPath.append(File.pathSeparator).append(out.getAbsolutePath());
		}
	}

	public interface ContainerSetup {
		void apply(File containerDir) throws Exception;
	}

	private static volatile boolean bootstrapped;
	private static volatile Throwable bootstrapError;

	/** Steps 6-13 of ERPServer.start, run after the real start has refused at the licence. */
	public static class BehindLicence implements ServletContextListener {
		@Override
		public void contextInitialized(ServletContextEvent sce) {
			if (ERPServer.getServerState() != ERPServer.State.STARTFAIL) {
				bootstrapError = new IllegalStateException("ERPServer.start did not stop at the licence: " + ERPServer.getServerState());
				return;
			}
			try {
				FrameworkManager.init();
				ERPServerManager.init();
				GOTModelManager.init();
				ERPServerManager.initDataAreas2();
				Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
				ObjectContainer.getInstance(SolutionLoaderManager.class).loadSolutions();
				ERPServerManager.initWeb();
				// step 13 is ERPServer's own (private) publishServerStarted: the state becomes RUNNING and the startup log row is written
				Method publishServerStarted = ERPServer.class.getDeclaredMethod("publishServerStarted");
				publishServerStarted.setAccessible(true);
				publishServerStarted.invoke(null);
				bootstrapped = true;
			} catch (Throwable e) {
				bootstrapError = e;
			}
		}

		@Override
		public void contextDestroyed(ServletContextEvent sce) {
			bootstrapped = false;
		}
	}
}
