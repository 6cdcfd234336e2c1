/*
 * Collects the class names Spring should import as web configuration by scanning for component
 * classes across the layered class loaders. The loop starts at the root layer and follows each
 * layer's upper layer until the sentinel name is reached. The app, ext and plg layers are scanned
 * once per solution, extension or plugin, each with its own per-name class loader. Every other
 * layer is scanned at a fixed package. Extra packages listed in META-INF resources are then
 * scanned too. One scanner is shared throughout, so its resource loader is replaced before every
 * scan.
 */
package dravedor.erp.framework.spring;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.env.Environment;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.type.AnnotationMetadata;

/**
 * 获取WebMvc配置对象扫描范围
 * 
 *
 */
public class WebMvcImportSelector implements EnvironmentAware, ImportSelector {
    /**
     * Shared by all instances; used only for the start-of-scan debug message.
     */
    private static final Logger logger = Logger.getLogger(WebMvcImportSelector.class);
    /**
     * Injected through setEnvironment and handed to the scanner, so component scanning evaluates
     * conditions and placeholders against the application's environment.
     */
    private Environment environment;
    /**
     * Returns a deduplicated array of every class name found by the layer walk and the META-INF
     * package lists. If reading any package list fails, everything gathered so far is discarded
     * and an ERPException is thrown.
     */
    public String[] selectImports(AnnotationMetadata importingClassMetadata) {
        //要找所有web接口信息，只需要从root类加载器向各叶子节点的类加载器查询扫描class即可
        logger.debug("开始扫描web接口信息...");
        Set<String> beanClasses = new HashSet<>();
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        LayerDefination layerDefination = layerDefinationManager.getRootLayer();
        ClassLoaderManager classLoaderManager = ObjectContainer.getInstance(ClassLoaderManager.class);
        // 每一层使用各自的类加载器进行扫描
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(true, environment);
        // The layer chain is walked upward from the root. Each pass scans one layer and then moves
        // to the layer named by getUpperLayer.
        while (layerDefination != null){
            LayerClassLoader layerClassLoader = classLoaderManager.getLayerClassLoader(layerDefination.getLayerName());
            if("app".equals(layerDefination.getLayerName())){
                //app层进行多app特殊处理
                SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
                List<SolutionDefinition> solutions = solutionDefinitionManager.getSolutions();
                for(SolutionDefinition solutionDefinition : solutions){
                    // For example, a solution named demo gives the package demo.layers.app.web.
                    String scanBasePackage=String.format("%s.layers.%s.web", solutionDefinition.getSolutionName(), "app");
                    // The app layer loader hands out a separate loader per solution name. Scanning
                    // through it finds classes that only that solution's loader can see.
                    LayerAppClassLoader appClassLoader = layerClassLoader.getAppClassLoader(solutionDefinition.getSolutionName());
                    // 设定配置过的class loader，这样扫描package的时候会扫那里的
                    DefaultResourceLoader resourceLoader = new DefaultResourceLoader(appClassLoader);
                    // The scanner is reused, so its resource loader must be reset before each
                    // findCandidateComponents call. Otherwise the scan would use the previous
                    // solution's loader.
                    scanner.setResourceLoader(resourceLoader);
                    Set<BeanDefinition> candidateComponents = scanner.findCandidateComponents(scanBasePackage);
                    for (BeanDefinition beanDefinition : candidateComponents) {
                        beanClasses.add(beanDefinition.getBeanClassName());
                    }
                }
            } else if("ext".equals(layerDefination.getLayerName())){
                //ext层进行多solution-ext特殊处理
                SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
                List<SolutionExtensionDefinition> solutionExtensions = solutionExtensionDefinitionManager.getSolutionExtensions();
                for(SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensions){
                    // The package and the loader are keyed by the owning solution's name rather
                    // than by an extension name. For solution demo, this scans
                    // demo.layers.ext.web.
                    String scanBasePackage=String.format("%s.layers.%s.web", solutionExtensionDefinition.getSolutionDefinition().getSolutionName(), "ext");
                    LayerAppClassLoader appClassLoader = layerClassLoader.getAppClassLoader(solutionExtensionDefinition.getSolutionDefinition().getSolutionName());
                    DefaultResourceLoader resourceLoader = new DefaultResourceLoader(appClassLoader);
                    scanner.setResourceLoader(resourceLoader);
                    Set<BeanDefinition> candidateComponents = scanner.findCandidateComponents(scanBasePackage);
                    for (BeanDefinition beanDefinition : candidateComponents) {
                        beanClasses.add(beanDefinition.getBeanClassName());
                    }
                }
            } else if("plg".equals(layerDefination.getLayerName())){
                //plg层进行多solution-plg特殊处理
                SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
                List<SolutionPluginDefinition> solutionPlugins = solutionPluginDefinitionManager.getSolutionPlugins();
                for(SolutionPluginDefinition solutionPluginDefinition : solutionPlugins){
                    // Plugins use their own name both for the package and for the loader lookup.
                    String scanBasePackage=String.format("%s.layers.%s.web", solutionPluginDefinition.getName(), "plg");
                    LayerAppClassLoader appPluginClassLoader = layerClassLoader.getAppClassLoader(solutionPluginDefinition.getName());
                    DefaultResourceLoader resourceLoader = new DefaultResourceLoader(appPluginClassLoader);
                    scanner.setResourceLoader(resourceLoader);
                    Set<BeanDefinition> candidateComponents = scanner.findCandidateComponents(scanBasePackage);
                    for (BeanDefinition beanDefinition : candidateComponents) {
                        beanClasses.add(beanDefinition.getBeanClassName());
                    }
                }
            } else {
                // Layers without special handling share one fixed package prefix. For example, a
                // layer named base is scanned at dravedor.erp.layers.base.web.
                String scanBasePackage=String.format("%s%s.web", "dravedor.erp.layers.", layerDefination.getLayerName());
                // Uses the layer's own class loader directly, with no per-solution split.
                DefaultResourceLoader resourceLoader = new DefaultResourceLoader(layerClassLoader);
                scanner.setResourceLoader(resourceLoader);
                Set<BeanDefinition> candidateComponents = scanner.findCandidateComponents(scanBasePackage);
                for (BeanDefinition beanDefinition : candidateComponents) {
                    beanClasses.add(beanDefinition.getBeanClassName());
                }
            }
            //向下一层搜索
            String upperLayer = layerDefination.getUpperLayer();
            // The walk stops only when the upper layer equals this sentinel name.
            if(!upperLayer.equals("Dravedor_ERP_No_More_Layer")){
                layerDefination = layerDefinationManager.getLayer(upperLayer);
            } else {
                layerDefination = null;
            }
        }
        //搜索组织自己的其他外部包
        try{
            // The package lists are looked up through the loader returned by
            // ClassUtils.getCurrentLayerClassLoader.
            LayerClassLoader classLoader = ClassUtils.getCurrentLayerClassLoader();
            // getResources returns each matching resource the loader can see, so every jar may
            // contribute its own list. The path is META-INF/dravedor/ followed by the fully
            // qualified name of ComponentScan.
            Enumeration<URL> resources = classLoader.getResources(String.format("META-INF/%s/%s", "dravedor",
                    ComponentScan.class.getName()));
            while (resources.hasMoreElements()) {
                URL resourceUrl = resources.nextElement();
                // Each list is read as UTF-8, and the reader is closed after each resource even if
                // reading fails.
                try(BufferedReader reader = new BufferedReader(new InputStreamReader(resourceUrl.openStream(), "UTF-8"))){
                    String line = null;
                    while((line = reader.readLine()) != null) {
                        // Lines are trimmed before the comment check, so an indented line that
                        // starts with # is also skipped.
                        if (StringUtils.isBlank(line) || line.trim().startsWith("#")){
                            //空行、注释
                            continue;
                        }
                        // Every listed package is scanned with the same current layer loader, so
                        // only classes visible to that loader are found.
                        DefaultResourceLoader resourceLoader = new DefaultResourceLoader(classLoader);
                        scanner.setResourceLoader(resourceLoader);
                        // Each non-skipped line is taken as a base package after trimming. For
                        // example, the line "  org.example.web  " scans org.example.web.
                        Set<BeanDefinition> candidateComponents = scanner.findCandidateComponents(line.trim());
                        for (BeanDefinition beanDefinition : candidateComponents) {
                            beanClasses.add(beanDefinition.getBeanClassName());
                        }
                    }
                }
            }
        }catch(IOException e){
            // Wraps the IO failure with the WARN type. Selection is aborted instead of continuing
            // with a partial result.
            throw new ERPException(ERPExceptionType.WARN, "解析外部ComponentScan配置异常", e);
        }
        // Names found more than once across layers or lists appear only once, because the set is a
        // HashSet. The array's order is not specified.
        return beanClasses.toArray(new String[beanClasses.size()]);
    }

    /**
     * Called by Spring, which sets aware properties on an ImportSelector before selectImports
     * runs. The environment is therefore available when the scanner is built.
     */
    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
}
