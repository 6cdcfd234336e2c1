/*
 * Builds a fresh class loader for one solution under the shared "app" layer loader and fills it
 * with the solution's code. The public entry point first replaces any loader already registered
 * under the solution name, registers the new one, and only then calls the two private steps. Each
 * step looks the loader up again by name through ClassLoaderManager, so the registration must come
 * first. Dependency jars from the binary directory's lib folder are added before the solution's
 * own classes directory or jar. A bad file URL surfaces as an ERPException.
 */
package dravedor.erp.framework.core.solution;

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

public class SolutionLibraryLoaderImpl implements SolutionLibraryLoader {

    private static Logger log  = Logger.getLogger(SolutionLibraryLoaderImpl.class);

    @Override
    public void loadSolutionJARs(String solutionName) {
        log.info(String.format("加载%s方案Jar包和依赖文件", solutionName));
        //1、获取方案定义
        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        //2、使用父类类加载来加载模块类加载器
        LayerClassLoader solutionLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app");
        LayerAppClassLoader solutionClassLoader = solutionLayerClassLoader.getAppClassLoader(solutionName);
        // A loader left over from an earlier load of the same name is removed rather than reused,
        // so a reload always starts from an empty loader.
        if (solutionClassLoader != null) {
            log.warn(String.format("方案层%s方案类加载器重复，已移除", solutionName));
            solutionLayerClassLoader.removeAppClassLoader(solutionName);
        }
        // The loader is registered under the definition's own name, while the later lookups use
        // the requested name, so the two must be equal for the private steps to find it.
        solutionClassLoader = new LayerAppClassLoader(solutionLayerClassLoader, solutionDefinition.getSolutionName());
        solutionLayerClassLoader.addAppClassLoader(solutionClassLoader);
        //3、输出该模块类加载器类库
        //3.1、输出该模块所有依赖的Jar包
        Thread.currentThread().setContextClassLoader(solutionLayerClassLoader);
        // Runs before loadSolutionRepository, so the lib jars are added to the loader ahead of the
        // solution's own classes.
        loadDependencyJars(solutionName);
        //3.2、输出字节码目录或Jar包
        loadSolutionRepository(solutionName);
    }

    /**
     * 加载模块的依赖Jar包
     * @param solutionName 模块名
     */
    private void loadDependencyJars(String solutionName) {
        try {
            //1、获取方案定义
            SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
            LayerAppClassLoader solutionClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app").getAppClassLoader(solutionName);
            //2、加载依赖包
            log.debug(String.format("加载%s方案的依赖的Jar包", solutionName));
            // listFiles returns null when lib is missing or unreadable; the filter keeps only
            // regular files ending in ".jar", so subfolders are skipped.
            File[] jarFiles = new File(solutionDefinition.getSolutionBinaryDir(), "lib").listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isFile() && file.getName().endsWith(".jar");
                }
            });
            if (jarFiles != null) {
                for (File jar : jarFiles) {
                    solutionClassLoader.addRepository(jar.toURI().toURL().toString());
                }
            }
            // With no lib folder the count logged is 0 and nothing is added.
            log.info(String.format("%s方案共加载了%s个依赖的Jar包", solutionName, jarFiles == null ? 0 : jarFiles.length));
        } catch (MalformedURLException e) {
            throw new ERPException(String.format("加载%s方案依赖的JAR包失败！", solutionName), e);
        }
    }

    /**
     * 将方案的字节码目录或Jar包加入到类加载器
     */
    private void loadSolutionRepository(String solutionName) {
        try {
            //1、获取方案定义
            SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
            LayerAppClassLoader solutionClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app").getAppClassLoader(solutionName);
            //2、加载方案字节码或Jar包
            if(solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
                File classesDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionClassesDir(solutionName);
                // Source mode needs compiled output; a missing path or a plain file in its place
                // stops the load with an error.
                if (!classesDir.exists() || !classesDir.isDirectory()) {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("方案%s为源码形式部署，不存在编译输出目录layerclasses", solutionName));
                }
                log.debug(String.format("加载%s方案的字节码%s", solutionName, classesDir.getAbsolutePath()));
                solutionClassLoader.addRepository(classesDir.toURI().toURL().toString());
            }else if(solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Package){
                // Package mode expects <solutionName>.jar directly in the binary directory, for
                // example sales.jar for a solution named sales.
                String solutionJar = solutionName + ".jar";
                log.debug(String.format("加载%s方案的Jar包%s", solutionName, solutionJar));
                File solutionJarFile = new File(solutionDefinition.getSolutionBinaryDir(), solutionJar);
                solutionClassLoader.addRepository(solutionJarFile.toURI().toURL().toString());
            }
        } catch (MalformedURLException e) {
            throw new ERPException(String.format("加载%s方案的JAR包失败！", solutionName), e);
        }
    }
}
