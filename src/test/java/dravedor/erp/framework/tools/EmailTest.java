package dravedor.erp.framework.tools;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/** A message with CC, HTML body and attachment reaches an SMTP server on this machine (GreenMail). */
public class EmailTest {

	private static final String FROM = "sender@example.test";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Port 0 with dynamicPort picks a free port; the real port is read back from
	 * greenMail.getSmtp() when the Email is built.
	 */
	private ServerSetup settings = new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort();
	private GreenMail greenMail;

	@Before
	public void startServer() {
		greenMail = new GreenMail(settings);
		greenMail.start();
		// The SMTP login is the sender address with password "secret"; any other password must be
		// refused.
		greenMail.setUser(FROM, FROM, "secret");
	}

	@After
	public void stopServer() {
		greenMail.stop();
	}

	@Test
	public void sendsHtmlWithCcAndAttachment() throws Exception {
		File attachment = folder.newFile("report.txt");
		Files.write(attachment.toPath(), "42 rows".getBytes(StandardCharsets.UTF_8));
		Email email = newEmail("secret");
		email.setHtml(true);
		email.setCCAddress(Collections.singletonList("boss@example.test"));
		email.setFileName(attachment.getAbsolutePath());

		assertTrue(email.send());
		// GreenMail stores one copy per recipient. Index 0 is one of them, and all copies carry
		// the same headers and content.
		assertTrue(greenMail.waitForIncomingEmail(5000, 2));
		MimeMessage message = greenMail.getReceivedMessages()[0];
		assertEquals("Monthly report", message.getSubject());
		InternetAddress from = (InternetAddress) message.getFrom()[0];
		assertEquals(FROM, from.getAddress());
		assertEquals("财务", from.getPersonal());
		assertEquals("[clerk@example.test, staff@example.test]", Arrays.toString(message.getRecipients(Message.RecipientType.TO)));
		assertEquals("[boss@example.test]", Arrays.toString(message.getRecipients(Message.RecipientType.CC)));
		Multipart parts = (Multipart) message.getContent();
		// The HTML body comes first and the attachment second; the assertions below depend on that
		// order.
		assertEquals(2, parts.getCount());
		assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
		assertEquals("<b>报表</b> ready", parts.getBodyPart(0).getContent());
		Part file = parts.getBodyPart(1);
		assertEquals("report.txt", file.getFileName());
		assertEquals("42 rows", IOUtils.toString(file.getInputStream(), StandardCharsets.UTF_8));
	}

	@Test
	public void wrongPasswordAnswersFalse() throws Exception {
		assertFalse(newEmail("wrong").send());
		// A refused login makes send answer false instead of throwing, and nothing is delivered.
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	private Email newEmail(String password) {
		Email email = new Email();
		email.setAddress(FROM, password, Arrays.asList("clerk@example.test", "staff@example.test"), "Monthly report",
				"<b>报表</b> ready", "财务");
		email.setHost(settings.getBindAddress());
		email.setPort(greenMail.getSmtp().getPort());
		return email;
	}
}
