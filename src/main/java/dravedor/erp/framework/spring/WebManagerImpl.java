package dravedor.erp.framework.spring;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServletContextManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletRequestListener;
import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebListener;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpSessionListener;
import javax.websocket.server.ServerEndpoint;

import org.apache.commons.lang.StringUtils;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * Keeps no registration state of its own: duplicate detection relies entirely on what the
 * ServletContext already holds. So scan order decides which of two clashing components registers
 * first and which one makes startup fail.
 */
public class WebManagerImpl implements WebManager {
	
	public static final String DISPATCHER_SERVLET_NAME = "mvc";
	
	/**
	 * Receives warnings for classes that are skipped or cannot be loaded or built; those cases do
	 * not abort startup.
	 */
	private Logger log = Logger.getLogger(WebManagerImpl.class);

	/**
	 * Each call adds a servlet under the same fixed name. Under the Servlet API, dynamic
	 * registration is only allowed while the context is still initializing, so this must run
	 * during container startup. synchronized serializes concurrent calls on the same instance.
	 */
	@Override
	public synchronized void initialize() {
		//创建WEB上下文
		AnnotationConfigWebApplicationContext servletAppContext = new AnnotationConfigWebApplicationContext();
		//注册Web层配置
		servletAppContext.register(new Class<?>[] {
			WebMvcConfiguration.class
		});
		//创建Spring请求映射Servlet
		DispatcherServlet servlet = new DispatcherServlet(servletAppContext);
		//将Servlet注册到ServletContext
		ServletContext servletContext = ObjectContainer.getInstance(ServletContextManager.class).getServletContext();
		// The DispatcherServlet receives a context that has not been refreshed and refreshes it
		// itself when the container initializes the servlet. With loadOnStartup 1 that happens at
		// startup, not on the first request. MultipartConfigElement("") gives an empty location
		// and no size limits.
		ServletRegistration.Dynamic registration = servletContext.addServlet(DISPATCHER_SERVLET_NAME, servlet);
		//启动时加载
		registration.setLoadOnStartup(1);
		//注册路由映射到/web/*
		registration.addMapping(new String[] {
			"/web/*"
		});
		//启动异步方式
		registration.setAsyncSupported(true);
		//注册默认的MultipartConfig配置
		registration.setMultipartConfig(new MultipartConfigElement(""));
		/**
		 * 从通用配置中获取当前是否配置了Web Socket的代理。
		 */
		String websocketProxy = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration()
				.getSection("general-configuration").getProperty("dravedor.framework.web.websocket.proxy");
		//装载WEB组件信息
		try {
			// Boolean.parseBoolean yields true only for "true" in any case; a missing property
			// (null), "yes" or "1" all give false. The flag only reaches @ServerEndpoint classes
			// found in layer web packages, not the META-INF passes.
			scanLayers(Boolean.parseBoolean(websocketProxy));
		} catch (IOException e) {
			// An IOException from resource lookup aborts initialization as an ERPException,
			// whereas load or construction errors for a single class are only logged inside the
			// scan.
			throw new ERPException(ERPExceptionType.WARN, "解析Web注解错误", e);
		}
	}
	
	/**
	 * Follows getUpperLayer from the root until the sentinel name appears; each upper layer name
	 * must resolve through getLayer. Layers named app, plg or ext are still traversed, and if one
	 * of them is topmost the META-INF passes still run for it.
	 */
	private void scanLayers(boolean websocketProxy) throws IOException {
		//从根层开始
		LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getRootLayer();
		//逐层向上扫描
		while (true) {
			// Looked up per layer so a layer's web classes are resolved and loaded by that layer's
			// own loader; it is fetched even for skipped layers.
			LayerClassLoader layerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader(layerDefination.getLayerName());
			//跳过app, plg, ext三个层级
			if (!("app".equals(layerDefination.getLayerName()) || "plg".equals(layerDefination.getLayerName()) || "ext".equals(layerDefination.getLayerName()))) {
				//获取当前操作的层级名称的包路径
				String webPackage = "dravedor.erp.layers." + layerDefination.getLayerName() + ".web";
				// Example: layer "core" gives package dravedor.erp.layers.core.web, and every
				// class beneath it, subpackages included, is inspected.
				registerPackageWebComponents(webPackage, layerClassLoader, websocketProxy);
			}
			//如果已到最上层，执行最后一次
			if ("Dravedor_ERP_No_More_Layer".equals(layerDefination.getUpperLayer())) {
				//在注册自身的Web组件完毕后，加载META-INF来加载外部的Web组件
				//这里从META-INF资源中读取需要扫描的包名，而不是从类本身解析注解
				try {
					// Both external passes use the loader returned here for resource lookup and
					// class loading, not the loader fetched for the topmost layer in the loop.
					LayerClassLoader classLoader = ClassUtils.getCurrentLayerClassLoader();
					// getResources returns every file at this path visible to the loader, so
					// several jars can each contribute a list named after the WebServlet
					// annotation type.
					Enumeration<URL> resourceUrls = classLoader.getResources(String.format("META-INF/%s/%s", "dravedor", WebServlet.class.getName()));
					while (resourceUrls.hasMoreElements()) {
						URL resourceUrl = resourceUrls.nextElement();
						//获取输入流读取
						try (BufferedReader reader = new BufferedReader(new InputStreamReader(resourceUrl.openStream(), "UTF-8"))) {
							String line = null;
							while (((line = reader.readLine()) != null)) {
								//忽略空行，去除前后空字符，忽略#开头的说明行
								if (StringUtils.isBlank(line) || line.trim().startsWith("#")) {
									continue;
								}
								//拼接class的包信息，全限定名称.xxx格式
								String packageSearchPath = "classpath*:" + org.springframework.util.ClassUtils.convertClassNameToResourcePath(line.trim()) + "/**/*.class";
								//用这种方式获取资源，当作是平常的资源获取，只要能提供查询的位置就ok
								PathMatchingResourcePatternResolver patternResolver = new PathMatchingResourcePatternResolver(classLoader);
								//使用当前类的路径分析器来获取需要的对应对象类型
								Resource[] resources = patternResolver.getResources(packageSearchPath);
								//生成资源类的对象类的注解类元类
								SimpleMetadataReaderFactory metadataReaderFactory = new SimpleMetadataReaderFactory(patternResolver);
								// SimpleMetadataReaderFactory reads class bytes without loading
								// the class, so only classes that directly carry @WebServlet are
								// ever loaded. getAnnotationTypes lists only directly present
								// annotations, so meta-annotated classes do not match.
								for (Resource resource : resources) {
									//判断当前元类的资源是否可读的
									if (resource.isReadable()) {
										//如果可读的元类，获取当前元类的读取方案，
										MetadataReader metadataReader = metadataReaderFactory.getMetadataReader(resource);
										//在元类的读取层面获取当前解析的注解元定义元素用来获得类的级别的注解
										AnnotationMetadata annotationMetadata = metadataReader.getAnnotationMetadata();
										//获取所有的直接注解到当前类上面的注解类型全限定名称
										Set<String> annotationTypes = annotationMetadata.getAnnotationTypes();
										// Only @WebServlet is matched in this pass; @WebListener
										// and @ServerEndpoint classes in these packages are not
										// registered by either META-INF pass.
										for (String annotationType1 : annotationTypes) {
											if (WebServlet.class.getName().equals(annotationType1)) {
												//获取到当前的注解类型是我们所匹配的注解类型的时候
												try {
													//可以获取元类的配置后，这里得到当前类的注解属性
													Map<String, Object> webServletAttributes = annotationMetadata.getAnnotationAttributes(annotationType1);
													//生成目标类的Class类型
													@SuppressWarnings("unchecked")
													Class<Servlet> clazz = (Class<Servlet>) classLoader.loadClass(annotationMetadata.getClassName());
													// continue only moves to the class's next annotation
													// type, which cannot match WebServlet again, so the
													// class is skipped after the warning.
													if (!Servlet.class.isAssignableFrom(clazz)) {
														log.warn(String.format("@WebServlet注解修饰Servlet无效，%s类不是%s实现类", clazz.getName(), Servlet.class.getName()));
														continue;
													}
													//不是由层级类加载器加载的类不需要装载，直接跳过
													if (!LayerClassLoader.class.isAssignableFrom(clazz.getClassLoader().getClass())) {
														// Classes whose defining loader is not a
														// LayerClassLoader, for example ones resolved
														// through delegation to a parent loader, are skipped
														// silently, without a warning.
														continue;
													}
													//当是当前层级的WEB组件的时候，我们装载
													//构造当前类的一个实例
													Servlet servletInstance = clazz.newInstance();
													//调用注册方法注册该类
													registerServlet(servletInstance, webServletAttributes);
												} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | LinkageError e) {
													//扫描到的元素不是一个类，或者是一个不能正常构造的类，记录警告日志
													log.warn(String.format("构造web对象实例%s错误", annotationMetadata.getClassName()), e);
												}
											}
										}
									}
								}
								
							}
						}
					}
				} catch (IOException e) {
					// Servlets registered before the failing resource stay registered in the
					// ServletContext when this exception ends startup.
					throw new ERPException(ERPExceptionType.WARN, "解析外部ComponentScan配置异常", e);
				}
				//与WebServlet相同的方式扫描外部的WebFilter
				try {
					LayerClassLoader classLoader = ClassUtils.getCurrentLayerClassLoader();
					// Same procedure keyed by the WebFilter resource file. A package listed in
					// both files is scanned twice, once for each annotation.
					Enumeration<URL> resourceUrls = classLoader.getResources(String.format("META-INF/%s/%s", "dravedor", WebFilter.class.getName()));
					while (resourceUrls.hasMoreElements()) {
						URL resourceUrl = resourceUrls.nextElement();
						//获取输入流读取
						try (BufferedReader reader = new BufferedReader(new InputStreamReader(resourceUrl.openStream(), "UTF-8"))) {
							String line = null;
							while (((line = reader.readLine()) != null)) {
								//忽略空行，去除前后空字符，忽略#开头的说明行
								if (StringUtils.isBlank(line) || line.trim().startsWith("#")) {
									continue;
								}
								//拼接class的包信息，全限定名称.xxx格式
								String packageSearchPath = "classpath*:" + org.springframework.util.ClassUtils.convertClassNameToResourcePath(line.trim()) + "/**/*.class";
								//用这种方式获取资源，当作是平常的资源获取，只要能提供查询的位置就ok
								PathMatchingResourcePatternResolver patternResolver = new PathMatchingResourcePatternResolver(classLoader);
								//使用当前类的路径分析器来获取需要的对应对象类型
								Resource[] resources = patternResolver.getResources(packageSearchPath);
								//生成资源类的对象类的注解类元类
								SimpleMetadataReaderFactory metadataReaderFactory = new SimpleMetadataReaderFactory(patternResolver);
								for (Resource resource : resources) {
									//判断当前元类的资源是否可读的
									if (resource.isReadable()) {
										//如果可读的元类，获取当前元类的读取方案，
										MetadataReader metadataReader = metadataReaderFactory.getMetadataReader(resource);
										//在元类的读取层面获取当前解析的注解元定义元素用来获得类的级别的注解
										AnnotationMetadata annotationMetadata = metadataReader.getAnnotationMetadata();
										//获取所有的直接注解到当前类上面的注解类型全限定名称
										Set<String> annotationTypes = annotationMetadata.getAnnotationTypes();
										for (String annotationType1 : annotationTypes) {
											// Only @WebFilter is matched here, mirroring the
											// servlet pass.
											if (WebFilter.class.getName().equals(annotationType1)) {
												//获取到当前的注解类型是我们所匹配的注解类型的时候
												try {
													//可以获取元类的配置后，这里得到当前类的注解属性
													Map<String, Object> webFilterAttributes = annotationMetadata.getAnnotationAttributes(annotationType1);
													//生成目标类的Class类型
													@SuppressWarnings("unchecked")
													Class<Filter> clazz = (Class<Filter>) classLoader.loadClass(annotationMetadata.getClassName());
													if (!Filter.class.isAssignableFrom(clazz)) {
														log.warn(String.format("@WebFilter注解修饰Filter无效，%s类不是%s实现类", clazz.getName(), Filter.class.getName()));
														continue;
													}
													//不是由层级类加载器加载的类不需要装载，直接跳过
													if (!LayerClassLoader.class.isAssignableFrom(clazz.getClassLoader().getClass())) {
														// As in the servlet pass, filters loaded outside a
														// LayerClassLoader are dropped without logging.
														continue;
													}
													//当是当前层级的WEB组件的时候，我们装载
													//构造当前类的一个实例
													Filter filterInstance = clazz.newInstance();
													//调用注册方法注册该类
													registerFilter(filterInstance, webFilterAttributes);
												} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | LinkageError e) {
													//扫描到的元素不是一个类，或者是一个不能正常构造的类，记录警告日志
													log.warn(String.format("构造web对象实例%s错误", annotationMetadata.getClassName()), e);
												}
											}
										}
									}
								}
							}
						}
					}
				} catch (IOException e) {
					throw new ERPException(ERPExceptionType.WARN, "解析外部ComponentScan配置异常", e);
				}
				// Ends the traversal, so external servlets and filters are always registered after
				// every layer's own components.
				break;
			}
			//获取上一层级
			layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerDefination.getUpperLayer());
		}
	}

	private void registerPackageWebComponents(String packageName, ClassLoader classLoader, boolean websocketProxy) throws IOException {
		//按照包名的通配符进行搜索
		//拼接class的包信息，全限定名称.xxx格式
		String packageSearchPath = "classpath*:" + org.springframework.util.ClassUtils.convertClassNameToResourcePath(packageName) + "/**/*.class";
		//用这种方式获取资源，当作是平常的资源获取，只要能提供查询的位置就ok
		PathMatchingResourcePatternResolver patternResolver = new PathMatchingResourcePatternResolver(classLoader);
		//使用当前类的路径分析器来获取需要的对应对象类型
		Resource[] resources = patternResolver.getResources(packageSearchPath);
		//生成资源类的对象类的注解类元类
		SimpleMetadataReaderFactory metadataReaderFactory = new SimpleMetadataReaderFactory(patternResolver);
		for (Resource resource : resources) {
			//判断当前元类的资源是否可读的
			if (resource.isReadable()) {
				//如果可读的元类，获取当前元类的读取方案，
				MetadataReader metadataReader = metadataReaderFactory.getMetadataReader(resource);
				//在元类的读取层面获取当前解析的注解元定义元素用来获得类的级别的注解
				AnnotationMetadata annotationMetadata = metadataReader.getAnnotationMetadata();
				//获取所有的直接注解到当前类上面的注解类型全限定名称
				Set<String> annotationTypes = annotationMetadata.getAnnotationTypes();
				//单个类的构造错误只记录警告日志，不中断启动
				for (String annotationType : annotationTypes) {
					// The try covers one annotation at a time, so a failure on one annotation
					// still lets the class's other annotations be processed.
					try {
						if (WebServlet.class.getName().equals(annotationType)) {
							//获取到当前的注解类型是我们所匹配的注解类型的时候
							//可以获取元类的配置后，这里得到当前类的注解属性
							Map<String, Object> webServletAttributes = annotationMetadata.getAnnotationAttributes(annotationType);
							//生成目标类的Class类型
							@SuppressWarnings("unchecked")
							Class<Servlet> clazz = (Class<Servlet>) classLoader.loadClass(annotationMetadata.getClassName());
							// A mismatched class only triggers a warning; continue moves on to its
							// next annotation.
							if (!Servlet.class.isAssignableFrom(clazz)) {
								log.warn(String.format("@WebServlet注解修饰Servlet无效，%s类不是%s实现类", clazz.getName(), Servlet.class.getName()));
								continue;
							}
							//构造当前类的一个实例
							Servlet servletInstance = clazz.newInstance();
							//调用注册方法注册该类
							registerServlet(servletInstance, webServletAttributes);
						} else if (WebFilter.class.getName().equals(annotationType)) {
							//获取到当前的注解类型是我们所匹配的注解类型的时候
							//可以获取元类的配置后，这里得到当前类的注解属性
							Map<String, Object> webFilterAttributes = annotationMetadata.getAnnotationAttributes(annotationType);
							//生成目标类的Class类型
							@SuppressWarnings("unchecked")
							Class<Filter> clazz = (Class<Filter>) classLoader.loadClass(annotationMetadata.getClassName());
							if (!Filter.class.isAssignableFrom(clazz)) {
								log.warn(String.format("@WebFilter注解修饰Filter无效，%s类不是%s实现类", clazz.getName(), Filter.class.getName()));
								continue;
							}
							//构造当前类的一个实例
							Filter filterInstance = clazz.newInstance();
							//调用注册方法注册该类
							registerFilter(filterInstance, webFilterAttributes);
						} else if (WebListener.class.getName().equals(annotationType)) {
							//当前的监听器只需要注册，不需要任何额外的信息
							Class<?> clazz = classLoader.loadClass(annotationMetadata.getClassName());
							// The request-listener check comes first and continues, so a class
							// implementing both interfaces takes only this branch.
							if (ServletRequestListener.class.isAssignableFrom(clazz)) {
								@SuppressWarnings("unchecked")
								Class<ServletRequestListener> servletRequestListenerClass = (Class<ServletRequestListener>) clazz;
								ServletRequestListener servletRequestListener = servletRequestListenerClass.newInstance();
								//获取Sevlet上下文
								ServletContext servletContext = ObjectContainer.getInstance(ServletContextManager.class).getServletContext();
								//注册Servlet请求的监听器
								servletContext.addListener(servletRequestListener);
								continue;
							}
							// A listener class implementing neither interface is loaded but
							// registered nowhere, and no warning is logged.
							if (HttpSessionListener.class.isAssignableFrom(clazz)) {
								@SuppressWarnings("unchecked")
								Class<HttpSessionListener> httpSessionListenerClass = (Class<HttpSessionListener>) clazz;
								HttpSessionListener httpSessionListener = httpSessionListenerClass.newInstance();
								//获取Sevlet上下文
								ServletContext servletContext = ObjectContainer.getInstance(ServletContextManager.class).getServletContext();
								servletContext.addListener(httpSessionListener);
								continue;
							}
							//这里只处理ServletRequestListener和HttpSessionListener两种监听器
						} else if (ServerEndpoint.class.getName().equals(annotationType)){
							// No type check here: the class and the proxy flag from initialize go
							// straight to addServerEndpoint.
							@SuppressWarnings("unchecked")
							Class<Object> clazz = (Class<Object>) classLoader.loadClass(annotationMetadata.getClassName());
							//注册一个WebSocket服务端的Endpoint
							ObjectContainer.getInstance(ServletContextManager.class).addServerEndpoint(clazz, websocketProxy);
						}
					} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | LinkageError e) {
						//扫描到的元素不是一个类，或者是一个不能正常构造的类，记录警告日志
						log.warn(String.format("构造web对象实例%s错误", annotationMetadata.getClassName()), e);
					}
				}
			}
		}
	}
	
	private void registerServlet(Servlet servlet, Map<String, Object> annotationAttributes) {
		//首先从ServletContext中获取Servlet的名称来决定是否重复声明的Servlet
		ServletContext servletContext = ObjectContainer.getInstance(ServletContextManager.class).getServletContext();
		// The annotation's default name is empty, so an unnamed servlet com.acme.FooServlet
		// registers as "com.acme.FooServlet".
		String servletName = (String) annotationAttributes.get("name");
		if (StringUtils.isBlank(servletName)) {
			servletName = servlet.getClass().getName();
		}
		//检查该ServeltName是否已经存在了
		if (servletContext.getServletRegistration(servletName) != null) {
			//重名了，我们直接exception发出警告
			throw new ERPException(ERPExceptionType.WARN, String.format("Servlet重复：%s，%s", servletName, servlet.getClass().getName()));
		}
		//将servlet装配到Servlet容器中
		ServletRegistration.Dynamic servletDynamic = servletContext.addServlet(servletName, servlet);
		//装配初始化参数
		Map<String, String> initParameters = new HashMap<>();
		// Each nested @WebInitParam arrives as AnnotationAttributes; if two share a name, the
		// later one overwrites the earlier in the HashMap.
		for (AnnotationAttributes webInitParam : (AnnotationAttributes[]) annotationAttributes.get("initParams")) {
			 initParameters.put(webInitParam.getString("name"), webInitParam.getString("value"));
		}
		//只有在拥有初始化参数的情况下进行装载
		if (!initParameters.isEmpty()) {
			// An empty map is not passed on, so no init parameters are set.
			servletDynamic.setInitParameters(initParameters);
		}
		//配置是否异步的Servlet
		servletDynamic.setAsyncSupported((boolean) annotationAttributes.get("asyncSupported"));
		//获取URL映射为空或者映射长度为0就使用value属性的值作为映射
		String[] urlPatterns = (String[]) annotationAttributes.get("urlPatterns");
		// Example: @WebServlet("/report") has empty urlPatterns and value {"/report"}, so the
		// servlet is mapped to /report.
		if (urlPatterns == null || urlPatterns.length == 0) {
			urlPatterns = (String[]) annotationAttributes.get("value");
		}
		//添加Servlet的路径映射
		if (urlPatterns != null && urlPatterns.length > 0) {
			// If both are empty the servlet is registered but unmapped, reachable only by name,
			// for instance through a filter's servletNames.
			servletDynamic.addMapping(urlPatterns);
		}
		//设置Servlet的启动次序
		int loadOnStartup = (int) annotationAttributes.get("loadOnStartup");
		// The annotation's default is -1; a negative value lets the container load the servlet
		// lazily instead of at startup.
		servletDynamic.setLoadOnStartup(loadOnStartup);
	}
	
	/**
	 * Uses the same name defaulting, duplicate rejection and init-parameter handling as
	 * registerServlet, with filterName as the name attribute.
	 */
	private void registerFilter(Filter filter, Map<String, Object> annotationAttributes) {
		//首先从ServletContext中获取Filter的名称来决定是否重复声明的Filter
		ServletContext servletContext = ObjectContainer.getInstance(ServletContextManager.class).getServletContext();
		String filterName = (String) annotationAttributes.get("filterName");
		if (StringUtils.isBlank(filterName)) {
			filterName = filter.getClass().getName();
		}
		//检查该FilterName是否已经存在了
		if (servletContext.getFilterRegistration(filterName) != null) {
			//重名了，我们直接exception发出警告
			throw new ERPException(ERPExceptionType.WARN, String.format("Filter重复：%s，%s", filterName, filter.getClass().getName()));
		}
		//将filter装配到Servlet容器中
		FilterRegistration.Dynamic filterDynamic = servletContext.addFilter(filterName, filter);
		//装配初始化参数
		Map<String, String> initParameters = new HashMap<>();
		for (AnnotationAttributes webInitParam : (AnnotationAttributes[]) annotationAttributes.get("initParams")) {
			 initParameters.put(webInitParam.getString("name"), webInitParam.getString("value"));
		}
		//只有在拥有初始化参数的情况下进行装载
		if (initParameters.size() > 0) {
			filterDynamic.setInitParameters(initParameters);
		}
		//配置Filter是否支持异步
		filterDynamic.setAsyncSupported((boolean) annotationAttributes.get("asyncSupported"));
		//获取URL映射为空或者映射长度为0就使用value属性的值作为映射
		String[] urlPatterns = (String[]) annotationAttributes.get("urlPatterns");
		if (urlPatterns == null || urlPatterns.length == 0) {
			urlPatterns = (String[]) annotationAttributes.get("value");
		}
		//这里添加过滤器的映射的时候加上了DispatcherType表示该Filter处理的分派方式，Request, Include, Forward, Error, Async
		if (urlPatterns != null && urlPatterns.length > 0) {
			// Only REQUEST dispatches pass through the mapping, so forwards, includes, error and
			// async dispatches bypass the filter. isMatchAfter true orders it after mappings
			// declared in the deployment descriptor.
			filterDynamic.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), true, urlPatterns);
		}
		//URL规则为/*或以/web开头时，该Filter必须支持异步
		if (urlPatterns != null) {
			boolean asyncSupported = Arrays.stream(urlPatterns).anyMatch(urlPattern -> {
				return urlPattern.equals("/*") || urlPattern.equals("/web") || urlPattern.startsWith("/web");
			});
			if (asyncSupported) {
				filterDynamic.setAsyncSupported(true);
			}
		}
		//这里添加过滤器的映射的时候加上了DispatcherType表示该Filter处理的分派方式，Request, Include, Forward, Error, Async
		String[] servletNames = (String[]) annotationAttributes.get("servletNames");
		if (servletNames != null && servletNames.length > 0) {
			// Servlet-name mappings are added independently of URL mappings, so a filter can have
			// both, each limited to REQUEST dispatches.
			filterDynamic.addMappingForServletNames(EnumSet.of(DispatcherType.REQUEST), true, servletNames);
		}
	}

	/**
	 * Nothing registered during initialize is undone here.
	 */
	@Override
	public void destroy() {
	}

}
