/*
 * Builds and manages the runtime stack of layers, lazily creating one Layer object per definition
 * that LayerDefinationManager exposes, from the root definition upward. The private list keeps the
 * topmost layer at index 0 and the root at the end, and every lookup and walk works on that list.
 * The bottom-up walks register and initialize every layer except app, ext and plg, which are
 * built, given their class loader and initialized by their own init methods. Destruction walks
 * top-down over all layers, following lower-layer names until the end-of-chain marker.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionLayer;
import dravedor.erp.framework.core.plugin.SolutionPluginLayer;
import dravedor.erp.framework.core.solution.SolutionLayer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 层管理器实现类。
 * 
 */
public class LayerManagerImpl implements LayerManager {
	/**
	 * 日志
	 */
	private static Logger log = Logger.getLogger(LayerManager.class);
	/**
	 * 层列表
	 */
	private List<Layer> layers;

	/**
	 * 根据名称获取系统中层实例
	 * 
	 * @param layerName
	 *            层名称
	 * @return 层实例
	 */
	@Override
	public synchronized Layer getLayer(String layerName) {
		// Lazy load: the first public call of any kind fills the list, so callers need no separate
		// load step.
		if (layers == null) {
			loadLayers();
		}
		// Linear search by exact name; the first match wins if two layers share a name.
		for (Layer layer : layers) {
			if (layer.getLayerName().equals(layerName)) {
				return layer;
			}
		}

		// A missing name is reported as a WARN-level ERPException rather than null, so callers
		// must catch it to test for absence.
		throw new ERPException(ERPExceptionType.WARN, String.format(
				"在系统中找不到名称为%s的层！", layerName));
	}

	@Override
	public synchronized Layer getOwnedLayer(Class<?> gotClass) {
		if (layers == null) {
			loadLayers();
		}
		String fullName = gotClass.getName();
		// The layer name is the package segment right after ".layers."; e.g.
		// "dravedor.erp.layers.fin.core.Foo" gives startIndex just past ".layers.".
		int startIndex = fullName.indexOf(".layers.") + ".layers.".length();
		// Offsets the next dot from startIndex, so the example yields "fin" as the layer name.
		int endIndex = startIndex + fullName.substring(startIndex).indexOf(".");
		String layerName = fullName.substring(startIndex, endIndex);
		return this.getLayer(layerName);
	}

	/**
	 * 获取系统最高层。
	 * 
	 * @return 系统最高层实例
	 */
	@Override
	public synchronized Layer getCurrentLayer() {
		if (layers == null) {
			loadLayers();
		}
		// Index 0 holds the topmost layer, because loadLayers and the init methods insert at the
		// front.
		return layers.get(0);
	}

	/**
	 * 获取系统最底层。
	 * 
	 * @return 系统最底层实例
	 */
	@Override
	public synchronized Layer getRootLayer() {
		if (layers == null) {
			loadLayers();
		}
		// The root sits last because loading starts from the root definition and pushes each
		// higher layer in front of it.
		return layers.get(layers.size() - 1);
	}

	/**
	 * 注册除app、ext、plg层外各层的托管对象
	 */
	@Override
	public synchronized void registerObjects() {
		if (layers == null) {
			loadLayers();
		}
		Layer currentLayer = getRootLayer();
		log.info("从下至上依次注册层中的托管对象");
		while (true) {
			// app, ext and plg are skipped here; their own init methods register their objects
			// after switching the context class loader.
			if (!"app".equals(currentLayer.getLayerName())
					&& !"ext".equals(currentLayer.getLayerName())
					&& !"plg".equals(currentLayer.getLayerName())) {
				log.info(String.format("注册%s层中的托管对象", currentLayer.getLayerName()));
				currentLayer.registerObjects();
			}
			String upperLayerName = currentLayer.getUpperLayer();
			// The marker name ends the walk; any other upper name must resolve through getLayer or
			// it throws.
			if (upperLayerName.equals("Dravedor_ERP_No_More_Layer")) {
				break;
			} else {
				currentLayer = getLayer(upperLayerName);
			}
		}
	}

	/**
	 * 初始化除app、ext、plg层外的各层
	 */
	@Override
	public synchronized void initLayers() {
		if (layers == null) {
			loadLayers();
		}
		Layer currentLayer = getRootLayer();
		log.info("从下至上依次初始化各层");
		while (true) {
			if (!"app".equals(currentLayer.getLayerName())
					&& !"ext".equals(currentLayer.getLayerName())
					&& !"plg".equals(currentLayer.getLayerName())) {
				log.info(String.format("初始化%s层", currentLayer.getLayerName()));
				currentLayer.initialize();
			}
			String upperLayerName = currentLayer.getUpperLayer();
			if (upperLayerName.equals("Dravedor_ERP_No_More_Layer")) {
				break;
			} else {
				currentLayer = getLayer(upperLayerName);
			}
		}
	}

	/**
	 * 构建app层并初始化
	 */
	@Override
	public void initSolutionLayer() {
		// Stays null when getLayer throws, which here simply means no app layer has been built
		// yet.
		Layer existedSolutionLayer = null;
		try {
			existedSolutionLayer = this.getLayer("app");
		} catch (ERPException e) {
			// do nothing
		}
		if (existedSolutionLayer != null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format(
					"无法构建方案层%s实例，%s层实例在当前运行时环境已经存在",
					"app", "app"));
		}
		// A layer instance is only built when the definition chain actually contains app.
		if (!ObjectContainer.getInstance(LayerDefinationManager.class)
				.layerExists("app")) {
			throw new ERPException(ERPExceptionType.ERROR, String.format(
					"无法构建方案层%s实例，%s层在当前运行时环境层链中不存在", "app",
					"app"));
		}
		Layer solutionLayer = new SolutionLayer();
		LayerDefination solutionLayerDefination = ObjectContainer
				.getInstance(LayerDefinationManager.class).getLayer(
						"app");
		solutionLayer.setDefinition(solutionLayerDefination);
		// Inserting at the front makes the new layer the current (topmost) layer returned by
		// getCurrentLayer.
		this.layers.add(0, solutionLayer);
		LayerClassLoader solutionLayerClassLoader = ObjectContainer
				.getInstance(ClassLoaderManager.class).getLayerClassLoader(
						"app");
		// The context class loader is switched before registering and initializing, so code that
		// loads classes through it during these steps uses the app layer's loader.
		Thread.currentThread().setContextClassLoader(solutionLayerClassLoader);
		solutionLayer.registerObjects();
		solutionLayer.initialize();
	}

	/**
	 * 构建plg层并初始化
	 */
	@Override
	public void initSolutionPluginLayer() {
		// 构建plg层实例，并初始化
		Layer solutionPluginLayer = null;
		try {
			solutionPluginLayer = this.getLayer("plg");
			
		} catch (ERPException e) {
			// do nothing
		}
		if (solutionPluginLayer != null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format(
					"无法构建方案插件层%s实例，%s层实例在当前运行时环境已经存在",
					"plg",
					"plg"));
		}
		if (!ObjectContainer.getInstance(LayerDefinationManager.class)
				.layerExists("plg")) {
			throw new ERPException(ERPExceptionType.ERROR, String.format(
					"无法构建方案插件层%s实例，%s层定义在当前运行时环境层链中不存在",
					"plg",
					"plg"));
		}
		solutionPluginLayer = new SolutionPluginLayer();
		LayerDefination solutionPluginLayerDefination = ObjectContainer
				.getInstance(LayerDefinationManager.class).getLayer(
						"plg");
		solutionPluginLayer.setDefinition(solutionPluginLayerDefination);
		// Front insertion makes plg the current layer; its class loader is set before
		// registerObjects and initialize, as for app.
		this.layers.add(0, solutionPluginLayer);
		LayerClassLoader solutionPluginLayerClassLoader = ObjectContainer
				.getInstance(ClassLoaderManager.class).getLayerClassLoader(
						"plg");
		Thread.currentThread().setContextClassLoader(
				solutionPluginLayerClassLoader);
		solutionPluginLayer.registerObjects();
		solutionPluginLayer.initialize();
	}

	/**
	 * 构建ext层并初始化
	 */
	@Override
	public void initSolutionExntensionLayer() {
		Layer existedSolutionExtensionLayer = null;
		try {
			existedSolutionExtensionLayer = this
					.getLayer("ext");
		} catch (ERPException e) {
			// do nothing
		}
		if (existedSolutionExtensionLayer != null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format(
					"无法构建方案扩展层%s实例，%s层实例在当前运行时环境已经存在",
					"ext",
					"ext"));
		}
		// As for app and plg, the layer must be both absent from the list and present in the
		// definition chain.
		if (!ObjectContainer.getInstance(LayerDefinationManager.class)
				.layerExists("ext")) {
			throw new ERPException(ERPExceptionType.ERROR, String.format(
					"无法构建方案扩展层%s实例，%s层在当前运行时环境层链中不存在",
					"ext",
					"ext"));
		}
		Layer solutionExtensionLayer = new SolutionExtensionLayer();
		LayerDefination solutionExtensionLayerDefination = ObjectContainer
				.getInstance(LayerDefinationManager.class).getLayer(
						"ext");
		solutionExtensionLayer
				.setDefinition(solutionExtensionLayerDefination);
		// Front insertion makes ext the current layer until another layer is pushed in front of
		// it.
		this.layers.add(0, solutionExtensionLayer);
		LayerClassLoader solutionExtensionLayerClassLoader = ObjectContainer
				.getInstance(ClassLoaderManager.class).getLayerClassLoader(
						"ext");
		Thread.currentThread().setContextClassLoader(
				solutionExtensionLayerClassLoader);
		solutionExtensionLayer.registerObjects();
		solutionExtensionLayer.initialize();
	}

	/**
	 * 销毁所有层
	 */
	@Override
	public synchronized void destroyLayers() {
		if (layers == null) {
			loadLayers();
		}
		// Destruction starts at the top so higher layers are torn down before the layers below
		// them.
		Layer currentLayer = getCurrentLayer();
		log.info("从上至下依次销毁各层");
		while (true) {
			log.info(String.format("销毁%s层", currentLayer.getLayerName()));
			currentLayer.destroy();
			String lowerLayerName = currentLayer.getLowerLayer();
			// Unlike the bottom-up walks, every layer here is destroyed, app, ext and plg
			// included.
			if (lowerLayerName.equals("Dravedor_ERP_No_More_Layer")) {
				break;
			} else {
				currentLayer = getLayer(lowerLayerName);
			}
		}

	}

	private void loadLayers() {
		try {
			// The list is assigned before the walk, so it is already non-null while it is being
			// filled.
			layers = new ArrayList<Layer>();
			LayerDefinationManager layerDefinationManager = ObjectContainer
					.getInstance(LayerDefinationManager.class);
			LayerDefination currentLayerDefination = layerDefinationManager
					.getRootLayer();
			// Each definition is turned into a layer and pushed to the front, so after the loop
			// the root is last and the top is first.
			while (currentLayerDefination != null) {
				String layerName = currentLayerDefination.getLayerName();
				if (layerName.equals("app")) {
					// 处理方案层
					Layer solutionLayer = new SolutionLayer();
					solutionLayer.setDefinition(currentLayerDefination);
					this.layers.add(0, solutionLayer);
				} else if (layerName.equals("plg")) {
					// 处理方案插件层
					Layer solutionPluginLayer = new SolutionPluginLayer();
					solutionPluginLayer.setDefinition(currentLayerDefination);
					this.layers.add(0, solutionPluginLayer);
				} else if (layerName.equals("ext")) {
					// 处理方案扩展层
					Layer solutionExtensionLayer = new SolutionExtensionLayer();
					solutionExtensionLayer
							.setDefinition(currentLayerDefination);
					this.layers.add(0, solutionExtensionLayer);
				} else {
					// 处理其他层
					String layerClass = String.format(
							"dravedor.erp.layers.%s.core.Layer", layerName);
					// Layers other than app, plg and ext are loaded reflectively through their own
					// class loader as the class named Layer in that layer's core package, created
					// with its no-argument constructor.
					LayerClassLoader classLoader = ObjectContainer
							.getInstance(ClassLoaderManager.class)
							.getLayerClassLoader(layerName);
					Layer layer = (Layer) classLoader.loadClass(layerClass)
							.newInstance();
					layer.setDefinition(currentLayerDefination);
					this.layers.add(0, layer);
				}

				// The marker upper-layer name ends the chain; otherwise the next definition is
				// looked up by name.
				String upperLayerName = currentLayerDefination.getUpperLayer();
				if (upperLayerName.equals("Dravedor_ERP_No_More_Layer")) {
					break;
				}
				currentLayerDefination = layerDefinationManager
						.getLayer(upperLayerName);
			}
		} catch (Exception e) {
			// Any failure, such as a missing layer class or a failed cast, is wrapped in a single
			// ERPException with the cause attached.
			throw new ERPException("根据解析的层链加载实际的层实现类时出现错误", e);
		}

	}
}
