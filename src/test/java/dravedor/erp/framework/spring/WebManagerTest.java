package dravedor.erp.framework.spring;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServletContextManager;
import dravedor.erp.framework.core.TestServer;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.message.MessageObject;
import dravedor.erp.framework.message.MessageRun;
import dravedor.erp.framework.security.SessionType;
import dravedor.erp.framework.security.UserSession;
import dravedor.erp.framework.security.UserSessionManager;
import dravedor.erp.gotmodel.util.DravedorFormUtils;
import dravedor.erp.layers.ent.web.EchoEndpoint;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/** Spring controllers under /web, the layer websocket endpoints, /websocket_erp with server pushes, the /ws proxy. */
public class WebManagerTest {

	/**
	 * TestServer.start is called by every test class; the server is shared by all tests in this
	 * class and stopped once after the last one.
	 */
	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	@Test
	public void solutionControllerAndLayerEndpointAnswer() throws Exception {
		try (InputStream in = new URL(TestServer.url("/web/apps/demo/hello?name=x")).openStream()) {
			assertEquals("demo says hello x", IOUtils.toString(in, "UTF-8"));
		}
		Client echo = new Client("/echo");
		echo.session.getBasicRemote().sendText("hi");
		assertEquals("echo hi", echo.next());
		echo.session.close();
	}

	@Test
	public void websocketErpEchoesHeartBeatAndPushesReachTheSessionsSocket() throws Exception {
		UserSession user = new UserSession(SessionType.User, UUID.randomUUID().toString(), "alice");
		// This property sets the session's data area, and the pushes below rely on it; it is set
		// before the session is registered.
		user.setProperty("Dravedor_ERP_Data_Area", "dynamic");
		DataAreaHelper.getInstance(UserSessionManager.class).registerNewSession(user);
		// The session must be registered before connecting. Its id, passed as X-Access-Token, ties
		// this socket to the session, so pushes addressed to that id arrive here.
		Client client = new Client("/websocket_erp?X-Access-Token=" + user.getUserSessionId());
		client.session.getBasicRemote().sendText("HeartBeat");
		assertEquals("HeartBeat", client.next());

		// callFormCmd delivers the command to the session's socket as JSON, with the message type,
		// menu item and method name.
		DravedorFormUtils.callFormCmd(user.getUserSessionId(), "demo.50000001", "caller", "refresh", "{}");
		JSONObject command = JSON.parseObject(client.next());
		assertEquals("callFormCmd", command.getString("messageType"));
		assertEquals("demo.50000001", command.getString("menuItemId"));
		assertEquals("refresh", command.getString("methodName"));

		MessageObject message = new MessageObject();
		message.type = "ProgressBar";
		message.body = "50";
		// This send names "bob" while the session belongs to "alice". It is expected to be
		// dropped, so only the second send may reach the socket.
		MessageRun.sendMessage("bob", user.getUserSessionId(), message);
		MessageRun.sendMessage("alice", user.getUserSessionId(), message);
		assertEquals("ProgressBar", JSON.parseObject(client.next()).getString("type"));
		// A 200 ms wait is enough to catch a stray copy of the ProgressBar message without slowing
		// the test much.
		assertNull(client.messages.poll(200, TimeUnit.MILLISECONDS));
		client.session.close();
	}

	@Test
	public void wsDispatchesToAProxiedEndpointAndClosesAnUnknownPath() throws Exception {
		// what WebManager does with a layer @ServerEndpoint when dravedor.framework.web.websocket.proxy is true
		ObjectContainer.getInstance(ServletContextManager.class).addServerEndpoint(EchoEndpoint.class, true);
		Client proxied = new Client("/ws?wspath=/echo");
		proxied.session.getBasicRemote().sendText("hi");
		assertEquals("echo hi", proxied.next());
		proxied.session.close();

		Client unknown = new Client("/ws?wspath=/nosuch");
		// An unknown wspath still completes the handshake; the server then closes the socket, and
		// the close reason arrives through onClose.
		assertNotNull(unknown.closed.poll(5, TimeUnit.SECONDS));
	}

	/** A javax.websocket client connection collecting the text messages it receives. */
	private static class Client extends Endpoint {
		final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
		final BlockingQueue<CloseReason> closed = new LinkedBlockingQueue<>();
		final Session session;

		Client(String path) throws Exception {
			// TestServer.url answers an http URL; swapping the scheme gives the ws address of the
			// same server.
			session = ContainerProvider.getWebSocketContainer().connectToServer(this, ClientEndpointConfig.Builder.create().build(),
					URI.create(TestServer.url(path).replace("http:", "ws:")));
		}

		@Override
		public void onOpen(Session session, EndpointConfig config) {
			// The handler is registered in onOpen, so it is in place before the first server
			// message can be delivered.
			session.addMessageHandler(new MessageHandler.Whole<String>() {
				@Override
				public void onMessage(String message) {
					messages.add(message);
				}
			});
		}

		@Override
		public void onClose(Session session, CloseReason closeReason) {
			closed.add(closeReason);
		}

		/**
		 * Fails the test after 5 s instead of blocking when no message comes.
		 */
		String next() throws InterruptedException {
			String message = messages.poll(5, TimeUnit.SECONDS);
			assertNotNull("no message within 5 s", message);
			return message;
		}
	}
}
