package dravedor.erp.gotmodel.gotnode;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.SolutionLoaderManager;
import dravedor.erp.framework.core.TestServer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.gotnode.dynamic.MenuRegistry;
import dravedor.erp.gotmodel.gotnode.dynamic.menu.MenuSubDefinition;
import dravedor.erp.gotmodel.services.GOTService;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.*;

/** A menu node registered at run time joins the loaded menu's model, XML and the client's main menu. */
public class MenuRegistryTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	@Test
	public void registeredMenuSubJoinsTheMenuAndTheMainMenu() {
		MenuSubDefinition reports = new MenuSubDefinition("demo.60000001", "9", "Reports");
		reports.getProperty("Label").setValue("Reports");
		ObjectContainer.getInstance(MenuRegistry.class).register(reports);

		GOT_Menu menu = ObjectContainer.getInstance(GOTManager.class).getMenu("demo.60000001");
		assertEquals("Reports", menu.getMenuNode("9").getName());
		assertSame(menu.getMenuNode("9"), menu.getMenuNodeByName("Reports"));
		assertTrue(menu.getEntityXml(), menu.getEntityXml().contains("<MenuSub id=\"9\" name=\"Reports\""));
		JSONArray nodes = JSON.parseObject(ObjectContainer.getInstance(GOTService.class).getMainMenu("demo"))
				.getJSONArray("children").getJSONObject(0).getJSONArray("children");
		assertEquals("Orders", nodes.getJSONObject(0).getString("name"));
		assertEquals("Reports", nodes.getJSONObject(1).getJSONObject("Properties").getJSONObject("Label").getString("V"));
	}

	@Test
	public void aNodeAskedFirstIsFirstInTheModelAndInTheXml() throws Exception {
		MenuSubDefinition lead = new MenuSubDefinition("demo.60000001", "7", "Lead") {
			@Override
			public String getParentId() {
				return "1";
			}

			@Override
			public String getPrevSiblingId() {
				return "-1";
			}
		};
		lead.getProperty("Label").setValue("Lead");
		ObjectContainer.getInstance(MenuRegistry.class).register(lead);

		GOT_Menu menu = ObjectContainer.getInstance(GOTManager.class).getMenu("demo.60000001");
		assertEquals("Lead", ((GOT_Menu.MenuSub) menu.getMenuNode("1")).nodes.get(0).getName());
		List<Element> orders = DocumentHelper.parseText(menu.getEntityXml()).getRootElement().element("MenuSub").elements();
		assertEquals("Properties", orders.get(0).getName());
		assertEquals("Lead", orders.get(1).attributeValue("name"));
	}

	@Test
	public void aNodeAskedAfterANestedSiblingWithoutParentFollowsItInTheModelAsInTheXml() throws Exception {
		MenuSubDefinition quotes = new MenuSubDefinition("demo.60000001", "6", "Quotes") {
			@Override
			public String getPrevSiblingId() {
				return "2";
			}
		};
		quotes.getProperty("Label").setValue("Quotes");
		ObjectContainer.getInstance(MenuRegistry.class).register(quotes);

		GOT_Menu menu = ObjectContainer.getInstance(GOTManager.class).getMenu("demo.60000001");
		List<GOT_Menu.MenuNode> orders = ((GOT_Menu.MenuSub) menu.getMenuNode("1")).nodes;
		assertEquals("Quotes", orders.get(orders.indexOf(menu.getMenuNode("2")) + 1).getName());
		Element salesOrders = (Element) DocumentHelper.parseText(menu.getEntityXml()).selectSingleNode("//*[@id='2']");
		List<Element> xmlOrders = salesOrders.getParent().elements();
		assertEquals("Quotes", xmlOrders.get(xmlOrders.indexOf(salesOrders) + 1).attributeValue("name"));
	}

	@Test
	public void nodesOfAnUnloadedSolutionAreDroppedAndDoNotComeBackOnReload() {
		MenuSubDefinition archive = new MenuSubDefinition("demo.60000001", "8", "Archive");
		archive.getProperty("Label").setValue("Archive");
		ObjectContainer.getInstance(MenuRegistry.class).register(archive);
		ObjectContainer.getInstance(SolutionLoaderManager.class).unloadSolution("demo");
		ObjectContainer.getInstance(SolutionLoaderManager.class).loadSolution("demo");
		ObjectContainer.getInstance(GOTService.class).reInitSolution("demo");
		assertNull(ObjectContainer.getInstance(GOTManager.class).getMenu("demo.60000001").getMenuNodeByName("Archive"));
	}

	@Test
	public void aNodeClashingWithTheMenuIsRefusedAndNotKept() {
		try {
			ObjectContainer.getInstance(MenuRegistry.class).register(new MenuSubDefinition("demo.60000001", "1", "Other"));
			fail();
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("@id"));
		}
		ObjectContainer.getInstance(GOTService.class).reInitSolution("demo");
		assertNull(ObjectContainer.getInstance(GOTManager.class).getMenu("demo.60000001").getMenuNodeByName("Other"));
	}
}
