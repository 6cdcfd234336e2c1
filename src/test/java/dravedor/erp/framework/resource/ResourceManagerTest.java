package dravedor.erp.framework.resource;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.TestServer;
import dravedor.erp.framework.data.DataAreaObjectContainer;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

/** ResourceManager's file operations, and the resource, temporary, layer-frontend and upload servlets over HTTP. */
public class ResourceManagerTest {

	/**
	 * A random folder per run keeps runs apart. stop removes the whole tree.
	 */
	private static final String DIR = "sec2-" + UUID.randomUUID();
	private static String token;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		// Registers a session directly in the current data area's manager. Its id is sent as
		// X-Access-Token in the HTTP test.
		UserSession session = new UserSession(SessionType.User, UUID.randomUUID().toString(), "sec2user");
		DataAreaObjectContainer.getCurrentDataAreaInstance(UserSessionManager.class).registerNewSession(session);
		token = session.getUserSessionId();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Guarded so that stop still reaches TestServer.stop when no ResourceManager is
		// registered.
		if (ObjectContainer.getInstance(ResourceManager.class) != null)
			ObjectContainer.getInstance(ResourceManager.class).removeItem(DIR);
		TestServer.stop();
	}

	private static ResourceManager resources() {
		return ObjectContainer.getInstance(ResourceManager.class);
	}

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void listsStoresReadsCopiesMovesAndRemovesUnderTheBaseFolder() {
		// Shadows the class field so each test works in its own subfolder.
		String DIR = ResourceManagerTest.DIR + "/manager";
		resources().putItem(DIR + "/a.txt", bytes("alpha"));
		resources().putItem(DIR + "/sub/b.txt", new ByteArrayInputStream(bytes("beta")));
		// A non-recursive listing returns only the direct file, with its path relative to the base
		// folder. The recursive listing also finds sub/b.txt.
		assertEquals(Arrays.asList(DIR + "/a.txt"), resources().listItems(DIR, false).stream().map(ResourceItem::getPath).collect(Collectors.toList()));
		assertEquals(new HashSet<>(Arrays.asList("a.txt", "b.txt")), resources().listItems(DIR, true).stream().map(ResourceItem::getName).collect(Collectors.toSet()));
		assertArrayEquals(bytes("beta"), resources().getItemBytes(DIR + "/sub/b.txt"));

		resources().copyItem(DIR + "/a.txt", DIR + "/c.txt");
		resources().moveItem(DIR + "/c.txt", DIR + "/sub/d.txt");
		assertFalse(resources().exists(DIR + "/c.txt"));
		assertArrayEquals(bytes("alpha"), resources().getItemBytes(DIR + "/sub/d.txt"));
		// copyItem refuses to overwrite a target that already exists.
		try {
			resources().copyItem(DIR + "/a.txt", DIR + "/sub/d.txt");
			fail("an existing target is refused");
		} catch (IllegalArgumentException e) {
		}
		try {
			resources().putItem("../outside.txt", bytes("x"));
			fail("a path outside the base folder is refused");
		} catch (IllegalArgumentException e) {
		}

		// Removing a folder takes its contents with it. Files beside it stay.
		resources().removeItem(DIR + "/sub");
		assertFalse(resources().exists(DIR + "/sub/b.txt"));
		assertTrue(resources().exists(DIR + "/a.txt"));
	}

	private static HttpURLConnection request(String path, String accessToken, String ifNoneMatch) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(TestServer.url("/DravedorERP" + path)).openConnection();
		if (accessToken != null)
			c.setRequestProperty("X-Access-Token", accessToken);
		if (ifNoneMatch != null)
			c.setRequestProperty("If-None-Match", ifNoneMatch);
		return c;
	}

	private static String body(HttpURLConnection c) throws Exception {
		// HttpURLConnection throws from getInputStream for 4xx and 5xx codes, so the error stream
		// is read instead. That stream can be null when the response has no body.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	@Test
	public void servletsServeListAndStoreFiles() throws Exception {
		String DIR = ResourceManagerTest.DIR + "/http";
		resources().putItem(DIR + "/page.html", bytes("<p>hi</p>"));
		ResourceItem page = resources().listItems(DIR + "/page.html", false).iterator().next();

		JSONObject list = JSON.parseObject(body(request("/resource/list?path=" + DIR, token, null)));
		assertEquals(0, list.getIntValue("errcode"));
		assertEquals(Arrays.asList("page.html"), list.getJSONArray("data"));
		// Without a token, the refusal comes as errcode 403 in the JSON body.
		assertEquals(403, JSON.parseObject(body(request("/resource/list?path=" + DIR, null, null))).getIntValue("errcode"));
		HttpURLConnection file = request("/resource/" + DIR + "/page.html", token, null);
		assertEquals(200, file.getResponseCode());
		// The ETag is "T-9-" followed by the item's lastModified value.
		assertEquals("T-9-" + page.lastModified(), file.getHeaderField("ETag"));
		assertTrue(file.getContentType().startsWith("text/html"));
		assertEquals("<p>hi</p>", body(file));
		assertEquals(403, request("/resource/" + DIR + "/page.html", null, null).getResponseCode());
		// Makes .html files under this folder readable without a token. The pattern is a regular
		// expression matched against the path with a leading slash.
		ResourceUtils.addPublicReadPath("/" + DIR + "/.*\\.html");
		assertEquals(200, request("/resource/" + DIR + "/page.html", null, null).getResponseCode());
		assertEquals(404, request("/resource/" + DIR + "/missing.html", token, null).getResponseCode());

		// /temporary serves files from the framework tmp dir and needs the same token.
		File temporary = new File(FrameworkEnvironment.getTmpDir(), DIR + "/t.txt");
		FileUtils.writeStringToFile(temporary, "temporary", StandardCharsets.UTF_8);
		assertEquals("temporary", body(request("/temporary/" + DIR + "/t.txt", token, null)));
		assertEquals(403, request("/temporary/" + DIR + "/t.txt", null, null).getResponseCode());
		// Deletes the test's folder, DIR/http, from the tmp dir.
		FileUtils.deleteDirectory(temporary.getParentFile());

		// the base layer ent is deployed as Source: its frontend lies under <Dravedor dir>/Project/Client/DravedorERP/layers/ent
		File frontend = new File(FrameworkEnvironment.getDravedorDir(), "Project/Client/DravedorERP/layers/ent/" + DIR + ".js");
		FileUtils.writeStringToFile(frontend, "var sec2 = 1;", StandardCharsets.UTF_8);
		try {
			HttpURLConnection layerFile = request("/layers/ent/" + DIR + ".js", null, null);
			assertEquals("var sec2 = 1;", body(layerFile));
			// Sending the ETag back as If-None-Match gives 304.
			assertEquals(304, request("/layers/ent/" + DIR + ".js", null, layerFile.getHeaderField("ETag")).getResponseCode());
			// An unknown layer name gives 404.
			assertEquals(404, request("/layers/nolayer/" + DIR + ".js", null, null).getResponseCode());
		} finally {
			frontend.delete();
		}

		// {suffix} in the target path is replaced by the uploaded file's extension, so hello.txt
		// is stored as report.txt. The path is URL-encoded because it holds braces and slashes.
		HttpURLConnection upload = request("/upload?path=" + URLEncoder.encode(DIR + "/up/report.{suffix}", "UTF-8"), token, null);
		upload.setDoOutput(true);
		upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=sec2boundary");
		try (OutputStream out = upload.getOutputStream()) {
			// A hand-built multipart body: CRLF line ends, a blank line before the content, and a
			// closing boundary that ends in "--".
			out.write(bytes("--sec2boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"hello.txt\"\r\n"
					+ "Content-Type: text/plain\r\n\r\nhello upload\r\n--sec2boundary--\r\n"));
		}
		assertEquals(200, upload.getResponseCode());
		assertArrayEquals(bytes("hello upload"), resources().getItemBytes(DIR + "/up/report.txt"));

		// a form field beside the one file leaves the file name given in the path
		HttpURLConnection withField = request("/upload?path=" + URLEncoder.encode(DIR + "/up/named.txt", "UTF-8"), token, null);
		withField.setDoOutput(true);
		withField.setRequestProperty("Content-Type", "multipart/form-data; boundary=sec2boundary");
		try (OutputStream out = withField.getOutputStream()) {
			out.write(bytes("--sec2boundary\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nx\r\n"
					+ "--sec2boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"hello.txt\"\r\n"
					+ "Content-Type: text/plain\r\n\r\nnamed upload\r\n--sec2boundary--\r\n"));
		}
		assertEquals(200, withField.getResponseCode());
		assertArrayEquals(bytes("named upload"), resources().getItemBytes(DIR + "/up/named.txt"));
	}
}
