package dravedor.erp.framework.core;

import dravedor.erp.framework.core.solution.SolutionLayer;
import dravedor.erp.layers.sys.classes.LayerProbe;
import org.apache.log4j.Level;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** The layer chain sys, obj, iny, ent, app, plg, ext, one class loader each, and a layered class found top-down. */
public class LayerManagerTest {

	/** What the base layers' Layer classes (dravedor.layers.<L>.core.Layer) log at start. */
	private static final StringWriter layerLog = new StringWriter();

	@BeforeClass
	public static void start() throws Exception {
		// The level and appender are set before start, so the layers' initialize messages are
		// captured.
		org.apache.log4j.Logger.getLogger("dravedor.layers").setLevel(Level.DEBUG);
		org.apache.log4j.Logger.getLogger("dravedor.layers").addAppender(new WriterAppender(new SimpleLayout(), layerLog));
		TestServer.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	@Test
	public void layersResolveInOrderWithTheirClassLoadersAndLayeredClassesComeFromTheTopmostLayer() {
		LayerDefinationManager definitions = ObjectContainer.getInstance(LayerDefinationManager.class);
		ClassLoaderManager loaders = ObjectContainer.getInstance(ClassLoaderManager.class);
		LayerManager layers = ObjectContainer.getInstance(LayerManager.class);
		List<String> chain = new ArrayList<>();
		ClassLoader lowerLoader = loaders.getFrameworkClassLoader();
		// The loop walks up from the root through upperLayer until it meets the no-more-layer
		// sentinel.
		for (LayerDefination layer = definitions.getRootLayer(); ; layer = definitions.getLayer(layer.getUpperLayer())) {
			String name = layer.getLayerName();
			// A layer's level is its position in the chain, with the root at 0.
			assertEquals(chain.size(), definitions.getLayerLevel(name));
			chain.add(name);
			LayerClassLoader loader = loaders.getLayerClassLoader(name);
			assertEquals(name, loader.getLayerName());
			// Each layer loader's parent is the loader of the layer below; the root's parent is
			// the framework loader.
			assertSame(name, lowerLoader, loader.getParent());
			lowerLoader = loader;
			if ("Dravedor_ERP_No_More_Layer".equals(layer.getUpperLayer())) {
				break;
			}
		}
		assertEquals(Arrays.asList("sys", "obj", "iny", "ent", "app", "plg", "ext"), chain);
		// The current layer is the topmost one.
		assertEquals("ext", layers.getCurrentLayer().getLayerName());
		for (String base : new String[] { "sys", "obj", "iny", "ent" }) {
			assertEquals("dravedor.erp.layers." + base + ".core.Layer", layers.getLayer(base).getClass().getName());
			assertTrue(layerLog.toString(), layerLog.toString().contains(base + "层初始化完成"));
		}
		// app is created as a SolutionLayer, not one of the base Layer classes.
		assertTrue(layers.getLayer("app") instanceof SolutionLayer);

		// asked for by its sys-layer name, a class that stands only in the ent layer's binary/classes: the ent loader's
		Class<?> probe = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass("dravedor.erp.layers.sys.classes.BinaryProbe");
		assertEquals("dravedor.erp.layers.ent.classes.BinaryProbe", probe.getName());
		assertSame(loaders.getLayerClassLoader("ent"), probe.getClassLoader());
		// The class found in ent still implements the sys-layer type LayerProbe.
		assertTrue(LayerProbe.class.isAssignableFrom(probe));
	}
}
