/*
 * Runs a Loginapp whose flow puts a legacy e-mail OTP step after the password step, with a local
 * GreenMail server standing in for the SMTP host. The static setup starts GreenMail, starts the
 * server from the YAML built by config, stores alice with an e-mail address and then licenses the
 * server. The single test walks one Browser session through the REST flow: it checks the password,
 * reads the code from the delivered mail, sends a wrong OTP and then the right one. The server and
 * the mail server are shared by the class and stopped together in stop.
 */
package com.taldezo.iam.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.login.app.misc.config.Configuration;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.testsupport.TestServer;
import com.taldezo.iam.testsupport.TestServer.Browser;

import jakarta.mail.internet.MimeMessage;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.DriverManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The legacy e-mail OTP step after the password, mailing the OTP through the SMTP e-mail
 * service to a local GreenMail server, to the address stored with the user.
 */
class LoginappOtpDeliveryTest {

	@TempDir
	static Path configRoot;

	private static GreenMail mail;
	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		// GreenMail has to be running before the server starts, because config formats its SMTP
		// port into the YAML.
		mail = TestServer.smtp();
		server = TestServer.start(configRoot, "loginapp", LoginappOtpDeliveryTest::config, ParameterSpec.LOGINAPP_CLASSPATH)
				.awaitUnlicensed("loginapp");
		server.storeUser("alice", "Alice-Secret-1");
		// The OTP step's credential persister maps the email column of medusa_user as its
		// credential data. Writing the address here is what gives the step a recipient, and the
		// test checks for it in both the REST answer and the mail.
		try (var connection = DriverManager.getConnection(server.jdbcUrl(), "airlock", "password");
				var statement = connection.prepareStatement("UPDATE medusa_user SET email = ? WHERE username = ?")) {
			statement.setString(1, "alice@example.com");
			statement.setString(2, "alice");
			statement.executeUpdate();
		}
		// Licensing comes only after the user row is in place, and the supplier gives the
		// condition under which the server counts as licensed.
		server.license(Loginapp.LOGINAPP_CONFIG_IDENTIFIER, Configuration.getInstance(),
				() -> Config.isActive() && Configuration.getInstance().isLicensed(), "AirlockIAM");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		mail.stop();
	}

	@Test
	void logsInWithTheOtpMailedToTheUserAfterAWrongOne() throws Exception {
		Browser browser = new Browser(server.url("/auth/rest/public/authentication"));
		HttpResponse<String> password = browser.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		// OTP_REQUIRED shows that the added step runs after the password. The echoed address shows
		// that the persister found alice's row.
		assertTrue(password.body().contains("\"nextAuthStep\":\"OTP_REQUIRED\""), password.body());
		assertTrue(password.body().contains("\"emailAddress\":\"alice@example.com\""), password.body());

		// This waits up to 5000 ms for one message. The code is the body with the "Your code: "
		// prefix removed, which the messageTemplate puts before $TOKEN$; a body of "Your code:
		// 4711" gives "4711".
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		MimeMessage received = mail.getReceivedMessages()[0];
		assertEquals("Security Code for Login", received.getSubject());
		assertEquals("alice@example.com", received.getAllRecipients()[0].toString());
		String body = GreenMailUtil.getBody(received).trim();
		assertTrue(body.startsWith("Your code: "), body);
		String otp = body.substring("Your code: ".length());

		// Appending "x" makes the code wrong without touching the real one. With maxRetries "1"
		// the flow stays open, so the 400 and OTP_WRONG come back while the root page still shows
		// no user.
		HttpResponse<String> wrong = browser.post("/otp/check", "{\"otp\":\"" + otp + "x\"}");
		assertEquals(400, wrong.statusCode(), wrong.body());
		assertTrue(wrong.body().contains("OTP_WRONG"), wrong.body());
		assertFalse(browser.get("/").body().contains("alice"));

		// The retry with the mailed code is accepted, and the root page now shows alice as logged
		// in.
		HttpResponse<String> authenticated = browser.post("/otp/check", "{\"otp\":\"" + otp + "\"}");
		assertEquals(200, authenticated.statusCode(), authenticated.body());
		assertTrue(browser.get("/").body().contains("alice"));
	}

	/** The example's Loginapp, its default flow followed by the legacy e-mail OTP step. */
	private static String config(String jdbcUrl) {
		// Cuts the example's loginapp section between the two markers and adds the email-otp-step
		// ref after the password step. String.replace changes nothing if the indentation differs,
		// so the text must match the example exactly.
		String loginapp = TestServer.exampleSection("  - id: loginapp\n", "InMemoryStateRepositoryConfig\n").replace("""
				            - ref: loginapp-password-step
				""", """
				            - ref: loginapp-password-step
				            - ref: email-otp-step
				""");
		// The first %d belongs to the H2 header and the second to the SMTP port. The port is
		// quoted so that the YAML holds it as a string.
		return TestServer.H2_HEADER.formatted(jdbcUrl) + loginapp + """
				  - id: email-otp-step
				    displayName: E-Mail OTP
				    type: com.taldezo.iam.authentication.application.configuration.emailotp.LegacyEmailOtpAuthenticationStepConfig
				    properties:
				      emailSubject: Security Code for Login
				      messageTemplate: "Your code: $TOKEN$"
				      messageTemplateIsHtml: "false"
				      maxRetries: "1"
				      credentialPersister:
				        type: com.taldezo.iam.core.misc.impl.persistency.db.DatabaseCredentialPersister
				        properties: {sqlDataSource: {ref: h2-database}, credentialTableName: medusa_user, colUserName: username,
				          colStringCredentialData: email}
				      emailService:
				        type: com.taldezo.iam.core.misc.impl.email.SmtpEmailService
				        properties:
				          fromAddress: iam@example.com
				          emailServers:
				            - pluginList:
				                - ref: email-otp-smtp
				  - id: email-otp-smtp
				    displayName: E-Mail OTP SMTP Server
				    type: com.taldezo.iam.core.misc.impl.email.SmtpServerConfig
				    properties:
				      host: 127.0.0.1
				      port: "%d"
				""".formatted(mail.getSmtp().getPort());
	}
}
