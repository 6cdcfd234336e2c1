package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * 层解析器的实现
 * <p>
 * 每个层目录下有一个层定义文件layer.properties（UTF-8），内容为：
 *
 * <pre>
 * name=sys                                 层名称
 * namespace=dravedor.erp                   命名空间
 * version=1.0                              层版本
 * label=System                             层标签（可选）
 * lowerLayer=Dravedor_ERP_No_More_Layer    下层名称，最底层为Dravedor_ERP_No_More_Layer
 * upperLayer=obj                           上层名称，最上层为Dravedor_ERP_No_More_Layer
 * deploymentMode=Source                    部署模式：Source或Package
 * </pre>
 *
 * 层模型位于层目录的model子目录（model/got为GOT模型），层的字节码位于binary/classes和binary/lib。
 */
class LayerResolverImpl implements LayerResolver {
	private static final Logger logger = Logger.getLogger(LayerResolverImpl.class);

	static final String LAYER_DESCRIPTOR = "layer.properties";

	private static final String NO_MORE_LAYER = "Dravedor_ERP_No_More_Layer";

	@Override
	public List<LayerDefination> resolveLayers(String layersRoot) throws IOException {
		logger.info(String.format("开始解析层，层的根目录为：%s", layersRoot));
		File[] layerDirs = new File(layersRoot).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory() && new File(file, LAYER_DESCRIPTOR).isFile();
			}
		});
		if (layerDirs == null || layerDirs.length == 0) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("层根目录%s下不存在任何层定义", layersRoot));
		}
		Arrays.sort(layerDirs);

		Map<String, LayerDefination> layers = new LinkedHashMap<String, LayerDefination>();
		List<LayerDefination> rootLayers = new ArrayList<LayerDefination>();
		for (File layerDir : layerDirs) {
			LayerDefination layer = resolveLayer(layerDir.getAbsolutePath());
			if (layers.put(layer.getLayerName(), layer) != null) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("层根目录%s下存在多个名称为%s的层", layersRoot, layer.getLayerName()));
			}
			if (NO_MORE_LAYER.equals(layer.getLowerLayer())) {
				rootLayers.add(layer);
			}
		}
		if (rootLayers.size() != 1) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("层根目录%s下必须有且只有一个最底层（下层为%s），实际有%s个", layersRoot, NO_MORE_LAYER, rootLayers.size()));
		}

		// 从最底层开始沿上层构建层链，列表中最上层在前
		List<LayerDefination> chain = new ArrayList<LayerDefination>();
		LayerDefination layer = rootLayers.get(0);
		chain.add(layer);
		while (!NO_MORE_LAYER.equals(layer.getUpperLayer())) {
			LayerDefination upperLayer = layers.get(layer.getUpperLayer());
			if (upperLayer == null) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("%s层的上层%s不存在", layer.getLayerName(), layer.getUpperLayer()));
			}
			if (!layer.getLayerName().equals(upperLayer.getLowerLayer())) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("%s层的上层为%s，但%s层的下层为%s", layer.getLayerName(), upperLayer.getLayerName(), upperLayer.getLayerName(), upperLayer.getLowerLayer()));
			}
			layer = upperLayer;
			chain.add(0, layer);
		}
		if (chain.size() != layers.size()) {
			List<String> unchainedLayers = new ArrayList<String>(layers.keySet());
			for (LayerDefination chainedLayer : chain) {
				unchainedLayers.remove(chainedLayer.getLayerName());
			}
			throw new ERPException(ERPExceptionType.ERROR, String.format("层%s不在层链中", unchainedLayers));
		}

		// 在ent层之上动态构建方案层、方案插件层、方案扩展层
		if (!"ent".equals(chain.get(0).getLayerName())) {
			throw new ERPException(String.format("无法构建方案层%s，当前运行时环境层链的当前层非%s层", "app", "ent"));
		}
		stackLayer(chain, resolveLayer(makeSolutionLayerDir().toString()));
		stackLayer(chain, resolveLayer(makeSolutionPluginLayerDir().toString()));
		stackLayer(chain, resolveLayer(makeExntensionLayerDir().toString()));

		StringBuilder chainNames = new StringBuilder();
		for (int i = chain.size() - 1; i >= 0; i--) {
			chainNames.append(chain.get(i).getLayerName()).append(i > 0 ? "," : "");
		}
		logger.info(String.format("层链解析完成：%s", chainNames));
		return chain;
	}

	/**
	 * 将层加在层链的最上层之上
	 */
	private void stackLayer(List<LayerDefination> chain, LayerDefination layer) {
		chain.get(0).setUpperLayer(layer.getLayerName());
		chain.add(0, layer);
	}

	@Override
	public LayerDefination resolveLayer(String layerDir) throws IOException {
		File descriptorFile = new File(layerDir, LAYER_DESCRIPTOR);
		Properties descriptor = new Properties();
		try (Reader reader = new InputStreamReader(new FileInputStream(descriptorFile), StandardCharsets.UTF_8)) {
			descriptor.load(reader);
		}

		LayerDefination layer = new LayerDefination();
		layer.setLayerName(requiredProperty(descriptor, "name", descriptorFile));
		layer.setLayerNamespace(requiredProperty(descriptor, "namespace", descriptorFile));
		layer.setLayerVersion(requiredProperty(descriptor, "version", descriptorFile));
		layer.setLayerLabel(descriptor.getProperty("label", "").trim());
		layer.setLowerLayer(requiredProperty(descriptor, "lowerLayer", descriptorFile));
		layer.setUpperLayer(requiredProperty(descriptor, "upperLayer", descriptorFile));
		String deploymentMode = requiredProperty(descriptor, "deploymentMode", descriptorFile);
		try {
			layer.setDeploymentMode(LayerDeploymentMode.valueOf(deploymentMode));
		} catch (IllegalArgumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("层定义文件%s的部署模式%s无效，只能为Source或Package", descriptorFile.getAbsolutePath(), deploymentMode), e);
		}
		File dir = new File(layerDir).getAbsoluteFile();
		layer.setLayerDir(dir.getAbsolutePath());
		layer.setLayerModelDir(new File(dir, "model").getAbsolutePath());
		layer.setLayerBinaryDir(new File(dir, "binary").getAbsolutePath());
		return layer;
	}

	private String requiredProperty(Properties descriptor, String key, File descriptorFile) {
		String value = descriptor.getProperty(key);
		if (StringUtils.isBlank(value)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("层定义文件%s缺少%s", descriptorFile.getAbsolutePath(), key));
		}
		return value.trim();
	}

	@Override
	public Path makeSolutionLayerDir() {
		return makeDynamicLayerDir("app", "ent");
	}

	@Override
	public Path makeSolutionPluginLayerDir() {
		return makeDynamicLayerDir("plg", "app");
	}

	@Override
	public Path makeExntensionLayerDir() {
		return makeDynamicLayerDir("ext", "plg");
	}

	/**
	 * 在临时目录下生成动态层的层目录和层定义文件，动态层的模型和字节码来自各个方案、插件和扩展
	 */
	private Path makeDynamicLayerDir(String layerName, String lowerLayer) {
		File layerDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getTmpDir(), "layers/" + layerName);
		String descriptor = "name=" + layerName + "\n"
				+ "namespace=dravedor.erp\n"
				+ "version=1.0\n"
				+ "lowerLayer=" + lowerLayer + "\n"
				+ "upperLayer=" + NO_MORE_LAYER + "\n"
				+ "deploymentMode=" + LayerDeploymentMode.Source + "\n";
		try {
			Files.createDirectories(layerDir.toPath());
			Files.write(new File(layerDir, LAYER_DESCRIPTOR).toPath(), descriptor.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ERPException(String.format("生成%s层目录%s错误", layerName, layerDir.getAbsolutePath()), e);
		}
		return layerDir.toPath();
	}
}
