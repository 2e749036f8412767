/*
 * Runs the Adminapp with event subscribers and checks what each of them sends when an
 * administrator locks a user. start() first opens a recording HTTP stub and an SMTP server,
 * because config() writes their ports into the YAML it derives from the example configuration. It
 * then starts the test server, writes the notification templates, stores a user with an e-mail
 * address and activates a licence. The single test locks an unknown user and a known user, then
 * compares the stub's request log and the received mail with the expected calls; stop() closes the
 * server before the stubs.
 */
package com.taldezo.iam.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.application.configuration.Configuration;
import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.core.misc.util.config.Config;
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
 * The Adminapp's event subscribers, configured in its event settings: when an
 * administrator locks a user, a remote endpoint and an SMS gateway of the test are called, the user
 * gets an e-mail (GreenMail) at the address in his context data and his sessions are terminated
 * through a gateway REST API of the test.
 */
class AdminappEventTest {

	/**
	 * Written by the stub's handler threads and read by the test thread, hence a copy-on-write
	 * list; its entries take the form "METHOD path body".
	 */
	private static final List<String> RECEIVED = new CopyOnWriteArrayList<>();

	@TempDir
	static Path configRoot;

	private static TestServer server;
	private static HttpServer outside;
	private static GreenMail mail;

	@BeforeAll
	static void start() throws Exception {
		// The session ID handed to the stub reappears in the expected gateway DELETE, so the
		// stub's answer to the session query must report it.
		outside = TestServer.outside(RECEIVED, "gw-9");
		mail = TestServer.smtp();

		// config is called with the JDBC URL of the test server's database, and the chained
		// awaitState names the module state the start is expected to reach.
		server = TestServer.start(configRoot, "adminapp", AdminappEventTest::config, ParameterSpec.ADMINAPP_CLASSPATH)
				.awaitState("adminapp", "SUCCESS");
		// The templates exist before the test locks anyone. Their placeholders are filled from the
		// lock event, so the subject for the known user reads "Account <user ID> locked".
		Files.writeString(Files.createDirectories(server.instance().resolve("adminapp-texts")).resolve("strings.properties"), """
				email.notification.subject = Account ${event.data.userId} locked
				email.notification.body = Reason: ${event.data.lockReason}
				sms.notification.message = ${event.data.userId} locked
				""");
		server.storeUser("carol", "Carol-Secret-1");
		// The address goes straight into the user table. The contextDataColumns entry added in
		// config() exposes this column as the x-email item, which the mail subscriber reads as its
		// recipient.
		server.update("UPDATE medusa_user SET email = 'carol@example.com' WHERE username = 'carol'");
		// The supplier lists the conditions the activation is meant to reach: configuration
		// active, licensed and out of recovery mode. The strings after it are the licence
		// features.
		server.license(Adminapp.ADMINAPP_CONFIG_IDENTIFIER, Configuration.getInstance(),
				() -> Config.isActive() && Configuration.getInstance().isLicensed() && !Adminapp.get().isInRecoveryMode(), "AirlockIAM", "TechClients");
	}

	@AfterAll
	static void stop() throws Exception {
		// The server goes down first, so no subscriber call is still under way when the stubs
		// close.
		server.stop();
		outside.stop(0);
		mail.stop();
	}

	@Test
	void lockingAUserNotifiesEverySubscriberButLockingAnUnknownUserNotifiesNobody() throws Exception {
		Browser admin = new Browser(server.url("/auth-admin/rest"));
		assertEquals(200, admin.post("/public/password/check", "{\"username\":\"admin\",\"password\":\"Admin-Demo-2026\"}").statusCode());
		// An unknown user gives 404; the final count check shows that this lock produced no
		// subscriber call.
		assertEquals(404, admin.post("/users/nobody/lock", "{\"reason\":\"fraud\"}").statusCode());
		assertEquals(201, admin.post("/users/carol/lock", "{\"reason\":\"fraud\"}").statusCode());

		// Six requests are one from the remote subscriber, one from the SMS subscriber and four
		// from the gateway terminator; the mail is counted separately.
		TestServer.await(() -> RECEIVED.size() == 6 && mail.getReceivedMessages().length == 1);
		// The body template takes the reason from the lock request and the administrator from the
		// logged-in session.
		assertEquals(List.of("POST /locked/carol {\"reason\":\"fraud\",\"by\":\"admin\"}"), received("/locked/"));
		// The text comes from sms.notification.message in the templates written by start(); the
		// originator and number come from the SMS settings built by TestServer.eventSmsSettings.
		assertEquals(List.of("POST /sms text=carol+locked&to=41790000002&from=IAM"), received("/sms"));
		// The terminator opens a gateway session and queries the sessions whose audit token is the
		// user ID. It then deletes the one session found and terminates its own session.
		assertEquals(List.of("POST /gateway/session/create ",
				"GET /gateway/system/status/sessions/query/audittoken=carol/sortattribute/audittoken/sortmode/asc/returnattributes/*/maxresults/50 ",
				"DELETE /gateway/system/status/sessions/gw-9 ", "POST /gateway/session/terminate "), received("/gateway/"));
		MimeMessage message = mail.getReceivedMessages()[0];
		assertEquals("carol@example.com", message.getAllRecipients()[0].toString());
		assertEquals("Account carol locked", message.getSubject());
		assertEquals("Reason: fraud", GreenMailUtil.getBody(message).trim());
		// The pause gives any late call time to arrive, so a count still at six shows that nothing
		// else fired, including for the unknown user.
		Thread.sleep(500);
		assertEquals(6, RECEIVED.size());
	}

	/**
	 * Returns the requests whose text contains a space followed by path, which matches the path
	 * right after the method; "/gateway/" picks all four gateway calls in arrival order.
	 */
	private static List<String> received(String path) {
		return RECEIVED.stream().filter(request -> request.contains(" " + path)).toList();
	}

	/** The example's configuration with the Adminapp's event settings and the user's e-mail in his context data. */
	private static String config(String jdbcUrl) {
		// The stub listens on loopback, so the URL is built from its bound port; outside must be
		// started before this runs.
		String outsideUrl = "http://127.0.0.1:" + outside.getAddress().getPort();
		// The example YAML is edited by exact-text replacement, so each anchor must match it
		// character for character or that change is silently skipped. The JDBC URL and messages
		// path are swapped, eventSettings is inserted under the Adminapp after the licence
		// analytics line, and a context data column for the e-mail is added before the locking
		// settings. The OUTSIDE and SMTP_PORT replacements apply only to the parenthesised block
		// of appended plugins, which is where both placeholders occur.
		return TestServer.read(Path.of("example-config/instances/demo/iam-config.yaml"))
				.replace("jdbc:h2:tcp://localhost:9001/iamdb", jdbcUrl)
				.replace("instances/demo/maintenance-messages.properties", Path.of("example-config").toAbsolutePath() + "/instances/demo/maintenance-messages.properties")
				.replace("        ref: adminapp-license-analytics\n", "        ref: adminapp-license-analytics\n      eventSettings:\n        ref: x-events\n")
				.replace("      colDeleted: deleted\n  - id: adminapp-locking-settings\n", """
						      colDeleted: deleted
						      contextDataColumns:
						        - pluginList:
						            - type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemConfig
						              properties: {contextDataName: {ref: x-email}}
						  - id: adminapp-locking-settings
						""") + ("""
				  - id: x-events
				    displayName: X Events
				    type: com.taldezo.iam.admin.application.configuration.event.AdminappEventSettingsConfig
				    properties:
				      eventSubscribers:
				        - pluginList:
				            - ref: x-remote
				            - ref: x-mail
				            - ref: x-sms
				            - ref: x-gateway
				  - id: x-remote
				    displayName: X Remote
				    type: com.taldezo.iam.admin.application.configuration.event.AdminappRemoteEventSubscriberConfig
				    properties:
				      event: {ref: x-locked}
				      remoteUrl: OUTSIDE/locked/${event.data.userId}
				      bodyTemplate: '{"reason":"${event.data.lockReason}","by":"${event.source.adminId}"}'
				      httpClient:
				        type: com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig
				        properties: {connectTimeout: 5, readTimeout: 5}
				  - id: x-mail
				    displayName: X Mail
				    type: com.taldezo.iam.admin.application.configuration.event.AdminappEmailEventSubscriberConfig
				    properties:
				      event: {ref: x-locked}
				      defaultLanguage: en
				      languageContextDataName: {ref: x-language}
				      recipientAddress:
				        type: com.taldezo.iam.admin.application.configuration.event.ContextDataRecipientConfig
				        properties: {contextDataName: {ref: x-email}}
				      emailService:
				        type: com.taldezo.iam.core.misc.impl.email.SmtpEmailService
				        properties:
				          fromAddress: iam@example.com
				          emailServers:
				            - pluginList:
				                - type: com.taldezo.iam.core.misc.impl.email.SmtpServerConfig
				                  properties: {host: 127.0.0.1, port: "SMTP_PORT"}
				  - id: x-sms
				    displayName: X SMS
				    type: com.taldezo.iam.admin.application.configuration.event.AdminappSmsEventSubscriberConfig
				    properties:
				      event: {ref: x-locked}
				      defaultLanguage: en
				      languageContextDataName: {ref: x-language}
				      phoneNumberProviders:
				        - pluginList:
				            - type: com.taldezo.iam.common.application.configuration.sms.StringValuePhoneNumbersProviderConfig
				              properties:
				                recipientProviders:
				                  - pluginList:
				                      - type: com.taldezo.iam.common.application.configuration.valueprovider.StringStaticValueProviderConfig
				                        properties: {value: "+41790000002"}
				""" + TestServer.eventSmsSettings("OUTSIDE/sms") + """
				  - id: x-gateway
				    displayName: X Gateway
				    type: com.taldezo.iam.admin.application.configuration.event.AdminappGatewaySessionTerminatorEventSubscriberConfig
				    properties:
				      event: {ref: x-locked}
				      gatewayRestApiConnections:
				        - pluginList:
				            - type: com.taldezo.iam.common.application.configuration.event.GatewayRestApiConnectionConfig
				              properties:
				                url: OUTSIDE/gateway/
				                httpClient: {type: com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig}
				  - id: x-locked
				    displayName: X Locked
				    type: com.taldezo.iam.common.application.configuration.event.UserLockedSubscribedEventConfig
				  - id: x-email
				    displayName: X E-Mail
				    type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig
				    properties: {contextDataName: email}
				  - id: x-language
				    displayName: X Language
				    type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig
				    properties: {contextDataName: language}
				""").replace("OUTSIDE", outsideUrl).replace("SMTP_PORT", String.valueOf(mail.getSmtp().getPort()));
	}
}
