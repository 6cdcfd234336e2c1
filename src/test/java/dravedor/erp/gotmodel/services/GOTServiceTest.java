package dravedor.erp.gotmodel.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.TestServer;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.core.Relation1N;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.zip.GZIPInputStream;

import static org.junit.Assert.*;

/** The model the client downloads from GOTService, and the reloads that pick up a changed model file. */
public class GOTServiceTest {

	private static GOTService service;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		service = ObjectContainer.getInstance(GOTService.class);
		// as ServiceDispatcher does before a service call: the table mappings load the record classes through it
		Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	@Test
	public void clientGetsTheModelMainMenuFormAndRelations() throws Exception {
		// getGOT returns the model as gzip-compressed UTF-8 JSON.
		JSONObject got = JSON.parseObject(IOUtils.toString(new GZIPInputStream(new ByteArrayInputStream(service.getGOT())), "UTF-8"));
		JSONObject dictionary = got.getJSONObject("DataDictionary");
		assertEquals("Customer group", dictionary.getJSONObject("Enums").getJSONObject("demo.CustGroup")
				.getJSONObject("Properties").getJSONObject("Label").getString("V"));
		// The data type's first child points through refentityid to the customer table's id.
		assertEquals("demo.30000001", dictionary.getJSONObject("DataTypes").getJSONObject("demo.CustId")
				.getJSONArray("children").getJSONObject(0).getJSONObject("Properties").getJSONObject("Table").getString("refentityid"));
		assertEquals("demo.30000002", dictionary.getJSONObject("Tables").getJSONObject("demo.SalesTable").getString("id"));
		assertEquals("demo.50000001", got.getJSONObject("MenuItems").getJSONObject("demo.SalesOrders").getString("id"));
		assertEquals("demo.60000001", got.getJSONObject("Menus").getJSONObject("demo.SalesMenu").getString("id"));

		// the main menu puts the menu item itself in the place of the menu's reference to it
		JSONObject menu = JSON.parseObject(service.getMainMenu("demo")).getJSONArray("children").getJSONObject(0);
		assertEquals("demo.60000001", menu.getString("id"));
		JSONObject item = menu.getJSONArray("children").getJSONObject(0).getJSONArray("children").getJSONObject(0);
		assertEquals("demo.50000001", item.getString("id"));
		// idInMenu comes from the menu's reference to the item, while id and Label come from the
		// item itself.
		assertEquals("2", item.getString("idInMenu"));
		assertEquals("Sales orders", item.getJSONObject("Properties").getJSONObject("Label").getString("V"));

		assertTrue(service.getFormByName("demo.SalesForm").startsWith("<Form id=\"demo.40000001\""));

		List<Relation1N> relations = service.getAllRelations();
		// The demo model has exactly one relation: CustTable on the one side, SalesTable on the
		// many side.
		assertEquals(1, relations.size());
		assertEquals("demo.CustTable", relations.get(0).name);
		assertEquals("demo.SalesTable", relations.get(0).Nname);
	}

	@Test
	public void reInitFormPicksUpTheChangedFormFile() throws Exception {
		// reInitForm takes the form's id, not its name.
		editModelFile("forms/demo.SalesForm.xml", "<Value>Sales orders</Value>", "<Value>Orders changed</Value>", () -> assertTrue(service.reInitForm("demo.40000001")), () -> {
			assertEquals("Orders changed", ObjectContainer.getInstance(GOTManager.class).getForm("demo.40000001").getLabel());
			assertTrue(service.getFormByName("demo.SalesForm").contains("Orders changed"));
		});
	}

	@Test
	public void reInitSolutionPicksUpTheChangedMenuItemFile() throws Exception {
		editModelFile("menuitems/demo.SalesOrders.xml", "<Value>Sales orders</Value>", "<Value>Item changed</Value>", () -> service.reInitSolution("demo"), () -> {
			assertEquals("Item changed", ObjectContainer.getInstance(GOTManager.class).getMenuItem("demo.50000001").getLabel());
			assertTrue(service.getMainMenu("demo").contains("Item changed"));
		});
	}

	@Test
	public void reInitGOTPicksUpTheChangedEnumFile() throws Exception {
		editModelFile("datadictionary/enums/demo.CustGroup.xml", "Customer group", "Group changed", () -> service.reInitGOT(false), () -> {
			assertEquals("Group changed", ObjectContainer.getInstance(GOTManager.class).getEnum("demo.10000001").getLabel());
			// A class of the demoplg solution must still be there after the whole model is
			// reloaded.
			assertNotNull(ObjectContainer.getInstance(GOTManager.class).getClass("demoplg.80000001"));
			// the server runs, so the model the client downloads is rebuilt too
			assertTrue(IOUtils.toString(new GZIPInputStream(new ByteArrayInputStream(service.getGOT())), "UTF-8").contains("Group changed"));
		});
	}

	/**
	 * Unlike Runnable, this lets the reload and check steps throw checked exceptions.
	 */
	private interface Check {
		void run() throws Exception;
	}

	/** Changes a model file of the demo solution in the test container, reloads, checks; then restores the file and reloads. */
	private static void editModelFile(String path, String from, String to, Check reload, Check check) throws Exception {
		// Only the test container's copy of the model is edited.
		File file = new File(TestServer.containerDir(), "WEB-INF/solutions/demo/model/got/" + path);
		String original = FileUtils.readFileToString(file, "UTF-8");
		// If the marker text were gone, replace would change nothing and the check would run
		// against the unchanged model.
		assertTrue(original.contains(from));
		FileUtils.writeStringToFile(file, original.replace(from, to), "UTF-8");
		try {
			reload.run();
			check.run();
		} finally {
			// The restore and the second reload sit in finally, so later tests see the original
			// model even when the check fails.
			FileUtils.writeStringToFile(file, original, "UTF-8");
			reload.run();
		}
	}
}
