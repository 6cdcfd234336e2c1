/*
 * Builds the class loader for one named solution extension inside the "ext" layer. It looks up the
 * extension definition, replaces any app class loader already registered under that name with a
 * new one, and makes the layer loader the current thread's context loader. Next it adds the
 * extension's dependency jars and then its own classes as repositories. Both helpers look up the
 * definition and the app loader again by solution name, so they depend on the public method
 * registering the new loader first. A MalformedURLException from building a repository URL is
 * rethrown as ERPException.
 */
package dravedor.erp.framework.core.extension;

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

public class SolutionExtensionLibraryLoaderImpl implements SolutionExtensionLibraryLoader {

    private static Logger log = Logger.getLogger(SolutionExtensionLibraryLoaderImpl.class);

    @Override
    public void loadSolutionExtensionJARs(String solutionName) {
        log.info(String.format("加载%s应用扩展Jar包与依赖文件", solutionName));

        SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
        // A missing definition stops loading before any class loader is touched; the helpers then
        // assume the definition is non-null.
        if(solutionExtensionDefinition == null)
        {
            throw new ERPException(String.format("方案%s扩展不存在", solutionName));
        }

        LayerClassLoader solutionExtensionLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("ext");
        LayerAppClassLoader solutionExtensionClassLoader = solutionExtensionLayerClassLoader.getAppClassLoader(solutionName);

        // Removing a loader already registered under this name leaves one loader per solution in
        // the layer, so a repeated load starts from a fresh loader.
        if(solutionExtensionClassLoader != null)
        {
            log.warn(String.format("方案扩展层%s方案扩展类加载器重复，已移除", solutionName));
            solutionExtensionLayerClassLoader.removeAppClassLoader(solutionName);
        }

        // Registering the loader here must come before the helper calls, because they fetch it
        // back by solution name from the layer.
        solutionExtensionClassLoader = new LayerAppClassLoader(solutionExtensionLayerClassLoader, solutionName);
        solutionExtensionLayerClassLoader.addAppClassLoader(solutionExtensionClassLoader);

        //把当前线程的类加载器设置为方案扩展的
        Thread.currentThread().setContextClassLoader(solutionExtensionLayerClassLoader);

        //将依赖的Jar包添加到类加载器中
        addSolutionExtensionJars(solutionName);

        //将编译输出目录的类添加到类加载器中
        addSolutionExtensionClasses(solutionName);
    }

    /**
     * 将依赖的Jar包添加到类加载器中
     */
    private void addSolutionExtensionJars(String solutionName)
    {
        try {
            SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
            LayerAppClassLoader solutionExtensionClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("ext").getAppClassLoader(solutionName);

            //add solution extension dependencies JAR
            log.debug(String.format("加载%s方案扩展的依赖的Jar包", solutionName));
            //在lib目录找到所有的jar包加载到类加载器中
            File[] jarFiles = new File(solutionExtensionDefinition.getExtensionBinaryDir(), "lib").listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // Only regular files whose names end in ".jar" are kept, and the check is
                    // case-sensitive, so "a.JAR" and any subdirectories of lib are skipped.
                    return file.isFile() && file.getName().endsWith(".jar");
                }
            });
            // listFiles returns null when the lib directory does not exist or cannot be read; then
            // no jar is added and the log reports 0.
            if(jarFiles != null) {
                for (File jar : jarFiles) {
                    solutionExtensionClassLoader.addRepository(jar.toURI().toURL().toString());
                }
            }
            log.debug(String.format("%s方案扩展共加载了%s个依赖的Jar包", solutionName, jarFiles == null ? 0 : jarFiles.length));
        }
        catch(java.net.MalformedURLException ex)
        {
            throw new ERPException(String.format("加载%s方案扩展依赖的JAR包失败！", solutionName), ex);
        }
    }


    /**
     * 将编译输出目录的类添加到类加载器中
     */
    private void addSolutionExtensionClasses(String solutionName)
    {
        try {
            SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
            LayerAppClassLoader solutionExtensionClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("ext").getAppClassLoader(solutionName);

            // The deployment mode decides the source of classes: Source uses the compiled-output
            // directory, Package uses a single jar, and any other mode adds nothing.
            if (solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
                //add solution extension bytecode
                File classesDir = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionClassesDir(solutionName);
                // A Source deployment without its compiled-output directory is an error, not
                // silently skipped.
                if (!classesDir.exists() || !classesDir.isDirectory()) {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("方案扩展%s为源码形式部署，不存在编译输出目录layerclasses", solutionName));
                }
                log.debug(String.format("加载%s方案扩展的字节码%s", solutionName, classesDir.getAbsolutePath()));
                solutionExtensionClassLoader.addRepository(classesDir.toURI().toURL().toString());
            } else if (solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Package) {
                // The jar name comes from the solution name: for "crm" it is "crm.ext.jar",
                // resolved in the extension binary directory.
                String solutionExtensionJar = solutionName + ".ext.jar";
                log.debug(String.format("加载%s方案扩展的Jar包%s", solutionName, solutionExtensionJar));
                //add solution extension JAR
                File solutionExtensionJarFile = new File(solutionExtensionDefinition.getExtensionBinaryDir(), solutionExtensionJar);
                // The file's existence is not checked before it is added, unlike the directory
                // check in Source mode.
                solutionExtensionClassLoader.addRepository(solutionExtensionJarFile.toURI().toURL().toString());
            }
        }
        catch(java.net.MalformedURLException ex)
        {
            throw new ERPException(String.format("加载%s方案扩展的JAR包失败！", solutionName), ex);
        }
    }

}
