package dravedor.erp.layers.ent.web;

import dravedor.erp.framework.spring.Authorize;
import dravedor.erp.framework.spring.AuthorizePolicy;

import javax.websocket.OnMessage;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;
import java.io.IOException;

/** A layer web component of the ent layer (test class path): WebManager registers it at /echo, or behind /ws when proxied. */
@Authorize(policy = AuthorizePolicy.Anonymous)
@ServerEndpoint("/echo")
public class EchoEndpoint {

	/**
	 * Replies on the same session with "echo " followed by the message, one reply for each message
	 * received.
	 */
	@OnMessage
	public void onMessage(String message, Session session) throws IOException {
		session.getBasicRemote().sendText("echo " + message);
	}
}
