package dravedor.erp.framework.core;

import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;
import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.SolutionLoadedEvent;
import dravedor.erp.framework.event.SolutionUnLoadedEvent;
import dravedor.erp.framework.event.SolutionUnLoadingEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

/** The test solution demo, its plugin demoplg and its extension loaded at start, unloaded and loaded again. */
public class SolutionLoaderManagerTest {

	/**
	 * A synchronized list, so the listener's appends and the test's reads do not race.
	 */
	private static final List<String> events = Collections.synchronizedList(new ArrayList<>());

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// The listener is added after start, so start-time loads are not recorded; each test
		// clears the list before acting.
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<ApplicationEvent>() {
			@Override
			public void onApplicationEvent(ApplicationEvent event) {
				if (event instanceof SolutionLoadedEvent) {
					events.add("loaded " + ((SolutionLoadedEvent) event).getSolutinName());
				} else if (event instanceof SolutionUnLoadingEvent) {
					events.add("unloading " + ((SolutionUnLoadingEvent) event).getSolutinName());
				} else if (event instanceof SolutionUnLoadedEvent) {
					events.add("unloaded " + ((SolutionUnLoadedEvent) event).getSolutinName() + " " + ((SolutionUnLoadedEvent) event).getSolutionPluginNames());
				}
			}
		});
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	@Test
	public void unloadTakesTheSolutionOutAndLoadBringsItBackWithPluginAndExtension() throws Exception {
		SolutionLoaderManager loader = ObjectContainer.getInstance(SolutionLoaderManager.class);
		GOTManager got = ObjectContainer.getInstance(GOTManager.class);
		assertLoaded();

		events.clear();
		loader.unloadSolution("demo");
		assertFalse(ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists("demo"));
		assertNull(got.getTable("demo.30000001"));
		assertNull(got.getForm("demo.40000001"));
		assertNull(got.getClass("demoplg.80000001"));
		// The solution's Application, plugin and extension mark themselves destroyed through
		// system properties.
		assertEquals("destroyed", System.getProperty("demo.application"));
		assertEquals("destroyed", System.getProperty("demoplg.plugin"));
		assertEquals("destroyed", System.getProperty("demo.extension"));
		// Unloading removes the solution's loader from the app layer's class loader.
		assertNull(ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app").getAppClassLoader("demo"));
		// unloading comes before unloaded, and unloaded names the plugins removed along with the
		// solution.
		assertEquals(Arrays.asList("unloading demo", "unloaded demo [demoplg]"), events);

		events.clear();
		// Cleared so that the value can only come from the reloaded listener.
		System.clearProperty("demo.listened");
		loader.loadSolution("demo");
		assertEquals(Arrays.asList("loaded demo"), events);
		// only the listener of the new Application hears it: the unloaded one's is gone with its class loader
		assertEquals("demo;", System.getProperty("demo.listened"));
		assertLoaded();
	}

	@Test
	public void loadingALoadedSolutionIsRefusedAndLeavesItLoaded() throws Exception {
		events.clear();
		try {
			ObjectContainer.getInstance(SolutionLoaderManager.class).loadSolution("demo");
			fail();
		} catch (ERPException e) {
			// The refusal arrives as the cause wrapped inside the ERPException.
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("已经存在"));
		}
		// A refused load publishes no events.
		assertEquals(Collections.emptyList(), events);
		assertLoaded();
	}

	@Test
	public void loadingAMissingSolutionFailsAndLeavesTheOthers() {
		try {
			ObjectContainer.getInstance(SolutionLoaderManager.class).loadSolution("nosuch");
			fail();
		} catch (ERPException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("nosuch"));
		}
		// A failed load leaves the solutions already loaded in place.
		assertTrue(ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists("demo"));
	}

	@Test
	public void aPluginDataSourceAfterTheLastOneIsAddedAtTheEnd() throws Exception {
		Element form = DocumentHelper.parseText("<Form id=\"f\"><FormDataSources><FormDataSource id=\"1\"/><FormDataSource id=\"2\"/></FormDataSources></Form>").getRootElement();
		Element plugin = DocumentHelper.parseText("<Form id=\"f\"><FormDataSources><FormDataSource id=\"1\"/><FormDataSource id=\"2\"/>"
				+ "<FormDataSource id=\"3\" createdLayer=\"plg\" modifiedLayer=\"plg\"/></FormDataSources></Form>").getRootElement();
		// The plugin's form is merged into form in place; data source 3, created in the plg layer,
		// is added after 2.
		ObjectContainer.getInstance(SolutionEntityCombiner.class).combineEntity(form, plugin);
		List<String> ids = new ArrayList<>();
		for (Object ds : form.selectNodes("./FormDataSources/FormDataSource")) {
			ids.add(((Element) ds).attributeValue("id"));
		}
		assertEquals(Arrays.asList("1", "2", "3"), ids);
	}

	/** Descriptor, class loaders, entities, Application/plugin/extension run, and the plugin's aspects woven. */
	private static void assertLoaded() throws Exception {
		assertEquals("1.0", ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution("demo").getSolutionVersion());
		GOTManager got = ObjectContainer.getInstance(GOTManager.class);
		assertEquals("demo.CustTable", got.getTable("demo.30000001").getName());
		assertEquals("demoplg.DemoCalcAspect", got.getClass("demoplg.80000001").getName());
		assertEquals("initialized", System.getProperty("demo.application"));
		assertEquals("initialized", System.getProperty("demoplg.plugin"));
		assertEquals("initialized", System.getProperty("demo.extension"));
		// The extension class is defined by the extension loader itself, not by a parent loader.
		assertSame(ClassUtils.getSolutionExtensionClassLoader("demo"),
				ClassUtils.getSolutionExtensionClassLoader("demo").loadClass("demo.layers.ext.core.Extension").getClassLoader());

		Class<?> calc = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Class, "demo.DemoCalc");
		// DemoCalc is found through the layer locator but defined by the solution's class loader.
		assertSame(ClassUtils.getSolutionClassLoader("demo"), calc.getClassLoader());
		Object instance = calc.getMethod("newInstance").invoke(null);
		List<String> trail = new ArrayList<>();
		assertEquals("Hello Bob", calc.getMethod("greet", List.class, String.class).invoke(instance, trail, "Bob"));
		// The plugin's aspect runs before and after greet.
		assertEquals(Arrays.asList("before", "greet", "after"), trail);
		assertEquals(15, calc.getMethod("twice", int.class).invoke(instance, 5));
	}
}
