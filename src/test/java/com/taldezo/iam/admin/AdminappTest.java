package com.taldezo.iam.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.application.configuration.Configuration;
import com.taldezo.iam.apipolicyservice.application.service.ResolveTechClientServiceImpl;
import com.taldezo.iam.apipolicyservice.domain.model.ResolveTechClientResult;
import com.taldezo.iam.apipolicyservice.infrastructure.repository.ApiPolicyServiceTechClientViewRepositoryImpl;
import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.application.webserver.infrastructure.WebServerMain;
import com.taldezo.iam.common.domain.service.jwt.JwtHmacAndAesGcmEncryptionImpl;
import com.taldezo.iam.core.misc.plugin.config.activation.ConfigActivator;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.license.domain.model.verification.input.License;
import com.taldezo.iam.plugin.framework.application.service.license.DefaultPluginConfigLicenseManager;
import com.taldezo.iam.techclient.application.configuration.TechClientRepositoryConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;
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

	private static final String EXAMPLE_CONFIG = "example-config/instances/demo/iam-config.yaml";
	private static final String EXAMPLE_JDBC_URL = "jdbc:h2:tcp://localhost:9001/iamdb";
	private static final String EXAMPLE_MESSAGES_FILE = "example-config/instances/demo/maintenance-messages.properties";
	private static final String ADMIN_PASSWORD = "Admin-Demo-2026";
	private static final String JSON_API = "application/vnd.api+json";

	@TempDir
	static Path configRoot;

	private static Properties systemProperties;
	private static String moduleUrl;
	private static ConfigActivator testActivator;

	@BeforeAll
	static void start() throws Exception {
		systemProperties = (Properties) System.getProperties().clone();
		System.getProperties().keySet().removeIf(key -> key.toString().startsWith("iam."));
		// the webapp takes its classes from the class path of the test, so that the test reaches
		// the module's configuration container
		System.setProperty(ParameterSpec.ADMINAPP_CLASSPATH.systemPropertyKey(), "");
		int port = freePort();
		String jdbcUrl = "jdbc:h2:tcp://localhost:" + freePort() + "/iamdb";
		Path instance = Files.createDirectories(configRoot.resolve("instances/test"));
		Files.writeString(instance.resolve("instance.properties"), "iam.modules = h2,adminapp\n"
				+ "iam.web-server.http.port = " + port + "\niam.h2.jdbc.url = " + jdbcUrl + "\niam.config.format = yaml\n");
		Files.writeString(instance.resolve("iam-config.yaml"), read(Path.of(EXAMPLE_CONFIG)).replace(EXAMPLE_JDBC_URL, jdbcUrl)
				.replace(EXAMPLE_MESSAGES_FILE, instance.resolve("maintenance-messages.properties").toString()));
		Thread server = new Thread(() -> {
			try {
				WebServerMain.main(new String[] {"--config-root", configRoot.toString()});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		server.setDaemon(true);
		server.start();
		moduleUrl = "http://127.0.0.1:" + port + "/auth-admin";

		Path activationState = instance.resolve(".activated-configs/MedusaConfigActivationState.adminapp");
		await(() -> Files.isRegularFile(activationState) && read(activationState).contains("SUCCESS"));
		await(() -> get(new Session(), "/rest/health/ready").statusCode() == 200);
	}

	@AfterAll
	static void stop() throws Exception {
		if (testActivator != null) {
			testActivator.close();
		}
		System.setProperties(systemProperties);
	}

	@Test
	@Order(1)
	void anAdministratorLogsInAndOutAndWithoutLicenceOnlyTheRecoveryPagesAnswer() throws Exception {
		Session session = new Session();
		HttpResponse<String> wrong = session.send(post("/rest/public/password/check", "application/json",
				"{\"username\":\"admin\",\"password\":\"wrong\"}"));
		assertEquals(400, wrong.statusCode(), wrong.body());
		assertTrue(wrong.body().contains("USERNAME_PASSWORD_WRONG"), wrong.body());
		assertEquals(404, session.send(request("/rest/public/").GET()).statusCode());

		session.login();
		assertEquals(204, session.send(request("/rest/public/").GET()).statusCode());
		HttpResponse<String> instance = session.send(request("/rest/public/settings/instance").GET());
		assertTrue(instance.body().startsWith("{\"name\":\"test\",\"version\":"), instance.body());
		HttpResponse<String> adminapp = session.send(request("/rest/adminapp").GET());
		assertEquals(200, adminapp.statusCode(), adminapp.body());
		assertTrue(adminapp.body().contains("\"admin\":{\"name\":\"admin\""), adminapp.body());
		assertTrue(adminapp.body().contains("\"recoveryMode\":true"), adminapp.body());
		assertTrue(adminapp.body().contains("\"permissions\":{"), adminapp.body());
		assertEquals(403, session.send(request("/rest/users").GET()).statusCode());

		assertEquals(204, session.send(request("/rest/public/").DELETE()).statusCode());
		assertEquals(404, session.send(request("/rest/public/").GET()).statusCode());
		// without a session only a configured request authentication would let a caller in
		assertEquals(501, session.send(request("/rest/adminapp").GET()).statusCode());
	}

	@Test
	@Order(2)
	void aRequestWithoutTheCsrfHeaderIsRefused() throws Exception {
		HttpResponse<String> response = new Session().send(HttpRequest.newBuilder(URI.create(moduleUrl + "/rest/public/password/check"))
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"admin\",\"password\":\"" + ADMIN_PASSWORD + "\"}")));
		assertEquals(400, response.statusCode(), response.body());
		assertTrue(response.body().contains("CSRF_HEADER_MISSING"), response.body());
	}

	@Test
	void usersAreCreatedListedViewedLockedUnlockedAndDeleted() throws Exception {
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
		assertTrue(unlocked.statusCode() / 100 == 2, unlocked.statusCode() + " " + unlocked.body());
		HttpResponse<String> noLock = session.send(request("/rest/users/alice/lock").GET());
		assertTrue(!noLock.body().contains("fraud"), noLock.statusCode() + " " + noLock.body());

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
	}

	@Test
	void aTechnicalClientWithAnApiKeyIsCreatedAndTheApiPolicyServiceResolvesTheKey() throws Exception {
		Session session = licensedSession();
		HttpResponse<String> client = session.send(post("/rest/tech-clients", JSON_API,
				"{\"data\":{\"type\":\"tech-client\",\"attributes\":{\"displayName\":\"Client One\",\"label\":\"one\"}}}"));
		assertEquals(201, client.statusCode(), client.body());
		assertTrue(client.body().contains("\"displayName\":\"Client One\",\"label\":\"one\""), client.body());
		String clientId = value(client.body(), "id");

		HttpResponse<String> apiKey = session.send(post("/rest/api-keys", JSON_API,
				"{\"data\":{\"type\":\"api-key\",\"attributes\":{\"description\":\"key one\"},\"relationships\":"
						+ "{\"tech-client\":{\"data\":{\"type\":\"tech-client\",\"id\":\"" + clientId + "\"}}}}}"));
		assertEquals(201, apiKey.statusCode(), apiKey.body());
		HttpResponse<String> keys = session.send(request("/rest/tech-clients/" + clientId + "/api-keys").GET());
		assertTrue(keys.body().contains("key one"), keys.body());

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

		HttpResponse<String> licence = session.send(post("/rest/license/activate", "application/json", "{\"license\":\"not a licence\"}"));
		assertEquals(400, licence.statusCode(), licence.body());

		HttpResponse<String> ready = get(session, "/rest/health/ready");
		assertEquals(200, ready.statusCode(), ready.body());
		assertTrue(ready.body().contains("\"status\":\"UP\""), ready.body());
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

	private static synchronized void licensed() throws Exception {
		if (testActivator == null) {
			License license = License.builder().licensedModules(Set.of("AirlockIAM", "TechClients")).build();
			testActivator = new ConfigActivator(Adminapp.ADMINAPP_CONFIG_IDENTIFIER,
					ConfigActivator.ContextHandling.DEFAULT_CONTEXT_ONLY, Optional.empty(),
					new DefaultPluginConfigLicenseManager(() -> license, () -> Optional.of(1), message -> { }));
			testActivator.loadPluginTreeAsync(Configuration.getInstance());
			await(() -> Config.isActive() && Configuration.getInstance().isLicensed() && !Adminapp.get().isInRecoveryMode()
					&& Adminapp.get().getTechnicalClients().isPresent());
		}
	}

	private static HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create(moduleUrl + path)).header("X-Same-Domain", "1");
	}

	private static HttpRequest.Builder post(String path, String contentType, String body) {
		return request(path).header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
	}

	private static HttpResponse<String> get(Session session, String path) {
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
		Matcher matcher = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
		assertTrue(matcher.find(), json);
		return matcher.group(1);
	}

	/**
	 * An outside caller with its own cookie jar (the Adminapp session cookie).
	 */
	private static final class Session {

		private final HttpClient client = HttpClient.newBuilder()
				.cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();

		HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
			return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		}

		void login() throws Exception {
			HttpResponse<String> response = send(post("/rest/public/password/check", "application/json",
					"{\"username\":\"admin\",\"password\":\"" + ADMIN_PASSWORD + "\"}"));
			assertEquals(200, response.statusCode(), response.body());
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int attempt = 0; attempt < 300 && !condition.getAsBoolean(); attempt++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}
}
