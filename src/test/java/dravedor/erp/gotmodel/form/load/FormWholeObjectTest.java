package dravedor.erp.gotmodel.form.load;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.TestServer;
import dravedor.erp.gotmodel.form.FormTestSession;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.services.GOTService;
import dravedor.erp.gotmodel.userset.form.UserSetFormDAO;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

/** Opening a form with GOTService.loadFormWhole, whole and with the parts the client already has left out. */
public class FormWholeObjectTest {

	private static final String FORM = "demo.40000001";
	private static final String MENU_ITEM = "demo.50000001";

	private static GOTService service;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		service = ObjectContainer.getInstance(GOTService.class);
		// Logging in first makes the setup call below run with u14's token.
		FormTestSession.login("u14", "sales");
		FormTestSession.call(() -> {
			// the grants' table is made on first use; the user's default design and a query named with a space are saved as the client saves them
			ObjectContainer.getInstance(FormAuthorityManager.class).getFormItemAuthorityListByUser("u14", MENU_ITEM);
			// Query and Export designs are saved for query "1" and come back under FORM + "_1",
			// keyed "u14 big orders".
			ObjectContainer.getInstance(UserSetFormDAO.class).saveUserSet("Query", FORM, "1", MENU_ITEM, "u14", "big orders", "<query/>", false);
			ObjectContainer.getInstance(UserSetFormDAO.class).saveUserSet("Export", FORM, "1", MENU_ITEM, "u14", "big orders", "<export/>", false);
			// Saved with no query number and the flag set, this is the design returned as
			// userFormDefault.
			return ObjectContainer.getInstance(UserSetFormDAO.class).saveUserSet("Design", FORM, "", MENU_ITEM, "u14", "mine", "<design/>", true);
		});
		// Grants go in over JDBC only after the call above has made the table.
		try (Connection c = TestServer.connection(); Statement s = c.createStatement()) {
			// A group grant and a user grant: the first appears under "sales", the second under
			// FORM + "_u14".
			s.executeUpdate("insert into sys_formauthority values ('" + MENU_ITEM + "','UserGroup','sales','Amount','ReadOnly')");
			s.executeUpdate("insert into sys_formauthority values ('" + MENU_ITEM + "','User','u14','CustId','Hidden')");
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	@Test
	public void loadFormWholeSendsAllPartsThenLeavesOutThoseWhoseMd5TheClientHas() {
		// A mutable map, because the second request puts in the md5 the first one returned for
		// "sales".
		Map<String, String> groups = new HashMap<>(Collections.singletonMap("sales", ""));
		// The client sends no md5 of any part, so every part comes back with its same flag false.
		FormWholeObject whole = FormTestSession.call(() -> service.loadFormWhole(MENU_ITEM, FORM, "u14", "", "", "", groups));

		assertFalse(whole.sameFormObjectStandard);
		assertTrue(whole.formObjectStandard.formXML.startsWith("<Form id=\"" + FORM + "\""));
		assertEquals(2, whole.formObjectStandard.mapQueryTable.size());
		assertEquals("demo.SalesTable", whole.formObjectStandard.mapQueryTable.get(FORM + "_1").tableName);
		assertEquals("CustTable", whole.formObjectStandard.mapQueryTable.get(FORM + "_1").queryJoins.get(0).aliasName);
		assertEquals(Collections.singletonList("TmpLines"), whole.formObjectStandard.listTmpTable);

		assertFalse(whole.sameFormPrefetchCommandResult);
		CommandResult afterInit = whole.formPrefetchCommandResult.commandResults.get("afterInit");
		// The form's own demoAfterInit command is the last task of the prefetched afterInit
		// result.
		assertEquals("demoAfterInit", afterInit.getTasks().get(afterInit.getTasks().size() - 1).getCmd());
		assertTrue(whole.formPrefetchCommandResult.commandResults.containsKey("beforeInit"));

		assertFalse(whole.sameFormObjectUserSet);
		assertEquals("mine", whole.formObjectUserSet.userFormDefault.name);
		assertEquals("<design/>", whole.formObjectUserSet.userFormDefault.xml);
		assertEquals(Collections.singletonMap("u14 big orders", "<query/>"), whole.formObjectUserSet.mapSelfUserQuery.get(FORM + "_1"));
		assertEquals(Collections.singletonMap("u14 big orders", "<export/>"), whole.formObjectUserSet.mapSelfUserExport.get(FORM + "_1"));

		assertEquals(Boolean.FALSE, whole.mapSameFormObjectAuthority.get("sales"));
		assertEquals("Amount", ((Map<?, ?>) whole.mapFormObjectAuthority.get("sales").listUserGroupAuthority.get(0)).get("formItem"));
		assertEquals("Hidden", ((Map<?, ?>) whole.mapFormObjectAuthority.get(FORM + "_u14").listUserAuthority.get(0)).get("authority"));

		// Sending back each md5 from the first answer makes every part match, so each is flagged
		// same and sent as null.
		groups.put("sales", whole.mapFormObjectAuthority.get("sales").md5);
		FormWholeObject again = FormTestSession.call(() -> service.loadFormWhole(MENU_ITEM, FORM, "u14", whole.formObjectStandard.md5,
				whole.formPrefetchCommandResult.md5, whole.formObjectUserSet.md5, groups));
		assertTrue(again.sameFormObjectStandard);
		assertNull(again.formObjectStandard);
		assertTrue(again.sameFormPrefetchCommandResult);
		assertNull(again.formPrefetchCommandResult);
		assertTrue(again.sameFormObjectUserSet);
		assertNull(again.formObjectUserSet);
		assertEquals(Boolean.TRUE, again.mapSameFormObjectAuthority.get("sales"));
		// A matching group is only flagged in mapSameFormObjectAuthority and left out of
		// mapFormObjectAuthority.
		assertFalse(again.mapFormObjectAuthority.containsKey("sales"));
	}

	@Test
	public void aFormNameWithoutMenuItemOrUserOpensTheFormAloneAndAnUngrantedGroupIsLeftOut() {
		// Opened by its name rather than its id; the XML shows it is the same form as FORM. With
		// no menu item or user there is no user set and no authority map.
		FormWholeObject whole = FormTestSession.call(() -> service.loadFormWhole(null, "demo.SalesForm", null, null, null, null, null));
		assertTrue(whole.formObjectStandard.formXML.startsWith("<Form id=\"" + FORM + "\""));
		assertNull(whole.formObjectUserSet);
		assertNull(whole.mapFormObjectAuthority);

		FormWholeObject ungranted = FormTestSession.call(() -> service.loadFormWhole(MENU_ITEM, FORM, "nobody", null, null, null,
				Collections.singletonMap("clerks", "")));
		assertTrue(ungranted.mapFormObjectAuthority.isEmpty());
		assertNull(ungranted.formObjectUserSet.userFormDefault.xml);
	}
}
