package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.TestServer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.gotnode.dynamic.FormItemRegistry;
import dravedor.erp.gotmodel.gotnode.dynamic.InnerNodeDefinitionImpl;
import dravedor.erp.gotmodel.gotnode.dynamic.form.FormItemDefinition;
import dravedor.erp.gotmodel.gotnode.dynamic.form.FormItemMethod;
import dravedor.erp.gotmodel.services.GOTService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

/** A form item registered at run time joins the loaded form's model and XML, and stays through a form reload. */
public class FormItemRegistryTest {

	private static final String FORM = "demo.40000001";

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// Set once for the test thread so container lookups resolve the layer's classes.
		Thread.currentThread().setContextClassLoader(ClassUtils.getCurrentLayerClassLoader());
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	@Test
	public void registeredItemJoinsTheFormAndSurvivesReInitForm() {
		// Item "90" goes under item "1", which the model names "Header".
		ObjectContainer.getInstance(FormItemRegistry.class).registerFormItem(new TextItem("90", "Note", "1"));
		assertNote();
		// The reload rebuilds the form. The second check shows the item is applied again and the
		// registry still holds it once.
		ObjectContainer.getInstance(GOTService.class).reInitForm(FORM);
		assertNote();
		assertEquals(1, ObjectContainer.getInstance(FormItemRegistry.class).getFormItems(FORM).size());
	}

	@Test
	public void anItemClashingWithTheFormIsRefusedAndNotKept() {
		try {
			// Id "2" already exists in the form, so registration is refused with a message naming
			// @id.
			ObjectContainer.getInstance(FormItemRegistry.class).registerFormItem(new TextItem("2", "Clash", null));
			fail();
		} catch (ERPException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("@id"));
		}
		assertNull(ObjectContainer.getInstance(GOTManager.class).getForm(FORM).getFormDesign().getFormItemByName("Clash"));
		// A reload still succeeds, so the refused item was not kept for the next build either.
		assertTrue(ObjectContainer.getInstance(GOTService.class).reInitForm(FORM));
	}

	private static void assertNote() {
		GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(FORM);
		GOT_Form.FormDesign.FormItem note = form.getFormDesign().getFormItem("90");
		assertEquals("Note", note.getName());
		assertEquals("Header", note.getParentFormItem().getName());
		assertTrue(form.getEntityXml(), form.getEntityXml().contains("<FormItem id=\"90\" name=\"Note\""));
	}

	/** A Text item of the demo solution under the given parent item. */
	private static class TextItem extends InnerNodeDefinitionImpl implements FormItemDefinition {
		TextItem(String id, String name, String parentId) {
			// FORM is the entity id, which getFormId hands back as the owning form.
			super(FORM, id, name);
			setParentId(parentId);
			addProperty("Label", name);
		}

		@Override
		public String getFormId() {
			return getEntityId();
		}

		@Override
		public FormItemType getFormItemType() {
			return FormItemType.Text;
		}

		@Override
		public List<FormItemDefinition> getChildFormItemDefinitions() {
			return Collections.emptyList();
		}

		@Override
		public List<FormItemMethod> getFormItemMethods() {
			return Collections.emptyList();
		}

		@Override
		public String getSolutionName() {
			return "demo";
		}
	}
}
