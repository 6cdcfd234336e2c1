package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 类管理器的实现
 */
public class ClassLoaderManagerImpl implements ClassLoaderManager {

    private static Logger log = Logger.getLogger(ClassLoaderManager.class);

    //层类加载器Map
    private Map<String, LayerClassLoader> layerClassLoaders = new ConcurrentHashMap<String, LayerClassLoader>();

    @Override
    public void initializeLayerClassLoaders() {

        if (layerClassLoaders == null || layerClassLoaders.isEmpty()) {

            layerClassLoaders = new LinkedHashMap<String, LayerClassLoader>();

            //获取层定义管理器
            LayerDefinationManager definationManager = ObjectContainer
                    .getInstance(LayerDefinationManager.class);

            //获取根层定义
            LayerDefination rootLayerDefination = definationManager.getRootLayer();

            //创建根层类加载器
            LayerClassLoader rootLayerClassLoader = new LayerClassLoader(
                    rootLayerDefination.getLayerName(), this.getClass().getClassLoader());
            //将根层类加载器保存到layerClassLoaders集合
            layerClassLoaders.put(rootLayerDefination.getLayerName(), rootLayerClassLoader);

            //判断根层上是否还有上层
            if (!"Dravedor_ERP_No_More_Layer".equals(rootLayerDefination.getUpperLayer())) {

                //获取上层的层定义
                LayerDefination currentLayerDefination = definationManager
                        .getLayer(rootLayerDefination.getUpperLayer());

                //循环创建层类加载器
                while (currentLayerDefination != null) {

                    LayerClassLoader layerClassLoader = new LayerClassLoader(currentLayerDefination

                            .getLayerName(), layerClassLoaders.get(currentLayerDefination.getLowerLayer()));

                    layerClassLoaders.put(currentLayerDefination.getLayerName(), layerClassLoader);

                    //没有上层时结束循环
                    if ("Dravedor_ERP_No_More_Layer".equals(currentLayerDefination.getUpperLayer())) {
                        break;
                    }

                    //获取上层的层定义
                    currentLayerDefination = definationManager.getLayer(currentLayerDefination.getUpperLayer());
                }
            }
        }

        //更新当前线程的ContextClassLoader
        Thread.currentThread().setContextClassLoader(getCurrentLayerClassLoader());
    }

    @Override
    public LayerClassLoader getCurrentLayerClassLoader() {
        return ClassUtils.getCurrentLayerClassLoader();
    }

    //根据层名称获取层类加载器
    @Override
    public synchronized LayerClassLoader getLayerClassLoader(String layerName) {

        //先判断缓存器是否为空，如果为空，初始化类加载器实例
        if (layerClassLoaders == null || layerClassLoaders.isEmpty()) {
            initializeLayerClassLoaders();
        }

        //通过Map集合获取对应的类加载器
        LayerClassLoader layerClassLoader = layerClassLoaders.get(layerName);

        if (layerClassLoader == null) {

            //如果获取为空，则需要创建该层的类加载器
            try {

                LayerDefinationManager definationManager = ObjectContainer
                        .getInstance(LayerDefinationManager.class);

                String currentLayerName = definationManager.getCurrentLayer().getLayerName();

                if ("app".equals(layerName) && ("ent".equals(currentLayerName) || "app".equals(currentLayerName))) {
                    LayerClassLoader entLayerClassLoader = layerClassLoaders.get("ent");

                    layerClassLoader = new LayerClassLoader(layerName, entLayerClassLoader);
                    layerClassLoaders.put("app", layerClassLoader);
                } else if ("plg".equals(layerName) && ("app".equals(currentLayerName) || "plg".equals(currentLayerName) || "ext".equals(currentLayerName))) {
                    LayerClassLoader solutionLayerClassLoader = layerClassLoaders.get("app");

                    layerClassLoader = new LayerClassLoader(layerName, solutionLayerClassLoader);
                    layerClassLoaders.put("plg", layerClassLoader);

                } else if ("ext".equals(layerName) && ("app".equals(currentLayerName) || "plg".equals(currentLayerName) || "ext".equals(currentLayerName))) {
                    LayerClassLoader solutionPluginLayerClassLoader = getLayerClassLoader("plg");

                    layerClassLoader = new LayerClassLoader(layerName, solutionPluginLayerClassLoader);
                    layerClassLoaders.put("ext", layerClassLoader);
                }
            } catch (Exception e) {
                log.warn(String.format("获取【%s】层类加载器错误", layerName), e);
            }
        }

        if (layerClassLoader == null) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("在层链中未找到层【%s】对应的类加载器", layerName));
        }

        //返回类加载器
        return layerClassLoader;
    }

    @Override
    public synchronized LayerAppClassLoader getSolutionClassLoader(String solutionName) {
        return ClassUtils.getSolutionClassLoader(solutionName);
    }

    @Override
    public synchronized LayerAppClassLoader getSolutionPluginClassLoader(String solutionPluginName) {
        return ClassUtils.getSolutionPluginClassLoader(solutionPluginName);
    }

    @Override
    public synchronized LayerAppClassLoader getSolutionExtensionClassLoader(String solutionName) {
        return ClassUtils.getSolutionExtensionClassLoader(solutionName);
    }

    @Override
    public ClassLoader getFrameworkClassLoader() {
        return FrameworkManager.class.getClassLoader();
    }

    @Override
    public void destroyLayerClassLoaders() {
        if (layerClassLoaders != null && !layerClassLoaders.isEmpty()) {
            layerClassLoaders.clear();
            layerClassLoaders = null;
        }
    }


}
