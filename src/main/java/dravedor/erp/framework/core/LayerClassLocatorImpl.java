/*
 * Resolves layer-specific classes by name and caches them. Each request becomes a class name
 * pattern with a %s where the layer segment goes. The pattern comes either from a full class name
 * or from a LayerClassType plus a short name. On a cache miss, loadLayerClass fills the %s with
 * each layer's lowercase name, starting at the current layer and following lower-layer links, and
 * returns the first class that layer's class loader finds. All public methods are synchronized on
 * the instance, so the shared cache is read and filled under one lock.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.HashMap;
import java.util.Map;

/**
 * 层类加载器
 */
class LayerClassLocatorImpl implements LayerClassLocator {

    /**
     * Keyed by pattern rather than by concrete class name, so one entry serves the class from
     * whichever layer first supplied it.
     */
    private Map<String, Class<?>> classCache;

    public LayerClassLocatorImpl() {
        classCache = new HashMap<>();
    }

    @Override
    public synchronized Class<?> getLayerClass(String classFullName) {
        String classFullNamePattern = toLayerPattern(classFullName);
        // A failed load throws before put, so nothing is cached and the next call for the same
        // pattern searches the layers again.
        if (!classCache.containsKey(classFullNamePattern)) {
            Class<?> layerClass = loadLayerClass(classFullNamePattern);
            classCache.put(classFullNamePattern, layerClass);
        }
        return classCache.get(classFullNamePattern);
    }

    @Override
    public synchronized Class<?> getLayerClassById(String entityId) {
        return null;
    }

    @Override
    public synchronized Class<?> getLayerClass(LayerClassType classType, String className) {
        String classFullNamePattern = buildClassPattern(classType, className);
        if (!classCache.containsKey(classFullNamePattern)) {
            Class<?> layerClass = loadLayerClass(classFullNamePattern);
            classCache.put(classFullNamePattern, layerClass);
        }
        return classCache.get(classFullNamePattern);
    }

    @Override
    public synchronized void resetAll() {
        // Replacing the map drops every cached class, so later lookups load again through the
        // layer class loaders.
        classCache = new HashMap<>();
    }

    private static String toLayerPattern(String classFullName) {
        // Example: dravedor.erp.layers.sys.tables.Cust gives prefix dravedor.erp.layers. and
        // suffix .tables.Cust, so the pattern is dravedor.erp.layers.%s.tables.Cust. The input
        // must contain .layers. followed by another dot.
        int startIndex = classFullName.indexOf(".layers.") + ".layers.".length();
        int endIndex = startIndex + classFullName.substring(startIndex).indexOf(".");

        String prefix = classFullName.substring(0, startIndex);
        String suffix = classFullName.substring(endIndex);

        return prefix + "%s" + suffix;
    }

    private static String buildClassPattern(LayerClassType classType, String className) {
        String classFullNamePattern;
        switch (classType) {
            case Class :
                classFullNamePattern = "dravedor.erp.layers.%s.classes." + className;
                break;
            case DataType :
                classFullNamePattern = "dravedor.erp.layers.%s.datatypes." + className;
                break;
            case Table :
                classFullNamePattern = "dravedor.erp.layers.%s.tables." + className;
                break;
            case Form :
                // The package segment is the name without its first five characters, e.g.
                // ABCDEOrder maps to forms.Order.ABCDEOrder. Names shorter than five characters
                // throw StringIndexOutOfBoundsException.
                classFullNamePattern = "dravedor.erp.layers.%s.forms." + className.substring(5) + "." + className;
                break;
            case Report :
                // Same scheme as forms, but the first seven characters are dropped for the package
                // segment.
                classFullNamePattern = "dravedor.erp.layers.%s.reports." + className.substring(7) + "." + className;
                break;
            default :
                throw new ERPException(ERPExceptionType.WARN, String.format("目前暂不支持%s类型的层类调用！", classType));
        }
        return classFullNamePattern;
    }

    private static Class<?> loadLayerClass(String classFullNamePattern) {
        LayerDefination currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer();
        while (currentLayer != null) {
            String classFullName = String.format(classFullNamePattern, currentLayer.getLayerName().toLowerCase());
            try {
                LayerClassLoader classLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader(currentLayer.getLayerName());
                return classLoader.loadClass(classFullName);
            } catch (ClassNotFoundException e) {
                // On a miss the walk moves to the lower layer and ends at the sentinel name. Every
                // layer reached must therefore have a non-null lower layer name.
                String lowerLayerName = currentLayer.getLowerLayer();
                if (lowerLayerName.equals("Dravedor_ERP_No_More_Layer")) {
                    break;
                }
                currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(lowerLayerName);
            }
        }
        // Reached when no layer in the chain loaded the class, including when there is no current
        // layer at all.
        throw new ERPException(ERPExceptionType.WARN, String.format("在所有层中均未加载到指定的类：%s", classFullNamePattern));
    }
}
