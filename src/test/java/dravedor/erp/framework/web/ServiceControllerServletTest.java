package dravedor.erp.framework.web;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import dravedor.erp.framework.core.TestServer;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;

/** POST request=&lt;Command JSON&gt; to /DravedorERP answers the JSON envelope. */
public class ServiceControllerServletTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	@Test
	public void aServiceCallIsRefusedByTheLicenceAndAMalformedRequestByTheProtocol() throws Exception {
		JSONObject refused = post("{\"classType\":\"service\",\"className\":\"dravedor.erp.gotmodel.services.GOTService\","
				+ "\"methodName\":\"getMainMenu\",\"argType\":[],\"argValue\":[]}");
		assertEquals(1, refused.getIntValue("status"));
		assertTrue(refused.getString("msg"), refused.getString("msg").startsWith("Invoke failed: 许可证无效"));
		// A refused call carries no result.
		assertNull(refused.get("result"));

		// A truncated JSON request is answered with status 1 and the protocol message, not an HTTP
		// error.
		JSONObject malformed = post("{\"classType\":");
		assertEquals(1, malformed.getIntValue("status"));
		assertEquals("客户端传入的request数据结构不符合通信规范！", malformed.getString("msg"));
	}

	/** Posts request=<request> to /DravedorERP and parses the envelope. */
	public static JSONObject post(String request) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.url("/DravedorERP")).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		// The command travels as a form field; URL-encoding keeps its quotes, braces and non-ASCII
		// text intact.
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("request=" + URLEncoder.encode(request, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		// Refused and malformed calls both answer HTTP 200; the failure is reported in the
		// envelope's status field.
		assertEquals(200, connection.getResponseCode());
		// Spaces are removed and case folded, so "application/json; charset=UTF-8" and similar
		// spellings match.
		assertEquals("application/json;charset=utf-8", connection.getContentType().replace(" ", "").toLowerCase());
		return JSON.parseObject(IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8));
	}
}
