/*
 * Loads classes for one named layer by combining its own URL repositories with a list of
 * per-application loaders registered on it. loadClass asks the parent first, or the framework
 * loader from ClassLoaderManager when there is no parent. It then searches the layer's own
 * repositories and finally each registered application loader in registration order.
 * loadSolutionClass instead walks a fixed chain from ext to plg to app to ent through
 * ClassLoaderManager, checking already-defined classes, then the lower layer, then this layer's
 * matching application loaders. Resource lookups search the application loaders before the layer's
 * own URLs, and the shared loader list changes only through addAppClassLoader and
 * removeAppClassLoader.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class LayerClassLoader extends URLClassLoader{
	/**
	 * Layer key compared against the exact strings "app", "plg" and "ext" in loadSolutionClass;
	 * any other value, such as "ent", takes the plain parent-first path there.
	 */
	private String layerName;
	
	/**
	 * Copy-on-write list, so the loops in loadClass and the resource lookups iterate a snapshot
	 * and never throw ConcurrentModificationException when an application loader is added or
	 * removed meanwhile.
	 */
	private List<LayerAppClassLoader> appClassLoaders = new CopyOnWriteArrayList<LayerAppClassLoader>();
			
	/**
	 * Reflective handle on ClassLoader.getClassLoadingLock; it stays null when the lookup in the
	 * static block fails, and lockForClass then falls back to locking on the loader itself.
	 */
	private static final Method classLoadingLockMethod;

	static {
		Method getClassLoadingLockMethod=null;
		
		// Registration goes through reflection on ClassLoader, made accessible inside a privileged
		// block; any failure is swallowed and only leaves the lock method null.
		try {
			final Method registerParallel = ClassLoader.class
					.getDeclaredMethod("registerAsParallelCapable");
			AccessController.doPrivileged(new PrivilegedAction<Void>() {
				public Void run() {
					registerParallel.setAccessible(true);
					return null;
				}
			});
			registerParallel.invoke(null);

			getClassLoadingLockMethod = ClassLoader.class
					.getDeclaredMethod("getClassLoadingLock", String.class);

		} catch (Exception e) {
			// Parallel registration is optional; the loader itself is then used as lock
		}

		classLoadingLockMethod = getClassLoadingLockMethod;
	}
	
	/**
	 * Starts with no repositories; URLs are added later through addRepository. A null parent is
	 * allowed and makes loadClass and loadSolutionClass fall back to the framework class loader.
	 */
	LayerClassLoader(String layerName,ClassLoader classLoader) {
		super(new URL[0], classLoader);
		this.layerName = layerName;
	}

	/**
	 * Add a new repository to the set of places this ClassLoader can look for
	 * classes to be loaded.
	 *
	 * @param repository
	 *            Name of a source of classes to be loaded, such as a directory
	 *            or JAR file URL.
	 *
	 * @exception IllegalArgumentException
	 *                if the specified repository is not a valid URL
	 */
	public void addRepository(String repository) {
		

		// Parsing as a URL is the only check made; the MalformedURLException is kept as the cause
		// so the caller can see why parsing failed.
		try {
			URL url = new URL(repository);

			super.addURL(url);
		} catch (MalformedURLException e) {
			IllegalArgumentException iae = new IllegalArgumentException(
					"Invalid repository: " + repository);
			iae.initCause(e);
			throw iae;
		}
	}
	
	
	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// The lock object comes from lockForClass, which may be the loader itself when the
		// reflective lock method is missing or fails.
		synchronized (lockForClass(name)) {
			// First check whether the class has already been loaded
			Class clazz = findLoadedClass(name);
			
			if (clazz != null) {
				if(resolve){
					resolveClass(clazz);
				}
				return clazz;
			}
			
			//先由父classloader加载，没有父classloader时使用框架classloader
			try {
				ClassLoader parent = this.getParent();
				
				if(parent!=null){
					clazz =  parent.loadClass(name);
				}else{
					ClassLoader frameworkClassLoader=ObjectContainer.getInstance( ClassLoaderManager.class).getFrameworkClassLoader();
			
					clazz = frameworkClassLoader.loadClass(  name);
				}
			} catch (ClassNotFoundException e) {
			}
			
			// Own repositories are searched only after delegation failed, so a class present in
			// both the parent and here always resolves to the parent's copy.
			if (clazz == null) {
				try {
					clazz = findClass(  name);
				} catch (ClassNotFoundException e) {
				}
			}

			if (clazz != null) {
				if (resolve)
					resolveClass(clazz);

				return clazz;
			}
			//至此，该类classloader中无法加载此类，需要遍历appclassloaders列表中所有包含的classloader进行类加载
			for(LayerAppClassLoader appClassLoader:appClassLoaders){
				// Application loaders are tried in registration order and the first non-null
				// result wins; resolution is left to loadAppClass, which receives the resolve
				// flag, and a loader that throws ClassNotFoundException is simply skipped.
				try{
					clazz=appClassLoader.loadAppClass(name,resolve);
				}catch(ClassNotFoundException e){
					continue;
				}
				if(clazz!=null){
					return clazz;
				}
			}
			
			// The message carries both the layer name and the class name so the failing layer can
			// be identified.
			throw new ClassNotFoundException(String.format("%s层类加载器无法加载%s类",layerName,name));
		}
	}
	
	/**
	 * 按层加载解决方案相关的类：先查已加载的类，再委托下一层，最后在本层的应用classloader中查找
	 */
	Class<?> loadSolutionClass(String solutionName, String solutionPluginName, String className, boolean resolve)
			throws ClassNotFoundException {
		// Each recursive call into a lower layer takes that loader's own lock, so a call from ext
		// holds ext's lock while plg and app are searched.
		synchronized (getClassLoadingLock(className)) {
			Class clazz = null;
			
			// First step checks only classes already defined: for app and ext the application
			// loader whose name equals solutionName, for plg either the named plugin loader or
			// every loader of the solution.
			if("app".equals(layerName)){
				LayerAppClassLoader solutionClassLoader=getAppClassLoader(solutionName);
				clazz=solutionClassLoader.findLoadedAppClass(className);
			}else if("plg".equals(layerName)){
				// The double negative means blank: without a plugin name, every loader whose
				// solution name matches is checked, stopping at the first one that already defined
				// the class.
				if(!StringUtils.isNotBlank(solutionPluginName)){
					List<LayerAppClassLoader> solutionPluginClassLoaders=appClassLoaders.stream().filter(appClassLoader->solutionName.equals(appClassLoader.getSolutionName())).collect(Collectors.toList());
					
					Iterator<LayerAppClassLoader> iterator=solutionPluginClassLoaders.iterator();
					while(iterator.hasNext()){
						LayerAppClassLoader solutionPluginClassLoader=iterator.next();
						clazz=solutionPluginClassLoader.findLoadedAppClass(className);
						if(clazz!=null){
							break;
						}
					}
				}else{
					LayerAppClassLoader pluginClassLoader=getAppClassLoader(solutionPluginName);
					clazz=pluginClassLoader.findLoadedAppClass(className);
				}
			}else if("ext".equals(layerName)){
				LayerAppClassLoader extensionClassLoader=getAppClassLoader(solutionName);
				clazz=extensionClassLoader.findLoadedAppClass(className);
			}else{
				clazz=findLoadedClass(className);
			}
			
			//委托下一层的classloader加载
			if(clazz==null){
				// Delegation walks ext to plg to app with resolve false, so only the outermost
				// call resolves; app hands off to the ent layer's ordinary loadClass, and a
				// ClassNotFoundException from below is swallowed so this layer still gets its
				// turn.
				try{
					if("app".equals(layerName)){
						LayerClassLoader entClassLoader=ObjectContainer.getInstance( ClassLoaderManager.class).getLayerClassLoader("ent");
						clazz=entClassLoader.loadClass(className, false);
					}else if("plg".equals(layerName)){
						LayerClassLoader solutionClassLoader=ObjectContainer.getInstance( ClassLoaderManager.class).getLayerClassLoader("app");
						clazz=solutionClassLoader.loadSolutionClass(solutionName, solutionPluginName, className, false);
					}else if("ext".equals(layerName)){
						LayerClassLoader pluginClassLoader=ObjectContainer.getInstance( ClassLoaderManager.class).getLayerClassLoader("plg");
						clazz=pluginClassLoader.loadSolutionClass(solutionName, solutionPluginName, className, false);
					}else{
						ClassLoader parent = this.getParent();
						
						if(parent!=null){
							clazz =  parent.loadClass(className);
						}else{
							ClassLoader frameworkClassLoader=ObjectContainer.getInstance( ClassLoaderManager.class).getFrameworkClassLoader();
					
							clazz = frameworkClassLoader.loadClass(className);
						}
					}
				}catch(ClassNotFoundException e){
				}
			}
			
			//在本层中查找
			if(clazz==null){
				// This layer's own bytecode is searched only now, so a class found in a lower
				// layer shadows one defined here.
				try{
					if("app".equals(layerName)){
						LayerAppClassLoader solutionClassLoader=getAppClassLoader(solutionName);
						clazz=solutionClassLoader.findClass(className);
					}else if("plg".equals(layerName)){
						if(!StringUtils.isNotBlank(solutionPluginName)){
							List<LayerAppClassLoader> solutionPluginClassLoaders=appClassLoaders.stream().filter(appClassLoader->solutionName.equals(appClassLoader.getSolutionName())).collect(Collectors.toList());
							
							Iterator<LayerAppClassLoader> iterator=solutionPluginClassLoaders.iterator();
							while(iterator.hasNext()){
								LayerAppClassLoader solutionPluginClassLoader=iterator.next();
								// Each plugin's failure is swallowed on its own, so the next
								// plugin of the same solution is still tried.
								try{
									clazz=solutionPluginClassLoader.findClass(className);
									if(clazz!=null){
										break;
									}
								}catch(ClassNotFoundException e){
								}
							}
						}else{
							LayerAppClassLoader pluginClassLoader=getAppClassLoader(solutionPluginName);
							clazz=pluginClassLoader.findClass(className);
						}
					}else if("ext".equals(layerName)){
						LayerAppClassLoader extensionClassLoader=getAppClassLoader(solutionName);
						clazz=extensionClassLoader.findClass(className);
					}else{
						clazz=findClass(className);
					}
				}catch(ClassNotFoundException e){
				}
			}
			
			if(clazz!=null){
				if(resolve){
					resolveClass(clazz);
				}
				return clazz;
			}
		}
		
		// Reached after leaving the synchronized block when no step produced a class; the message
		// is just the class name.
		throw new ClassNotFoundException(className);
	}
	
	@Override
	protected Class<?> findClass(final String name) throws ClassNotFoundException {
		// Any exception other than ClassNotFoundException from the URL search is wrapped as
		// ClassNotFoundException, so callers here that only catch that type move on to their next
		// source.
		try {
			return super.findClass(name);
		} catch (ClassNotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new ClassNotFoundException(name, e);
		}
	}
	
	@Override
	public URL findResource(String name) {
		// Application loaders are asked before the layer's own URLs, so a resource present in both
		// resolves to the first application loader that has it.
		for(LayerAppClassLoader appClassLoader:appClassLoaders){
			URL url=appClassLoader.findResource(name);
			
			if(url!=null){
				return url;
			}
		}
		
		return super.findResource(name);
	}
	
	@Override
	public Enumeration<URL> findResources(String name) throws IOException {
		// Collects every match, first from all application loaders in registration order and then
		// from the layer's own URLs; duplicates are kept.
		List<URL> resourceUrlList=new ArrayList<URL>();
		
		for(LayerAppClassLoader appClassLoader:appClassLoaders){
			Enumeration<URL> resources =appClassLoader.findResources(name);
			
			while(resources.hasMoreElements()){
				URL url=resources.nextElement();
				
				resourceUrlList.add(url);
			}
		}
		
		Enumeration resources =super.findResources(name);
		while(resources.hasMoreElements()){
			URL url=(URL)resources.nextElement();
			
			resourceUrlList.add(url);
		}
		
		
		return Collections.enumeration(resourceUrlList);
	}
	
	/**
	 * Synchronized like removeAppClassLoader so the duplicate check and the add cannot interleave
	 * with another add or remove; a second loader with the same app name raises ERPException.
	 */
	public synchronized void addAppClassLoader(LayerAppClassLoader appClassLoader){
		if(getAppClassLoader(appClassLoader.getAppName())!=null){
			throw new ERPException(String.format("层【%s】应用【%s】类加载器已存在，不允许重复创建",layerName,appClassLoader.getAppName()));
		}
		
		appClassLoaders.add(appClassLoader);
	}
	
	/**
	 * Returns the first loader whose app name equals appId, or null; it is unsynchronized and
	 * reads a snapshot of the copy-on-write list.
	 */
	public LayerAppClassLoader getAppClassLoader(String appId){
		Optional<LayerAppClassLoader> optional=appClassLoaders.stream().filter(classLoader->classLoader.getAppName().equals(appId)).findFirst();
		
		return optional.isPresent()?optional.get():null;
	}
	
	/**
	 * Removes and returns the first loader with that app name, or returns null when none matches;
	 * the removed loader is not closed here.
	 */
	public synchronized LayerAppClassLoader removeAppClassLoader(String appId){
		Optional<LayerAppClassLoader> optional=appClassLoaders.stream().filter(classLoader->classLoader.getAppName().equals(appId)).findFirst();
		
		if(optional.isPresent()){
			appClassLoaders.remove(optional.get());
			return optional.get();
		}else{
			return null;
		}
	}
	
	/**
	 * Invokes getClassLoadingLock reflectively on this loader; when the method is unavailable or
	 * the call throws, the loader itself serves as the monitor.
	 */
	private Object lockForClass(String className) {
		if (classLoadingLockMethod != null) {
			try {
				return classLoadingLockMethod.invoke(this, className);
			} catch (Exception e) {
				// Fall back to the loader itself as lock
			}
		}

		return this;
	}

	public String getLayerName() {
		return layerName;
	}

	@Override
	public String toString() {
		return "LayerClassLoader [layerName=" + layerName + ", appClassLoaders=" + appClassLoaders + "]@" + Integer.toHexString(hashCode());
	}
	
}
