/*
 * Sends one message through the SMTP plugin, whose server list has a dead server first and a
 * GreenMail receiver second, then checks what arrived at the receiver. The receiver is stopped in
 * finally whether or not the assertions pass.
 */
package com.taldezo.iam.core.misc.impl.email;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.taldezo.iam.testsupport.TestServer;
import com.taldezo.iam.plugin.framework.PluginConfigs;

import jakarta.mail.Message.RecipientType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SMTP e-mail sender as configured, delivering to a local GreenMail receiver. */
class SmtpEmailServiceTest {

	@TempDir
	Path dir;

	@Test
	void failsOverToTheNextServerAndSendsOnlyToWhitelistedRecipients() throws Exception {
		int deadPort;
		// Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
		// so a connection to it is refused and the service must move on to the next server.
		try (ServerSocket socket = new ServerSocket(0)) {
			deadPort = socket.getLocalPort();
		}
		GreenMail receiver = TestServer.smtp();
		try {
			// In the text block each doubled backslash pair becomes one pair, which the YAML
			// double-quoted string turns into a single backslash, so the regex is .*@example\.com.
			SmtpEmailService service = PluginConfigs.load(dir, """
					  - id: mail
					    displayName: Mail
					    type: com.taldezo.iam.core.misc.impl.email.SmtpEmailService
					    properties:
					      fromAddress: iam@example.com
					      recipientWhitelist:
					        - valueList: [".*@example\\\\.com"]
					      emailServers:
					        - pluginList:
					            - ref: down
					            - ref: up
					  - id: down
					    displayName: Down
					    type: com.taldezo.iam.core.misc.impl.email.SmtpServerConfig
					    properties:
					      host: 127.0.0.1
					      port: "%d"
					  - id: up
					    displayName: Up
					    type: com.taldezo.iam.core.misc.impl.email.SmtpServerConfig
					    properties:
					      host: 127.0.0.1
					      port: "%d"
					""".formatted(deadPort, receiver.getSmtp().getPort()), "mail");

			service.sendEmail(List.of(new InternetAddress("alice@example.com")), List.of(new InternetAddress("eve@other.org")),
					List.of(), "Your code", "Code 123456", false);

			MimeMessage[] received = receiver.getReceivedMessages();
			assertEquals(1, received.length);
			assertEquals("Your code", received[0].getSubject());
			assertEquals("Code 123456", GreenMailUtil.getBody(received[0]).trim());
			assertEquals("iam@example.com", received[0].getFrom()[0].toString());
			assertEquals("alice@example.com", received[0].getRecipients(RecipientType.TO)[0].toString());
			// A missing CC header shows that the dropped recipient left that list empty.
			assertEquals(null, received[0].getRecipients(RecipientType.CC));
		} finally {
			receiver.stop();
		}
	}
}
