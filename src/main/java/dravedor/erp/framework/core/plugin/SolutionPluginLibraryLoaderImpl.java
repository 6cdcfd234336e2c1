/*
 * Builds a fresh per-plugin class loader inside the plugin layer loader and fills it with the
 * plugin's code and the jars it depends on. loadSolutionPluginJARs checks that the definition
 * exists and replaces any loader already held under the same name. It then calls
 * loadDependencyJars and addPluginRepository in that order, so the dependency jars are added
 * before the plugin's own code. Both helpers look up the definition and the loader again by name
 * and use them without a null check. They rely on loadSolutionPluginJARs having checked the
 * definition and registered the loader first.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;

public class SolutionPluginLibraryLoaderImpl implements SolutionPluginLibraryLoader {
    private static Logger log = Logger.getLogger(SolutionPluginLibraryLoaderImpl.class);

    @Override
    public void loadSolutionPluginJARs(String solutionPluginName) {
        SolutionPluginDefinitionManager solutionPluginDefinitionManager =
                ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);

        SolutionPluginDefinition solutionPluginDefinition =
                solutionPluginDefinitionManager.getSolutionPlugin(solutionPluginName);
        // An unknown name fails here, before any class loader is touched, so nothing is left
        // half-registered.
        if (solutionPluginDefinition == null) {
            throw new ERPException(String.format("方案插件%s不存在", solutionPluginName));
        }

        log.info(String.format("加载%s应用%s插件Jar包和依赖文件", solutionPluginDefinition.getSolutionName(),
                solutionPluginDefinition.getName()));

        ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
        LayerClassLoader solutionPluginLayerClassLoader = classLoaderManager.getLayerClassLoader("plg"); //方案插件层类加载器

        //方案插件类加载器
        LayerAppClassLoader solutionPluginClassLoader = solutionPluginLayerClassLoader.getAppClassLoader(solutionPluginName);
        // A loader still registered under this name is dropped, so a reload starts from a new
        // loader with no repositories rather than adding to an old one.
        if (solutionPluginClassLoader != null) {
            log.warn(String.format("方案插件层%s方案插件类加载器重复，已移除", solutionPluginName));
            solutionPluginLayerClassLoader.removeAppClassLoader(solutionPluginName);
        }

        // The loader is added to the layer before any repository is added, because both helpers
        // fetch it back from the layer by name.
        solutionPluginClassLoader = new LayerAppClassLoader(solutionPluginLayerClassLoader, solutionPluginName);
        solutionPluginLayerClassLoader.addAppClassLoader(solutionPluginClassLoader);

        // The context class loader becomes the layer loader, not the per-plugin loader, and this
        // change stays on the calling thread after the method returns.
        Thread.currentThread().setContextClassLoader(solutionPluginLayerClassLoader);

        this.loadDependencyJars(solutionPluginName);
        this.addPluginRepository(solutionPluginName);
    }

    /**
     * 加载存放在lib目录中的方案插件依赖的Jar包
     * @param solutionPluginName 方案插件名称
     */
    private void loadDependencyJars(String solutionPluginName) {
        try {
            SolutionPluginDefinitionManager solutionPluginDefinitionManager =
                    ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
            SolutionPluginDefinition solutionPluginDefinition =
                    solutionPluginDefinitionManager.getSolutionPlugin(solutionPluginName);

            //方案插件类加载器
            ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
            LayerClassLoader solutionPluginLayerClassLoader = classLoaderManager.getLayerClassLoader("plg"); //方案插件层类加载器
            LayerAppClassLoader solutionPluginClassLoader = solutionPluginLayerClassLoader.getAppClassLoader(solutionPluginName);

            log.debug(String.format("加载%s方案插件的依赖的Jar包", solutionPluginName));
            //加载lib目录中的方案插件依赖
            File[] jarFiles = new File(solutionPluginDefinition.getPluginBinaryDir(), "lib").listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isFile() && file.getName().endsWith(".jar");
                }
            });
            // listFiles returns null when lib is missing or is not a directory, so such a plugin
            // gets no dependencies. For example, lib holding a.jar, b.jar and readme.txt adds two
            // repositories and logs 2.
            if (jarFiles != null) {
                for (File jar : jarFiles) {
                    // Each jar is handed over as a file: URL string.
                    solutionPluginClassLoader.addRepository(jar.toURI().toURL().toString());
                }
            }
            log.debug(String.format("%s方案插件共加载了%s个依赖的Jar包", solutionPluginName, jarFiles == null ? 0 : jarFiles.length));
        } catch (MalformedURLException e) {
            throw new ERPException(String.format("加载%s方案插件依赖的JAR包失败！", solutionPluginName), e);
        }
    }

    /**
     * 添加方案插件本身的字节码目录或JAR包到类加载器
     * @param solutionPluginName 方案插件名称
     */
    private void addPluginRepository(String solutionPluginName) {
        try {
            SolutionPluginDefinitionManager solutionPluginDefinitionManager =
                    ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
            SolutionPluginDefinition solutionPluginDefinition =
                    solutionPluginDefinitionManager.getSolutionPlugin(solutionPluginName);

            //方案插件类加载器
            ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
            LayerClassLoader solutionPluginLayerClassLoader = classLoaderManager.getLayerClassLoader("plg"); //方案插件层类加载器
            LayerAppClassLoader solutionPluginClassLoader = solutionPluginLayerClassLoader.getAppClassLoader(solutionPluginName);

            //加载插件本身的Jar包
            if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) { //源码形式插件
                //加载编译输出目录中的方案插件字节码
                File classesDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginClassesDir(solutionPluginDefinition.getSolutionName(), solutionPluginName);
                // If this throws, the loader stays registered in the layer, holding only the
                // dependency jars added just before.
                if (!classesDir.exists() || !classesDir.isDirectory()) {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("方案插件%s为源码形式部署，不存在编译输出目录layerclasses", solutionPluginName));
                }

                log.debug(String.format("加载%s方案插件的字节码%s", solutionPluginName, classesDir.getAbsolutePath()));
                solutionPluginClassLoader.addRepository(classesDir.toURI().toURL().toString());
            } else if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Package) { //包形式插件
                //加载<pluginName>.plugin.jar
                String solutionPluginJar = solutionPluginName + ".plugin.jar";

                log.debug(String.format("加载%s方案插件的Jar包%s", solutionPluginName, solutionPluginJar));
                File solutionPluginJarFile = new File(solutionPluginDefinition.getPluginBinaryDir(), solutionPluginJar);
                solutionPluginClassLoader.addRepository(solutionPluginJarFile.toURI().toURL().toString());
            }
        } catch (MalformedURLException e) {
            throw new ERPException(String.format("加载%s方案插件的JAR包失败！", solutionPluginName), e);
        }
    }
}
