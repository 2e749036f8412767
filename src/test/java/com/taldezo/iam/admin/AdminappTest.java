/*
 * Starts the admin webapp once for the whole class against a copy of the example configuration,
 * rewritten with string replacements, and drives it over HTTP. start() prepares a temporary
 * instance directory (layout script, log file) and starts a loopback SMS gateway. It then launches
 * TestServer with the rewritten config and waits until the module reports SUCCESS and the
 * readiness endpoint answers 200. Under OrderAnnotation the two @Order tests run first, while the
 * module is still unlicensed; the unannotated tests run after them, and each calls licensed() or
 * licensedSession() to activate the configuration with a test licence. The server, its database,
 * moduleUrl and SMS_RECEIVED are shared, so data created by one test stays for the next.
 */
package com.taldezo.iam.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.application.configuration.Configuration;
import com.taldezo.iam.apipolicyservice.application.service.ResolveTechClientServiceImpl;
import com.taldezo.iam.apipolicyservice.domain.model.ResolveTechClientResult;
import com.taldezo.iam.apipolicyservice.infrastructure.repository.ApiPolicyServiceTechClientViewRepositoryImpl;
import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.common.domain.service.jwt.JwtHmacAndAesGcmEncryptionImpl;
import com.taldezo.iam.core.misc.plugin.config.activation.ConfigActivator;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.techclient.application.configuration.TechClientRepositoryConfig;
import com.taldezo.iam.testsupport.TestServer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Adminapp webapp as the start deploys it (H2 server, launcher, web.xml, listeners and REST
 * applications) with the example configuration, called as an outside caller calls it: session
 * cookie, CSRF header and JSON:API documents. The start runs unlicensed (recovery mode); the
 * licensed tests enter past the licence check by the test's own activation of the Adminapp
 * configuration, with a licence of the test.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdminappTest {

	/**
	 * Read relative to the working directory and used as the base text that start() rewrites.
	 */
	private static final String EXAMPLE_CONFIG = "example-config/instances/demo/iam-config.yaml";
	/**
	 * The example's database URL, replaced by the URL that TestServer hands to the config
	 * function.
	 */
	private static final String EXAMPLE_JDBC_URL = "jdbc:h2:tcp://localhost:9001/iamdb";
	/**
	 * Redirected into the temporary instance directory so the test does not use the example's
	 * messages file.
	 */
	private static final String EXAMPLE_MESSAGES_FILE = "instances/demo/maintenance-messages.properties";
	private static final String ADMIN_PASSWORD = "Admin-Demo-2026";
	private static final String JSON_API = "application/vnd.api+json";

	// the example configuration leaves these out; the test's copy grants the rights below, logs
	// administrators in by SSO tickets (plain tickets naming the administrator), hands them over to the
	// service container, shows a log file and sends SMS through a local gateway for REST callers
	private static final String ACCESS_CONTROL = "      viewLicense: superadmin\n";
	/**
	 * RIGHTS is inserted right after the ACCESS_CONTROL line. Like the anchors below, it must
	 * match a line of the example YAML exactly, indentation included; String.replace leaves the
	 * text unchanged when an anchor is missing, so the addition would silently not happen.
	 */
	private static final String RIGHTS = "      displayUserManagementExtensions: superadmin\n";
	/**
	 * The x-sms-rule reference is appended to the list that follows this entry, granting
	 * superadmin access to /sms.
	 */
	private static final String REST_RULES = "            - ref: adminapp-enforce-password-change\n";
	/**
	 * The x-sso authentication is added next to the administrators management reference.
	 */
	private static final String ADMINISTRATORS = "        ref: adminapp-administrators-management\n";
	/**
	 * SETTINGS is inserted after this reference at six spaces of indentation, so its keys must
	 * keep that indentation.
	 */
	private static final String ADMINAPP = "        ref: adminapp-license-analytics\n";
	private static final String SETTINGS = """
			      serviceContainerSharedSecret: kAmUfh5H7vFIfa3Qan+k0IDpEqOOSf1PG0aAktEJiG/yVZMo43sYF+YNnC5qD3yt
			      logViewer: {ref: x-log-viewer}
			      rest: {ref: x-rest}
			""";
	/**
	 * Appended at the very end of the config, so it must continue the plugin list the example ends
	 * with. LOG_FILE and SMS_URL are placeholders that start() replaces with the log path and the
	 * gateway URL.
	 */
	private static final String PLUGINS = """
			  - id: x-sso
			    displayName: X SSO
			    type: com.taldezo.iam.admin.application.configuration.credential.AdminSsoTicketRequestAuthenticationConfig
			    properties:
			      queryParameterName: sso
			      userStore: {ref: adminapp-admin-store}
			      ticketDecoder: {type: com.taldezo.iam.core.misc.util.ticket.codec.PlainTicketDecoder}
			      ssoTicketExtractor: {type: com.taldezo.iam.common.application.configuration.sso.SsoCookieTicketExtractorConfig, properties: {cookieName: sso}}
			      acceptedSsoTicketRepository: {type: com.taldezo.iam.common.application.configuration.sso.InMemoryAcceptedSsoTicketRepositoryConfig}
			  - id: x-log-viewer
			    displayName: X Log Viewer
			    type: com.taldezo.iam.admin.application.configuration.logviewer.LogViewer
			    properties:
			      logfiles:
			        - pluginList:
			            - ref: x-log-file
			  - id: x-log-file
			    displayName: X Log File
			    type: com.taldezo.iam.admin.application.configuration.logviewer.LogFile
			    properties: {nameTranslationKey: log.server, file: LOG_FILE}
			  - id: x-sms-rule
			    displayName: X SMS Rule
			    type: com.taldezo.iam.common.application.configuration.authorization.ResourceAccessControllerAccessRule
			    properties: {pathPattern: "/sms(/.*)?", methodPattern: "POST,GET", roles: superadmin}
			  - id: x-rest
			    displayName: X REST
			    type: com.taldezo.iam.admin.application.configuration.AdminappRestConfig
			    properties:
			      requestAuthentication: {ref: ta-backend-authentication}
			      hashFunction: {ref: ta-backend-password-hash}
			      smsServiceConfig:
			        type: com.taldezo.iam.common.application.configuration.SmsServiceConfig
			        properties:
			          smsGateway:
			            type: com.taldezo.iam.core.misc.impl.sms.GenericHttpSmsGateway
			            properties: {httpMethod: POST, serviceUri: SMS_URL, messageParameter: text, recipientParameter: to,
			              originatorParameter: from, successfulResponsePattern: OK}
			""";
	/**
	 * Written by the gateway's handler thread and read by the test thread, hence a copy-on-write
	 * list. It is never cleared, so assertions search it with anyMatch.
	 */
	private static final List<String> SMS_RECEIVED = new CopyOnWriteArrayList<>();

	/**
	 * Static, so one directory serves all tests of the class and lives as long as the server.
	 */
	@TempDir
	static Path configRoot;

	private static TestServer server;
	private static String moduleUrl;

	@BeforeAll
	static void start() throws Exception {
		// The directory name becomes the instance name, which the first test expects as
		// "name":"test".
		Path instance = Files.createDirectories(configRoot.resolve("instances/test"));
		// Names the adminapp module and sets its layout directory property to the created layout
		// folder, where the extension script below is placed.
		String modules = "adminapp\niam.adminapp.layout.dirs = " + Files.createDirectories(instance.resolve("layout"));
		// Served back unchanged at /rest/adminapp/user-management-extensions.js, as the last test
		// checks.
		Files.writeString(instance.resolve("layout/user-management-extensions.js"), "window.extensionLoaded = true;\n");
		// The first line uses the ||| separated record format; the second line has no fields, and
		// the last test expects it to appear as a further message after "Server started".
		Files.writeString(instance.resolve("server.log"), "2026-12-15 01:00:00,000 ||| INFO ||| s1 ||| r1 ||| 1 ||| Server started\n"
				+ "Disk almost full\n");
		// Started before the server so its port can be written into the SMS_URL placeholder.
		int smsPort = smsGateway();
		// the webapp takes its classes from the class path of the test, so that the test reaches
		// the module's configuration container
		server = TestServer.start(configRoot, modules, jdbcUrl -> TestServer.read(Path.of(EXAMPLE_CONFIG)).replace(EXAMPLE_JDBC_URL, jdbcUrl)
				.replace(EXAMPLE_MESSAGES_FILE, instance.resolve("maintenance-messages.properties").toString())
				.replace(ACCESS_CONTROL, ACCESS_CONTROL + RIGHTS).replace(REST_RULES, REST_RULES + "            - ref: x-sms-rule\n")
				.replace(ADMINISTRATORS, ADMINISTRATORS + "      ssoTicketAuthentication: {ref: x-sso}\n").replace(ADMINAPP, ADMINAPP + SETTINGS)
				+ PLUGINS.replace("LOG_FILE", instance.resolve("server.log").toString()).replace("SMS_URL", "http://127.0.0.1:" + smsPort + "/sms"),
				ParameterSpec.ADMINAPP_CLASSPATH);
		moduleUrl = server.url("/auth-admin");

		// Waits for the module state first, then polls readiness. get() wraps the checked
		// exceptions so it can run inside the await lambda.
		server.awaitState("adminapp", "SUCCESS");
		TestServer.await(() -> get(new Session(), "/rest/health/ready").statusCode() == 200);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@Test
	@Order(1)
	void anAdministratorLogsInAndOutAndWithoutLicenceOnlyTheRecoveryPagesAnswer() throws Exception {
		Session session = new Session();
		// A wrong password yields 400 with the USERNAME_PASSWORD_WRONG code rather than 401.
		HttpResponse<String> wrong = session.send(post("/rest/public/password/check", "application/json",
				"{\"username\":\"admin\",\"password\":\"wrong\"}"));
		assertEquals(400, wrong.statusCode(), wrong.body());
		assertTrue(wrong.body().contains("USERNAME_PASSWORD_WRONG"), wrong.body());
		// Before login, /rest/public/ answers 404; after login it answers 204. The test uses this
		// to tell whether a session exists.
		assertEquals(404, session.send(request("/rest/public/").GET()).statusCode());

		session.login();
		assertEquals(204, session.send(request("/rest/public/").GET()).statusCode());
		HttpResponse<String> instance = session.send(request("/rest/public/settings/instance").GET());
		assertTrue(instance.body().startsWith("{\"name\":\"test\",\"version\":"), instance.body());
		// no custom login URL is configured
		assertEquals("{\"afterLogoutUrl\":\"app/login\"}", session.send(request("/rest/public/settings/custom-urls").GET()).body());
		HttpResponse<String> adminapp = session.send(request("/rest/adminapp").GET());
		assertEquals(200, adminapp.statusCode(), adminapp.body());
		assertTrue(adminapp.body().contains("\"admin\":{\"name\":\"admin\""), adminapp.body());
		assertTrue(adminapp.body().contains("\"recoveryMode\":true"), adminapp.body());
		assertTrue(adminapp.body().contains("\"permissions\":{"), adminapp.body());
		// While unlicensed the module is in recovery mode (see recoveryMode above), and user
		// management refuses with 403.
		assertEquals(403, session.send(request("/rest/users").GET()).statusCode());

		// DELETE on /rest/public/ ends the session, after which the check turns back to 404.
		assertEquals(204, session.send(request("/rest/public/").DELETE()).statusCode());
		assertEquals(404, session.send(request("/rest/public/").GET()).statusCode());
		// without a session the configured request authentication (HTTP basic) asks for credentials
		assertEquals(401, session.send(request("/rest/adminapp").GET()).statusCode());
	}

	@Test
	@Order(2)
	void aRequestWithoutTheCsrfHeaderIsRefused() throws Exception {
		// Built without request(), so the X-Same-Domain header is absent and the request is
		// refused as missing the CSRF header.
		HttpResponse<String> response = new Session().send(HttpRequest.newBuilder(URI.create(moduleUrl + "/rest/public/password/check"))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"admin\",\"password\":\"" + ADMIN_PASSWORD + "\"}")));
		assertEquals(400, response.statusCode(), response.body());
		assertTrue(response.body().contains("CSRF_HEADER_MISSING"), response.body());
	}

	@Test
	void usersAreCreatedListedViewedLockedUnlockedAndDeleted() throws Exception {
		// Unordered tests rely on licensedSession() rather than on test order to reach the
		// licensed state.
		Session session = licensedSession();
		HttpResponse<String> created = session.send(post("/rest/users", JSON_API,
				"{\"data\":{\"type\":\"user\",\"id\":\"alice\",\"attributes\":{}}}"));
		assertEquals(201, created.statusCode(), created.body());

		HttpResponse<String> list = session.send(request("/rest/users").GET());
		assertEquals(200, list.statusCode(), list.body());
		assertTrue(list.body().contains("\"id\":\"alice\""), list.body());
		HttpResponse<String> user = session.send(request("/rest/users/alice").GET());
		assertEquals(200, user.statusCode(), user.body());

		HttpResponse<String> locked = session.send(post("/rest/users/alice/lock", "application/json", "{\"reason\":\"fraud\"}"));
		assertEquals(201, locked.statusCode(), locked.body());
		HttpResponse<String> lock = session.send(request("/rest/users/alice/lock").GET());
		assertTrue(lock.body().contains("\"reason\":\"fraud\""), lock.body());
		HttpResponse<String> unlocked = session.send(request("/rest/users/alice/lock").header("Content-Type", "application/json").DELETE());
		// Any 2xx status is accepted for the unlock.
		assertTrue(unlocked.statusCode() / 100 == 2, unlocked.statusCode() + " " + unlocked.body());
		HttpResponse<String> noLock = session.send(request("/rest/users/alice/lock").GET());
		// After the unlock, reading the lock no longer shows the reason; the status is not
		// checked.
		assertTrue(!noLock.body().contains("fraud"), noLock.statusCode() + " " + noLock.body());
		// the example's superadmin may edit tokens but has no right to generate an mTAN IAK
		assertEquals(403, session.send(post("/rest/users/alice/tokens/mtan/iak/generate", "application/json", "")).statusCode());

		HttpResponse<String> deleted = session.send(request("/rest/users/alice").header("Content-Type", "application/json").DELETE());
		assertEquals(204, deleted.statusCode(), deleted.body());
		HttpResponse<String> unknown = session.send(request("/rest/users/alice").GET());
		assertEquals(404, unknown.statusCode(), unknown.body());
	}

	@Test
	void administratorsAreListed() throws Exception {
		HttpResponse<String> response = licensedSession().send(request("/rest/administrators").GET());
		assertEquals(200, response.statusCode(), response.body());
		assertTrue(response.body().contains("{\"type\":\"administrator\",\"id\":\"admin\""), response.body());
		assertTrue(response.body().contains("{\"type\":\"user.role\",\"id\":\"superadmin\"}"), response.body());
		// the login of the session counts in the administrator's login statistics
		assertTrue(Pattern.compile("\"loginHistory\":\\{\"totalLogins\":[1-9]").matcher(response.body()).find(), response.body());
	}

	@Test
	void aTechnicalClientWithAnApiKeyIsCreatedAndTheApiPolicyServiceResolvesTheKey() throws Exception {
		Session session = licensedSession();
		HttpResponse<String> client = session.send(post("/rest/tech-clients", JSON_API,
				"{\"data\":{\"type\":\"tech-client\",\"attributes\":{\"displayName\":\"Client One\",\"label\":\"one\"}}}"));
		assertEquals(201, client.statusCode(), client.body());
		assertTrue(client.body().contains("\"displayName\":\"Client One\",\"label\":\"one\""), client.body());
		// value() takes the first "id" string in the response as the new client's id.
		String clientId = value(client.body(), "id");
		HttpResponse<String> noName = session.send(post("/rest/tech-clients", JSON_API,
				"{\"data\":{\"type\":\"tech-client\",\"attributes\":{\"label\":\"one\"}}}"));
		assertEquals(400, noName.statusCode(), noName.body());
		// The missing displayName is reported through a JSON:API error pointer with a REQUIRED
		// detail.
		assertTrue(noName.body().contains("\"pointer\":\"/data/attributes/displayName\"},\"meta\":{\"type\":\"jsonapi.metadata.validation.error\",\"detail\":\"REQUIRED\""),
				noName.body());

		HttpResponse<String> apiKey = session.send(post("/rest/api-keys", JSON_API,
				"{\"data\":{\"type\":\"api-key\",\"attributes\":{\"description\":\"key one\"},\"relationships\":"
						+ "{\"tech-client\":{\"data\":{\"type\":\"tech-client\",\"id\":\"" + clientId + "\"}}}}}"));
		assertEquals(201, apiKey.statusCode(), apiKey.body());
		HttpResponse<String> keys = session.send(request("/rest/tech-clients/" + clientId + "/api-keys").GET());
		assertTrue(keys.body().contains("key one"), keys.body());

		// Resolves the key's secret with the API policy service classes directly, against the
		// repository config of the running Adminapp. This works because the webapp shares the
		// test's class path. The encryption is built from the repository's own JWT keys, so it can
		// read what the Adminapp stored.
		TechClientRepositoryConfig repository = Adminapp.get().getTechnicalClients().orElseThrow().getRepository();
		ResolveTechClientResult resolved = new ResolveTechClientServiceImpl(new ApiPolicyServiceTechClientViewRepositoryImpl(
				repository.jooqConfig(), new JwtHmacAndAesGcmEncryptionImpl(repository.getStorageEncryptionConfig().getJwtSecret().getJwtKeys())))
				.resolveTechClient(value(apiKey.body(), "secret"));
		assertEquals("Client One", resolved.getTechClient().orElseThrow().getDisplayName(), resolved.getError().toString());
	}

	@Test
	void maintenanceMessagesAreStoredAnInvalidLicenceIsRefusedAndTheModuleIsReady() throws Exception {
		Session session = licensedSession();
		HttpResponse<String> created = session.send(post("/rest/maintenance-messages", JSON_API,
				"{\"data\":{\"type\":\"maintenance-message\",\"id\":\"downtime\",\"attributes\":{\"active\":true,"
						+ "\"systemAvailable\":true,\"validFrom\":\"2026-01-01T00:00:00Z\",\"validTo\":\"2099-01-01T00:00:00Z\",\"translations\":{\"en\":\"Down tonight\",\"de\":\"Heute Nacht nicht da\"}}}}"));
		assertEquals(201, created.statusCode(), created.body());
		HttpResponse<String> list = session.send(request("/rest/maintenance-messages").GET());
		assertTrue(list.body().contains("\"id\":\"downtime\",\"attributes\":{\"active\":true"), list.body());
		assertTrue(list.body().contains("Down tonight"), list.body());

		// A malformed licence is refused with 400 and leaves the test's activation in place.
		HttpResponse<String> licence = session.send(post("/rest/license/activate", "application/json", "{\"license\":\"not a licence\"}"));
		assertEquals(400, licence.statusCode(), licence.body());

		HttpResponse<String> ready = get(session, "/rest/health/ready");
		assertEquals(200, ready.statusCode(), ready.body());
		assertTrue(ready.body().contains("\"status\":\"UP\""), ready.body());
	}

	@Test
	void anAdministratorLogsInWithAnSsoTicketAndIsHandedOverToTheServiceContainer() throws Exception {
		// Only activates the licence; no password login takes place, because the SSO ticket is
		// what logs the session in.
		licensed();
		Session session = new Session();
		// The sso parameter carries the percent-encoded plain ticket username=admin; and the
		// decoder reads the administrator's name from it.
		session.send(request("/ui/app?sso=username%3Dadmin%3B").GET());
		assertEquals(204, session.send(request("/rest/public/").GET()).statusCode());
		HttpResponse<String> handOver = session.send(request("/accessServiceContainer").GET());
		assertEquals(302, handOver.statusCode(), handOver.body());
		// The hand-over redirects to the service container and passes an sso parameter along.
		assertTrue(handOver.headers().firstValue("Location").orElseThrow().startsWith("/service-container/serviceContainer?sso="));

		Session unknown = new Session();
		unknown.send(request("/ui/app?sso=username%3Dnobody%3B").GET());
		// A ticket for an unknown administrator creates no session, so the check answers 404.
		assertEquals(404, unknown.send(request("/rest/public/").GET()).statusCode());
	}

	@Test
	void anAdministratorIsCreatedGivenARoleLockedGivenAPasswordAndDeleted() throws Exception {
		Session session = licensedSession();
		HttpResponse<String> created = session.send(post("/rest/administrators", JSON_API,
				"{\"data\":{\"type\":\"administrator\",\"id\":\"bob\",\"attributes\":{}}}"));
		assertEquals(201, created.statusCode(), created.body());
		assertEquals(201, session.send(post("/rest/administrators/bob/roles", JSON_API, "{\"data\":{\"type\":\"user.role\",\"id\":\"superadmin\"}}")).statusCode());
		assertTrue(session.send(request("/rest/administrators/bob/roles").GET()).body().contains("\"id\":\"superadmin\""));
		// Only this reason value is accepted; the free text "holiday" further down is refused with
		// 400.
		HttpResponse<String> locked = session.send(post("/rest/administrators/bob/lock", "application/json", "{\"reason\":\"LockReason.InitiatedByAdmin\"}"));
		assertEquals(201, locked.statusCode(), locked.body());
		assertEquals(200, session.send(request("/rest/administrators/bob/lock").GET()).statusCode());
		assertEquals(204, session.send(request("/rest/administrators/bob/lock").header("Content-Type", "application/json").DELETE()).statusCode());
		HttpResponse<String> password = session.send(post("/rest/administrators/bob/password/generate", "application/json", ""));
		assertTrue(password.body().contains("\"newPassword\":\""), password.body());
		// PATCH with an id in the document; the second PATCH shows that a document without an id
		// is applied as well.
		HttpResponse<String> context = session.send(request("/rest/administrators/bob/context-data").header("Content-Type", JSON_API)
				.method("PATCH", HttpRequest.BodyPublishers.ofString("{\"data\":{\"type\":\"administrator.context-data\",\"id\":\"bob\",\"attributes\":{\"givenname\":\"Bob\"}}}")));
		assertTrue(context.body().contains("\"givenname\":\"Bob\""), context.body());
		HttpResponse<String> withoutId = session.send(request("/rest/administrators/bob/context-data").header("Content-Type", JSON_API)
				.method("PATCH", HttpRequest.BodyPublishers.ofString("{\"data\":{\"type\":\"administrator.context-data\",\"attributes\":{\"givenname\":\"Robert\"}}}")));
		assertTrue(withoutId.body().contains("\"givenname\":\"Robert\""), withoutId.statusCode() + " " + withoutId.body());
		assertEquals(204, session.send(request("/rest/administrators/bob/password").header("Content-Type", "application/json").DELETE()).statusCode());
		assertTrue(session.send(request("/rest/administrators/bob/password").GET()).body().contains("\"passwordPresent\":false"));
		assertEquals(204, session.send(request("/rest/administrators/bob").header("Content-Type", "application/json").DELETE()).statusCode());
		assertEquals(404, session.send(request("/rest/administrators/bob").GET()).statusCode());

		// Targets the logged-in administrator's own account: an unknown reason yields 400, and a
		// valid one is refused with 403.
		HttpResponse<String> otherReason = session.send(post("/rest/administrators/admin/lock", "application/json", "{\"reason\":\"holiday\"}"));
		assertEquals(400, otherReason.statusCode(), otherReason.body());
		assertEquals(403, session.send(post("/rest/administrators/admin/lock", "application/json", "{\"reason\":\"LockReason.InitiatedByAdmin\"}")).statusCode());
	}

	@Test
	void aSubscriptionWithAPlanUsageIsAddedAndALockedApiKeyIsNoLongerResolved() throws Exception {
		Session session = licensedSession();
		// Uses a different name and label from the other tech client test, since both clients stay
		// in the shared database.
		String clientId = value(session.send(post("/rest/tech-clients", JSON_API,
				"{\"data\":{\"type\":\"tech-client\",\"attributes\":{\"displayName\":\"Client Two\",\"label\":\"two\"}}}")).body(), "id");
		HttpResponse<String> subscription = session.send(post("/rest/subscriptions", JSON_API, "{\"data\":{\"type\":\"subscription\",\"attributes\":"
				+ "{\"displayName\":\"Gold\"},\"relationships\":{\"tech-client\":{\"data\":{\"type\":\"tech-client\",\"id\":\"" + clientId + "\"}}}}}"));
		assertEquals(201, subscription.statusCode(), subscription.body());
		String subscriptionId = value(subscription.body(), "id");
		HttpResponse<String> planUsage = session.send(post("/rest/plan-usages", JSON_API, "{\"data\":{\"type\":\"plan-usage\",\"attributes\":"
				+ "{\"name\":\"gold-plan\",\"rateLimit\":100},\"relationships\":{\"subscription\":{\"data\":{\"type\":\"subscription\",\"id\":\""
				+ subscriptionId + "\"}}}}}"));
		assertEquals(201, planUsage.statusCode(), planUsage.body());
		assertTrue(session.send(request("/rest/subscriptions/" + subscriptionId + "/plan-usages").GET()).body().contains("gold-plan"));
		assertTrue(session.send(request("/rest/tech-clients/" + clientId + "/subscription").GET()).body().contains("Gold"));

		HttpResponse<String> apiKey = session.send(post("/rest/api-keys", JSON_API, "{\"data\":{\"type\":\"api-key\",\"attributes\":{},"
				+ "\"relationships\":{\"tech-client\":{\"data\":{\"type\":\"tech-client\",\"id\":\"" + clientId + "\"}}}}}"));
		String keyId = value(apiKey.body(), "id");
		// After the key is locked, resolving its secret must return no client and an error.
		assertEquals(201, session.send(post("/rest/api-keys/" + keyId + "/lock", "application/json", "")).statusCode());
		TechClientRepositoryConfig repository = Adminapp.get().getTechnicalClients().orElseThrow().getRepository();
		ResolveTechClientResult resolved = new ResolveTechClientServiceImpl(new ApiPolicyServiceTechClientViewRepositoryImpl(
				repository.jooqConfig(), new JwtHmacAndAesGcmEncryptionImpl(repository.getStorageEncryptionConfig().getJwtSecret().getJwtKeys())))
				.resolveTechClient(value(apiKey.body(), "secret"));
		assertTrue(resolved.getTechClient().isEmpty() && resolved.getError().isPresent(), resolved.toString());

		// A relationship to a subscription that does not exist yields 404.
		HttpResponse<String> noSubscription = session.send(post("/rest/plan-usages", JSON_API, "{\"data\":{\"type\":\"plan-usage\",\"attributes\":"
				+ "{\"name\":\"silver-plan\"},\"relationships\":{\"subscription\":{\"data\":{\"type\":\"subscription\",\"id\":\"no-such-subscription\"}}}}}"));
		assertEquals(404, noSubscription.statusCode(), noSubscription.body());
	}

	@Test
	void anSmsIsSentThroughTheGatewayAndItsStatusRead() throws Exception {
		Session session = licensedSession();
		// Answers 204, and the gateway must already have recorded the message, because the
		// assertion follows at once. The gateway URL-decodes the body, so "text=Hello" matches;
		// only the digits of the number are compared, so the check does not depend on how the
		// leading plus is encoded.
		HttpResponse<String> sent = session.send(post("/rest/sms", JSON_API, "{\"data\":{\"type\":\"sms.send\",\"attributes\":"
				+ "{\"originator\":\"IAM\",\"phoneNumber\":\"+41791234567\",\"message\":\"Hello\",\"isFlash\":false}}}"));
		assertEquals(204, sent.statusCode(), sent.body());
		assertTrue(SMS_RECEIVED.stream().anyMatch(sms -> sms.contains("text=Hello") && sms.contains("41791234567")), SMS_RECEIVED.toString());
		// the generic HTTP gateway gives no message IDs and keeps no delivery status
		HttpResponse<String> status = session.send(request("/rest/sms/42").GET());
		assertTrue(status.body().contains("\"status\":\"unknown\""), status.body());

		HttpResponse<String> noNumber = session.send(post("/rest/sms", JSON_API, "{\"data\":{\"type\":\"sms.send\",\"attributes\":"
				+ "{\"originator\":\"IAM\",\"message\":\"Hello\",\"isFlash\":false}}}"));
		assertEquals(400, noNumber.statusCode(), noNumber.body());
	}

	@Test
	void systemInfoLogFilesAndUserManagementExtensionsAreShownAndNoLicenceIsFound() throws Exception {
		Session session = licensedSession();
		HttpResponse<String> system = session.send(request("/rest/system").GET());
		// Compared with the java.version property of the test process.
		assertTrue(system.body().contains("\"javaVersion\":\"" + System.getProperty("java.version") + "\""), system.body());
		HttpResponse<String> log = session.send(request("/rest/logs/log.server").GET());
		assertEquals(200, log.statusCode(), log.body());
		assertTrue(log.body().contains("\"level\":\"INFO\"") && log.body().contains("\"Server started\",\"Disk almost full\""), log.body());
		HttpResponse<String> extensions = session.send(request("/rest/adminapp/user-management-extensions.js").GET());
		assertEquals("window.extensionLoaded = true;\n", extensions.body());
		// The licence used in these tests is not found at this endpoint, so it answers 404.
		assertEquals(404, session.send(request("/rest/license").GET()).statusCode());

		assertEquals(404, session.send(request("/rest/logs/no-such-log").GET()).statusCode());
	}

	/**
	 * A logged-in session on the Adminapp activated through its own configuration container with
	 * a licence of the test.
	 */
	private static Session licensedSession() throws Exception {
		licensed();
		Session session = new Session();
		session.login();
		return session;
	}

	private static void licensed() throws Exception {
		// Activates only the default context with the module's own container. The predicate states
		// when activation counts as done: the module is active and licensed, out of recovery mode,
		// and has technical clients configured. The trailing names are passed along with the test
		// licence.
		server.license(Adminapp.ADMINAPP_CONFIG_IDENTIFIER, ConfigActivator.ContextHandling.DEFAULT_CONTEXT_ONLY, Configuration.getInstance(),
				() -> Config.isActive() && Configuration.getInstance().isLicensed() && !Adminapp.get().isInRecoveryMode()
					&& Adminapp.get().getTechnicalClients().isPresent(), "AirlockIAM", "TechClients", "SSOTickets");
	}

	private static HttpRequest.Builder request(String path) {
		// X-Same-Domain is the CSRF header; the second test shows that a request without it is
		// refused.
		return HttpRequest.newBuilder(URI.create(moduleUrl + path)).header("X-Same-Domain", "1");
	}

	private static HttpRequest.Builder post(String path, String contentType, String body) {
		return request(path).header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
	}

	private static HttpResponse<String> get(Session session, String path) {
		// Wraps the checked exceptions so the call can run inside a lambda, such as the readiness
		// poll in start().
		try {
			return session.send(request(path).GET());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The first string value of the given member in a JSON document.
	 */
	private static String value(String json, String name) {
		// Only string values match. A number or object under that name is skipped, and a value
		// containing an escaped quote ends at the backslash. Example:
		// value("{\"id\":\"7\",\"n\":1}", "id") returns 7.
		Matcher matcher = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
		// Fails the test with the whole document as its message when the member is absent.
		assertTrue(matcher.find(), json);
		return matcher.group(1);
	}

	/**
	 * An outside caller with its own cookie jar (the Adminapp session cookie).
	 */
	private static final class Session {

		/**
		 * Accepts every cookie, so the session cookie set at login is sent on later requests. Each
		 * new Session starts with an empty jar and is therefore anonymous.
		 */
		private final HttpClient client = HttpClient.newBuilder()
				.cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();

		HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
			return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		}

		void login() throws Exception {
			HttpResponse<String> response = send(post("/rest/public/password/check", "application/json",
					"{\"username\":\"admin\",\"password\":\"" + ADMIN_PASSWORD + "\"}"));
			// A successful login answers 200, unlike the 400 for wrong credentials.
			assertEquals(200, response.statusCode(), response.body());
		}
	}

	/**
	 * A local SMS gateway that keeps the messages it receives and answers OK.
	 */
	private static int smsGateway() throws IOException {
		// Port 0 lets the system pick a free port on the loopback address; the chosen port is
		// returned below.
		HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		gateway.createContext("/sms", exchange -> {
			// Stores the whole form body decoded, so callers can match plain text such as
			// text=Hello.
			SMS_RECEIVED.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
			// The length 2 matches the two bytes of "OK", the text that the configured
			// successfulResponsePattern expects.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("OK".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		gateway.start();
		return gateway.getAddress().getPort();
	}
}
