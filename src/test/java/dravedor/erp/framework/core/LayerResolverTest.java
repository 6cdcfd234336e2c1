package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;

/** The layer descriptors (layer.properties) LayerResolver refuses, and the chain rules it checks. */
public class LayerResolverTest {

	/**
	 * Sentinel meaning there is no layer below or above.
	 */
	private static final String NONE = "Dravedor_ERP_No_More_Layer";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void refusesBadDescriptors() throws Exception {
		// An empty folder has no layer descriptor at all.
		assertRefused(folder.newFolder(), "不存在任何层定义");

		File root = folder.newFolder();
		// This descriptor has every key except namespace.
		write(root, "sys", "name=sys\nversion=1.0\nlowerLayer=" + NONE + "\nupperLayer=" + NONE + "\ndeploymentMode=Source\n");
		assertRefused(root, "缺少namespace");

		root = folder.newFolder();
		// Only the deploymentMode value differs from an accepted descriptor.
		write(root, "sys", descriptor("sys", NONE, NONE).replace("Source", "Binary"));
		assertRefused(root, "部署模式Binary无效");
	}

	@Test
	public void refusesBrokenChains() throws Exception {
		// Folders a and b both declare a layer named sys.
		assertRefused(root("a", "sys", NONE, "ent", "b", "sys", NONE, "ent"), "存在多个名称为sys的层");
		// Both layers declare no lower layer, so there are two bottoms.
		assertRefused(root("sys", "sys", NONE, "obj", "obj", "obj", NONE, NONE), "必须有且只有一个最底层");
		assertRefused(root("sys", "sys", NONE, "obj"), "sys层的上层obj不存在");
		// The links must agree both ways: sys points up to obj, but obj points down to iny.
		assertRefused(root("sys", "sys", NONE, "obj", "obj", "obj", "iny", NONE), "sys层的上层为obj，但obj层的下层为iny");
		// x and y link only to each other and are never reached from sys.
		assertRefused(root("sys", "sys", NONE, "ent", "ent", "ent", "sys", NONE, "x", "x", "y", NONE, "y", "y", "x", NONE),
				"层[x, y]不在层链中");
		// the solution layer app goes on top of ent only
		assertRefused(root("sys", "sys", NONE, "obj", "obj", "obj", "sys", NONE), "当前层非ent层");
	}

	/** A layers root from groups of (folder, name, lowerLayer, upperLayer). */
	private File root(String... layers) throws Exception {
		File root = folder.newFolder();
		// Arguments come in groups of four; a count that is not a multiple of four fails with an
		// index error.
		for (int i = 0; i < layers.length; i += 4) {
			write(root, layers[i], descriptor(layers[i + 1], layers[i + 2], layers[i + 3]));
		}
		return root;
	}

	private static String descriptor(String name, String lower, String upper) {
		return "name=" + name + "\nnamespace=dravedor.erp\nversion=1.0\nlowerLayer=" + lower + "\nupperLayer=" + upper
				+ "\ndeploymentMode=Source\n";
	}

	private static void write(File root, String dir, String text) throws Exception {
		FileUtils.writeStringToFile(new File(root, dir + "/" + LayerResolverImpl.LAYER_DESCRIPTOR), text, StandardCharsets.UTF_8);
	}

	private static void assertRefused(File root, String message) throws Exception {
		try {
			new LayerResolverImpl().resolveLayers(root.getAbsolutePath());
			fail("accepted: " + message);
		} catch (ERPException e) {
			// Matching is on a message substring, so rewording the resolver's errors breaks these
			// tests.
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
