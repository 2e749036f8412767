/*
 * Starts a Loginapp from a generated configuration whose event settings wire six subscribers. It
 * then drives logins over REST and checks what reached a local HTTP recorder, a GreenMail SMTP
 * server and the event outbox table. The recorder and the mail server start first because config
 * reads their ports while the test server is built. Text resources, users and the license follow,
 * and stop shuts all three down. Each test uses its own user, and received and outbox filter the
 * shared request log and table by path or user, so the tests do not see each other's events.
 */
package com.taldezo.iam.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.login.app.misc.config.Configuration;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.testsupport.TestServer;
import com.taldezo.iam.testsupport.TestServer.Browser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.internet.MimeMessage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Loginapp's event subscribers, configured in its event settings and triggered by its
 * flows: a remote HTTP endpoint and an SMS gateway of the test on a completed login, an e-mail to
 * GreenMail and the session termination through a gateway REST API of the test when a user is
 * locked after failed logins; the events also go to the outbox table.
 */
class LoginappEventTest {

	/**
	 * Request lines recorded by the outside server, appended from its handler threads while tests
	 * read them, hence a copy-on-write list; the assertions expect each entry as method, path, a
	 * space and the body, so an empty body leaves a trailing space.
	 */
	private static final List<String> RECEIVED = new CopyOnWriteArrayList<>();

	@TempDir
	static Path configRoot;

	private static TestServer server;
	private static HttpServer outside;
	private static GreenMail mail;

	@BeforeAll
	static void start() throws Exception {
		// Must start before TestServer.start, since config reads this server's port; the gw-1 and
		// gw-2 arguments reappear as the two gateway session ids deleted after bob is locked.
		outside = TestServer.outside(RECEIVED, "gw-1", "gw-2");
		// Also started before the test server, because config puts its SMTP port into the mail
		// server settings.
		mail = TestServer.smtp();

		server = TestServer.start(configRoot, "loginapp", LoginappEventTest::config, ParameterSpec.LOGINAPP_CLASSPATH)
				.awaitUnlicensed("loginapp");
		// Message templates for the e-mail and SMS subscribers; with bob as event.data.userId the
		// subject becomes "Account bob locked", and with alice the SMS text becomes "Welcome
		// alice", which the form-encoded body shows as Welcome+alice.
		Files.writeString(Files.createDirectories(server.instance().resolve("loginapp-texts")).resolve("strings.properties"), """
				email.notification.subject = Account ${event.data.userId} locked
				email.notification.body = Locked: ${event.data.lockReason}
				sms.notification.message = Welcome ${event.data.userId}
				""");
		// One user per test, so locking bob cannot fail the logins of alice or carol.
		server.storeUser("alice", "Alice-Secret-1");
		server.storeUser("bob", "Bob-Secret-1");
		server.storeUser("carol", "Carol-Secret-1");
		// Licensing is the last step of setup, after the texts and users exist.
		server.license(Loginapp.LOGINAPP_CONFIG_IDENTIFIER, Configuration.getInstance(),
				() -> Config.isActive() && Configuration.getInstance().isLicensed(), "AirlockIAM");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		// Zero stops the recorder without waiting for exchanges still in progress.
		outside.stop(0);
		mail.stop();
	}

	@Test
	void aCompletedLoginIsPostedToTheRemoteEndpointAndSentBySmsButNotToAnInvalidUrl() throws Exception {
		Browser browser = new Browser(server.url("/auth/rest/public/authentication"));
		assertEquals(200, browser.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}").statusCode());

		// Both subscribers deliver asynchronously, so the test waits until each has exactly one
		// matching request instead of asserting right after the login.
		TestServer.await(() -> received("POST /notify/alice ").size() == 1 && received("POST /sms text=Welcome+alice").size() == 1);
		// The body is the bodyTemplate of x-remote, filled with userId alice and the flow id
		// default.
		assertEquals("POST /notify/alice {\"user\":\"alice\",\"flow\":\"default\"}", received("POST /notify/alice ").getFirst());
		// The recipient is the static value of x-phone, sent without its leading plus.
		assertEquals("POST /sms text=Welcome+alice&to=41790000001&from=IAM", received("POST /sms text=Welcome+alice").getFirst());
		// The absence of a request can't be awaited, so this pause gives x-remote-bad, whose URL
		// contains a space, time to deliver before the list is checked empty.
		Thread.sleep(500);
		assertEquals(List.of(), received("POST /bad"));
		// the outbox keeps the event, but not the generic step results of the flow
		assertEquals(List.of("AUTHENTICATION_FLOW_SUCCESSFULLY_COMPLETED"), outbox("alice"));
	}

	@Test
	void aUserLockedAfterFailedLoginsGetsAnEmailAndHisGatewaySessionsAreTerminated() throws Exception {
		// the third failure exceeds the limit of two: the user is locked and the flow ends
		for (int status : new int[] {400, 400, 403}) {
			// A fresh browser per attempt gives each failure its own session; with maxFailedLogins
			// 2, attempts one and two answer 400 and the third locks bob with 403.
			Browser browser = new Browser(server.url("/auth/rest/public/authentication"));
			assertEquals(status, browser.post("/password/check", "{\"username\":\"bob\",\"password\":\"wrong\"}").statusCode());
		}

		// Waits for the e-mail of x-mail and for the gateway terminator's last call, which comes
		// after the session deletions.
		TestServer.await(() -> mail.getReceivedMessages().length == 1 && received("POST /gateway/session/terminate ").size() == 1);
		MimeMessage message = mail.getReceivedMessages()[0];
		assertEquals("Account bob locked", message.getSubject());
		assertEquals("bob@example.com", message.getAllRecipients()[0].toString());
		// The body template is filled with the event's lockReason; trim removes surrounding
		// whitespace from the mail body.
		assertEquals("Locked: LockReason.TooManyAuthAtts.PASSWORD", GreenMailUtil.getBody(message).trim());
		// The log is filtered by "/gateway/" through the space-prefixed match in received; the
		// expected order is create a session, query sessions by audit token bob, delete gw-1 and
		// gw-2, then terminate, each with an empty body.
		assertEquals(List.of("POST /gateway/session/create ",
				"GET /gateway/system/status/sessions/query/audittoken=bob/sortattribute/audittoken/sortmode/asc/returnattributes/*/maxresults/50 ",
				"DELETE /gateway/system/status/sessions/gw-1 ", "DELETE /gateway/system/status/sessions/gw-2 ",
				"POST /gateway/session/terminate "), received("/gateway/"));
		// the second subscriber's recipient is no e-mail address: nothing is sent for it
		Thread.sleep(500);
		// Still one message after the pause, so x-mail-bad sent nothing.
		assertEquals(1, mail.getReceivedMessages().length);
		assertEquals(List.of("USER_LOCKED"), outbox("bob"));
	}

	/** The success servlet and the logout configuration answer in a session; a second logout is harmless. */
	@Test
	void theSuccessServletAndTheLogoutConfigurationAnswerAndASecondLogoutIsHarmless() throws Exception {
		// With /auth as base, one browser and so one session covers both the REST endpoints and
		// the success servlet.
		Browser browser = new Browser(server.url("/auth"));
		assertEquals(200, browser.post("/rest/public/authentication/password/check", "{\"username\":\"carol\",\"password\":\"Carol-Secret-1\"}").statusCode());
		assertEquals(200, browser.get("/success").statusCode());
		assertEquals("{\"type\":\"SHOW_LOGOUT_CONFIRMATION\"}", browser.get("/rest/public/authentication/ui/configuration/logout").body());
		// The first DELETE ends the session, and the second, on a session already ended, still
		// answers 204.
		assertEquals(204, browser.send(browser.request("/rest/public/authentication/").DELETE()).statusCode());
		assertEquals(204, browser.send(browser.request("/rest/public/authentication/").DELETE()).statusCode());
		// Once logged out, reading the authentication state is refused.
		assertEquals(403, browser.get("/rest/public/authentication/").statusCode());
	}

	/** The types of the events of the user in the outbox table. */
	private static List<String> outbox(String user) throws Exception {
		// Filled in outbox order; a user with no events yields an empty list.
		List<String> events = new java.util.ArrayList<>();
		// Rows are ordered by creation time and then tie_breaker, so events created in the same
		// instant keep a fixed order.
		try (var connection = java.sql.DriverManager.getConnection(server.jdbcUrl(), "airlock", "password");
				var rows = connection.createStatement().executeQuery("SELECT event_type, payload FROM event_outbox ORDER BY created_at, tie_breaker")) {
			while (rows.next()) {
				// The match includes the closing quote, so for bob the pattern "userId":"bob" does
				// not pick up a payload for bobby; it expects the payload as JSON with no spaces
				// around the colon.
				if (rows.getString(2).contains("\"userId\":\"" + user + "\"")) {
					events.add(rows.getString(1));
				}
			}
		}
		return events;
	}

	/**
	 * Keeps requests whose line starts with prefix or contains it after a space, so a
	 * method-qualified prefix such as "POST /sms text=Welcome+alice" and a bare path such as
	 * "/gateway/" both work.
	 */
	private static List<String> received(String prefix) {
		return RECEIVED.stream().filter(request -> request.startsWith(prefix) || request.contains(" " + prefix)).toList();
	}

	/** The example's Loginapp with event settings, locking users after two failed logins. */
	private static String config(String jdbcUrl) {
		// The recorder's base URL, read from its bound port, so it must already be started here.
		String outsideUrl = "http://127.0.0.1:" + outside.getAddress().getPort();
		// Cuts the Loginapp section out of the example configuration and splices in two properties
		// after existing lines; String.replace leaves the text unchanged when the example's
		// indentation or ref lines differ, so a mismatch silently drops eventSettings or
		// maxFailedLogins.
		String loginapp = TestServer.exampleSection("  - id: loginapp\n", "InMemoryStateRepositoryConfig\n")
				.replace("        ref: loginapp-state-repository\n", "        ref: loginapp-state-repository\n      eventSettings:\n        ref: x-events\n")
				.replace("        ref: loginapp-default-application\n", "        ref: loginapp-default-application\n      maxFailedLogins: 2\n");
		// OUTSIDE and SMTP_PORT are replaced only after concatenation, so the replacements also
		// cover the text returned by eventSmsSettings; the port stays quoted, so YAML reads it as
		// a string.
		return TestServer.H2_HEADER.formatted(jdbcUrl) + loginapp + ("""
				  - id: x-events
				    displayName: X Events
				    type: com.taldezo.iam.login.application.configuration.event.LoginappEventSettingsConfig
				    properties:
				      eventSubscribers:
				        - pluginList:
				            - ref: x-remote
				            - ref: x-remote-bad
				            - ref: x-sms
				            - ref: x-mail
				            - ref: x-mail-bad
				            - ref: x-gateway
				      outboxRepository:
				        type: com.taldezo.iam.common.application.configuration.event.OutboxRepositoryConfig
				        properties: {sqlDataSource: {ref: h2-database}}
				  - id: x-remote
				    displayName: X Remote
				    type: com.taldezo.iam.login.application.configuration.event.LoginappRemoteEventSubscriberConfig
				    properties:
				      event: {ref: x-login}
				      url: OUTSIDE/notify/${event.data.userId}
				      bodyTemplate: '{"user":"${event.data.userId}","flow":"${event.source.flowId}"}'
				      httpClient: {ref: x-http}
				  - id: x-remote-bad
				    displayName: X Remote Bad
				    type: com.taldezo.iam.login.application.configuration.event.LoginappRemoteEventSubscriberConfig
				    properties:
				      event: {ref: x-login}
				      url: OUTSIDE/bad path
				      httpClient: {ref: x-http}
				  - id: x-sms
				    displayName: X SMS
				    type: com.taldezo.iam.login.application.configuration.event.LoginappSmsEventSubscriberConfig
				    properties:
				      event: {ref: x-login}
				      language: {ref: x-english}
				      phoneNumberProviders:
				        - pluginList:
				            - ref: x-phone
				""" + TestServer.eventSmsSettings("OUTSIDE/sms") + """
				  - id: x-phone
				    displayName: X Phone
				    type: com.taldezo.iam.common.application.configuration.sms.StringValuePhoneNumbersProviderConfig
				    properties:
				      recipientProviders:
				        - pluginList:
				            - type: com.taldezo.iam.common.application.configuration.valueprovider.StringStaticValueProviderConfig
				              properties: {value: "+41790000001"}
				  - id: x-mail
				    displayName: X Mail
				    type: com.taldezo.iam.login.application.configuration.event.LoginappEmailEventSubscriberConfig
				    properties:
				      event: {ref: x-locked}
				      language: {ref: x-english}
				      emailService: {ref: x-smtp}
				      recipientAddress: {ref: x-bob}
				  - id: x-mail-bad
				    displayName: X Mail Bad
				    type: com.taldezo.iam.login.application.configuration.event.LoginappEmailEventSubscriberConfig
				    properties:
				      event: {ref: x-locked}
				      language: {ref: x-english}
				      emailService: {ref: x-smtp}
				      recipientAddress:
				        type: com.taldezo.iam.login.application.configuration.event.StringProviderRecipientConfig
				        properties:
				          stringProvider:
				            type: com.taldezo.iam.common.application.configuration.valueprovider.StringStaticValueProviderConfig
				            properties: {value: "not an address"}
				  - id: x-bob
				    displayName: X Bob
				    type: com.taldezo.iam.login.application.configuration.event.StringProviderRecipientConfig
				    properties:
				      stringProvider:
				        type: com.taldezo.iam.common.application.configuration.valueprovider.StringStaticValueProviderConfig
				        properties: {value: bob@example.com}
				  - id: x-smtp
				    displayName: X SMTP
				    type: com.taldezo.iam.core.misc.impl.email.SmtpEmailService
				    properties:
				      fromAddress: iam@example.com
				      emailServers:
				        - pluginList:
				            - type: com.taldezo.iam.core.misc.impl.email.SmtpServerConfig
				              properties: {host: 127.0.0.1, port: "SMTP_PORT"}
				  - id: x-gateway
				    displayName: X Gateway
				    type: com.taldezo.iam.login.application.configuration.event.LoginappGatewaySessionTerminatorEventSubscriberConfig
				    properties:
				      event: {ref: x-locked}
				      gatewayRestApiConnections:
				        - pluginList:
				            - type: com.taldezo.iam.common.application.configuration.event.GatewayRestApiConnectionConfig
				              properties: {url: OUTSIDE/gateway/, httpClient: {ref: x-http}}
				  - id: x-english
				    displayName: X English
				    type: com.taldezo.iam.common.application.configuration.valueprovider.StringStaticValueProviderConfig
				    properties: {value: en}
				  - id: x-login
				    displayName: X Login
				    type: com.taldezo.iam.login.application.configuration.event.AuthenticationFlowSuccessfullyCompletedSubscribedEventConfig
				  - id: x-locked
				    displayName: X Locked
				    type: com.taldezo.iam.common.application.configuration.event.UserLockedSubscribedEventConfig
				  - id: x-http
				    displayName: X HTTP
				    type: com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig
				    properties: {connectTimeout: 5, readTimeout: 5}
				""").replace("OUTSIDE", outsideUrl).replace("SMTP_PORT", String.valueOf(mail.getSmtp().getPort()));
	}
}
