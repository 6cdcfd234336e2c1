package dravedor.erp.gotmodel.services;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.TestServer;
import dravedor.erp.framework.resource.ResourceManager;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.*;

/** Attachments created, listed, counted, renamed and deleted in the resource store; a batch download zipped into the temp folder. */
public class AttachmentServiceTest {

	/**
	 * A random owner keeps each run's folder apart from attachments left in the shared resource
	 * store by earlier runs.
	 */
	private static final String OWNER = "sec2-" + UUID.randomUUID();
	private static final String DIR = "attachments/" + OWNER;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		// The owner's folder is removed only while the container still hands out a
		// ResourceManager.
		if (ObjectContainer.getInstance(ResourceManager.class) != null)
			ObjectContainer.getInstance(ResourceManager.class).removeItem(DIR);
		TestServer.stop();
	}

	@Test
	public void attachmentsAreManagedAndBatchDownloadedAsAZip() throws Exception {
		AttachmentService attachments = ObjectContainer.getInstance(AttachmentService.class);
		assertTrue(attachments.createFile(DIR + "/a.txt", "alpha".getBytes(StandardCharsets.UTF_8)));
		assertTrue(attachments.createFile(DIR + "/b.txt", "beta".getBytes(StandardCharsets.UTF_8)));
		assertTrue(attachments.renameFile(DIR + "/b.txt", "c.txt"));
		// b.txt was renamed away on the line above, so the source no longer exists.
		assertFalse("renaming a missing attachment fails", attachments.renameFile(DIR + "/b.txt", "d.txt"));
		assertEquals(new HashSet<>(Arrays.asList("a.txt", "c.txt")), new HashSet<>(attachments.listAttachments(OWNER)));
		assertEquals(2, attachments.sizeOfAttachments(OWNER));

		String zip = attachments.batchDownload(DIR, Arrays.asList("a.txt", "c.txt"));
		// The zip is returned as a path relative to the tmp dir: "@tmp/", a 36-character UUID
		// folder, then a numeric file name.
		assertTrue(zip, zip.matches("@tmp/[0-9a-f-]{36}/\\d+\\.zip"));
		File zipFile = new File(FrameworkEnvironment.getTmpDir(), zip.substring("@tmp/".length()));
		Map<String, String> entries = new HashMap<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				entries.put(entry.getName(), IOUtils.toString(in, StandardCharsets.UTF_8));
			}
		} finally {
			// The whole UUID folder is deleted, not just the zip, even when reading the entries
			// fails.
			FileUtils.deleteDirectory(zipFile.getParentFile());
		}
		assertEquals("alpha", entries.get("a.txt"));
		// The renamed file keeps its content, so c.txt still holds "beta".
		assertEquals("beta", entries.get("c.txt"));
		assertEquals(2, entries.size());

		assertTrue(attachments.deleteFile(DIR + "/a.txt"));
		assertEquals(Arrays.asList("c.txt"), attachments.listAttachments(OWNER));
	}
}
