package dravedor.erp.gotmodel.services;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.TestServer;
import dravedor.erp.gotmodel.form.FormTestSession;
import dravedor.erp.gotmodel.userset.global.UserGlobalSetEntity;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;

/** A user's saved form designs, queries, exports, analyses and data sets, and global properties. */
public class UserSettingServiceImplTest {

	/** The client's keys: form[_data source]&menu item. */
	private static final String FORM_KEY = "demo.40000001&demo.50000001";
	/**
	 * The data source key is the form id plus "_1"; settings saved under it are not found under
	 * FORM_KEY.
	 */
	private static final String DS_KEY = "demo.40000001_1&demo.50000001";

	private static UserSettingService service;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		FormTestSession.login("u18", "sales");
		service = ObjectContainer.getInstance(UserSettingService.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	/**
	 * Every service call runs inside the session logged in as u18.
	 */
	private static <T> T call(java.util.function.Supplier<T> command) {
		return FormTestSession.call(command);
	}

	private static void run(Runnable command) {
		FormTestSession.call(() -> {
			command.run();
			return null;
		});
	}

	/** Names of settings as "owner name"; their order follows the database's collation. */
	private static Set<String> set(String... names) {
		return new HashSet<>(Arrays.asList(names));
	}

	@Test
	public void designsAreSavedListedDefaultedLoadedAndDeleted() {
		assertTrue(call(() -> service.saveUserFormDesign(FORM_KEY, "u18", "wide", "<wide/>", false)));
		assertTrue(call(() -> service.saveUserFormDesign(FORM_KEY, "u18", "narrow", "<narrow/>", true)));
		// Designs of "_default" are offered to every user through the WithDefault lists; "other"
		// stands for a different user.
		run(() -> service.saveUserFormDesign(FORM_KEY, "_default", "plain", "<plain/>", false));
		run(() -> service.saveUserFormDesign(FORM_KEY, "other", "theirs", "<theirs/>", false));

		// Only u18's own designs, sorted by name.
		assertEquals(Arrays.asList("u18 narrow", "u18 wide"), call(() -> service.getUserFormDesigns(FORM_KEY, "u18")));
		assertEquals(set("_default plain", "u18 narrow", "u18 wide"), new HashSet<>(call(() -> service.getUserFormDesignsWithDefault(FORM_KEY, "u18"))));
		// All owners count: wide, narrow, plain and theirs.
		assertEquals(4, call(() -> service.getAllFormDesigns(FORM_KEY)).size());
		// narrow was saved with the default flag set.
		assertEquals("<narrow/>", call(() -> service.loadUserDefaultFormDesign(FORM_KEY, "u18")));
		assertEquals("<wide/>", call(() -> service.loadUserFormDesign(FORM_KEY, "u18", "wide")));

		// another user's design as the default; deleting it there takes the default with it
		assertEquals("<theirs/>", call(() -> service.setUserDefaultFormDesign(FORM_KEY, "u18", "other", "theirs")));
		assertEquals("<theirs/>", call(() -> service.loadUserDefaultFormDesign(FORM_KEY, "u18")));
		run(() -> service.deleteUserFormDesign(FORM_KEY, "other", "theirs"));
		assertNull(call(() -> service.loadUserDefaultFormDesign(FORM_KEY, "u18")));

		// The returned design is not needed; this only makes wide the default before it is unset.
		call(() -> service.setUserDefaultFormDesign(FORM_KEY, "u18", "u18", "wide"));
		run(() -> service.unsetUserDefaultFormDesign(FORM_KEY, "u18"));
		assertNull(call(() -> service.loadUserDefaultFormDesign(FORM_KEY, "u18")));
		// Unsetting the default left wide in place, so it still has to be deleted.
		run(() -> service.deleteUserFormDesign(FORM_KEY, "u18", "wide"));
		assertEquals(Collections.singletonList("u18 narrow"), call(() -> service.getUserFormDesigns(FORM_KEY, "u18")));
	}

	@Test
	public void queriesExportsAndAnalysesAreKeptApartPerDataSource() {
		run(() -> service.saveUserFormQuery(DS_KEY, "u18", "mine", "<query/>", true));
		run(() -> service.saveUserFormExport(DS_KEY, "u18", "mine", "<export/>", true));
		// The analysis is saved without the default flag, so there is no default analysis until it
		// is set below.
		run(() -> service.saveUserFormAnalysis(DS_KEY, "u18", "mine", "<analysis/>", false));
		assertEquals("<query/>", call(() -> service.loadUserDefaultFormQuery(DS_KEY, "u18")));
		assertEquals("<export/>", call(() -> service.loadUserDefaultFormExport(DS_KEY, "u18")));
		assertNull(call(() -> service.loadUserDefaultFormAnalysis(DS_KEY, "u18")));
		assertEquals("<analysis/>", call(() -> service.setUserDefaultFormAnalysis(DS_KEY, "u18", "u18", "mine")));
		assertEquals("<analysis/>", call(() -> service.loadUserFormAnalysis(DS_KEY, "u18", "mine")));
		assertEquals(Collections.singletonList("u18 mine"), call(() -> service.getUserFormQueries(DS_KEY, "u18")));
		assertEquals(Collections.singletonList("u18 mine"), call(() -> service.getUserFormExportsWithDefault(DS_KEY, "u18")));
		assertEquals(Collections.singletonList("u18 mine"), call(() -> service.getAllFormAnalysises(DS_KEY)));
		// a query of the data source is not one of the form
		assertTrue(call(() -> service.getUserFormQueries(FORM_KEY, "u18")).isEmpty());

		run(() -> service.unsetUserDefaultFormQuery(DS_KEY, "u18"));
		assertNull(call(() -> service.loadUserDefaultFormQuery(DS_KEY, "u18")));
		assertEquals("<query/>", call(() -> service.loadUserFormQuery(DS_KEY, "u18", "mine")));
		run(() -> service.deleteUserFormQuery(DS_KEY, "u18", "mine"));
		run(() -> service.deleteUserFormExport(DS_KEY, "u18", "mine"));
		run(() -> service.deleteUserFormAnalysis(DS_KEY, "u18", "mine"));
		assertTrue(call(() -> service.getAllFormQueries(DS_KEY)).isEmpty());
		assertNull(call(() -> service.loadUserDefaultFormExport(DS_KEY, "u18")));
		assertNull(call(() -> service.loadUserFormAnalysis(DS_KEY, "u18", "mine")));
	}

	@Test
	public void dataSetsAndGlobalPropertiesArePerUser() {
		run(() -> service.saveUserDateSet("u18", "sales", "{\"a\":1}"));
		run(() -> service.saveUserDateSet("_default", "stock", "{\"b\":2}"));
		assertEquals("{\"a\":1}", call(() -> service.loadUserDataSet("u18", "sales")));
		// loadUserDataSet finds only the user's own sets; stock belongs to "_default".
		assertNull(call(() -> service.loadUserDataSet("u18", "stock")));
		// loadUserDataSet2 also finds the "_default" owner's set.
		assertEquals("{\"b\":2}", call(() -> service.loadUserDataSet2("u18", "stock")));
		assertEquals(set("_default stock", "u18 sales"), new HashSet<>(call(() -> service.getUserDataSet("u18"))));
		// This lists the logged-in user's sets as a JSON object keyed by name, each value a JSON
		// string; the "_default" stock set is left out.
		assertEquals("{\"sales\":\"{\\\"a\\\":1}\"}", call(() -> service.loadUserDataSetSetting()));
		run(() -> service.deleteUserDataSet("u18", "sales"));
		assertNull(call(() -> service.loadUserDataSet("u18", "sales")));

		UserGlobalSetEntity properties = new UserGlobalSetEntity();
		properties.properties.put("theme", "dark");
		assertTrue(call(() -> service.saveUserProperties("u18", properties)));
		assertEquals("dark", call(() -> service.loadUserProperties("u18")).properties.get("theme"));
		// An unknown user gets empty properties, not null.
		assertTrue(call(() -> service.loadUserProperties("nobody")).properties.isEmpty());
	}
}
