package com.taldezo.iam.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.application.configuration.Configuration;
import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.application.webserver.infrastructure.WebServerMain;
import com.taldezo.iam.core.misc.plugin.config.activation.ConfigActivator;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.license.domain.model.verification.input.License;
import com.taldezo.iam.plugin.framework.application.service.license.DefaultPluginConfigLicenseManager;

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

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A user's roles, context data, password, validity, statistics, search and CSV export through the
 * Adminapp's REST API, started as {@link AdminappTest} starts it and called as an outside caller
 * calls it (session cookie, CSRF header, JSON:API documents), past the licence check by the
 * test's own activation with a licence of the test.
 */
class AdminappUserCredentialsTest {

	private static final String EXAMPLE_CONFIG = "example-config/instances/demo/iam-config.yaml";
	private static final String EXAMPLE_JDBC_URL = "jdbc:h2:tcp://localhost:9001/iamdb";
	private static final String EXAMPLE_MESSAGES_FILE = "example-config/instances/demo/maintenance-messages.properties";
	private static final String ADMIN_PASSWORD = "Admin-Demo-2026";
	private static final String JSON_API = "application/vnd.api+json";

	// the example configuration leaves these out; the test's copy grants the password actions,
	// offers one role and the password token, turns on the CSV export and maps the validity, password and one context
	// data column of the user table
	private static final String ACCESS_CONTROL = "      viewLicense: superadmin\n";
	private static final String USER_CREDENTIAL_RIGHTS = "      generatePassword: superadmin\n      triggerPasswordReset: superadmin\n";
	private static final String USER_DATA_SOURCE = "      userDataSource:\n        ref: adminapp-user-data-source\n";
	private static final String USER_SETTINGS = "      authenticationTokens:\n        - pluginList:\n            - ref: adminapp-password-token\n"
			+ "      availableUserRoles:\n        - valueList:\n            - customer\n      export:\n        ref: adminapp-users-export\n";
	private static final String USER_PERSISTER_END = "      colDeleted: deleted\n  - id: adminapp-locking-settings\n";
	private static final String USER_COLUMNS = "      colUserNotValidBefore: not_valid_before\n      colUserNotValidAfter: not_valid_after\n"
			+ "      colPasswordChangeForced: pwd_chg_enf\n      colNextEnforcedPasswordChange: pwd_next_chg\n"
			+ "      colPasswordGenerationDate: pwd_lat_gen\n      colLatestPasswordChange: pwd_lat_chg\n"
			+ "      contextDataColumns:\n        - pluginList:\n            - ref: adminapp-user-givenname\n"
			+ "  - id: adminapp-user-givenname\n    displayName: Given Name\n"
			+ "    type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemConfig\n"
			+ "    properties:\n      contextDataName:\n        ref: adminapp-user-givenname-name\n"
			+ "  - id: adminapp-user-givenname-name\n    displayName: Given Name Key\n"
			+ "    type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig\n"
			+ "    properties:\n      contextDataName: givenname\n"
			+ "  - id: adminapp-password-token\n    displayName: Password\n"
			+ "    type: com.taldezo.iam.admin.application.configuration.password.PasswordTokenController\n"
			+ "    properties:\n      passwordSettings:\n        ref: adminapp-user-password-settings\n      userStore:\n        ref: adminapp-user-store\n"
			+ "  - id: adminapp-user-password-settings\n    displayName: User Password Settings\n"
			+ "    type: com.taldezo.iam.core.misc.authen.PasswordSettings\n"
			+ "    properties:\n      passwordService:\n        ref: adminapp-user-password-service\n"
			+ "  - id: adminapp-user-password-service\n    displayName: User Password Service\n"
			+ "    type: com.taldezo.iam.core.misc.impl.authen.PersisterPasswordService\n"
			+ "    properties:\n      userStore:\n        ref: adminapp-user-store\n      hashFunction:\n        ref: adminapp-password-hash\n"
			+ "  - id: adminapp-users-export\n    displayName: CSV Users Export\n"
			+ "    type: com.taldezo.iam.admin.application.configuration.users.CsvUsersExportConfig\n";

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
				.replace(EXAMPLE_MESSAGES_FILE, instance.resolve("maintenance-messages.properties").toString())
				.replace(ACCESS_CONTROL, ACCESS_CONTROL + USER_CREDENTIAL_RIGHTS)
				.replace(USER_DATA_SOURCE, USER_DATA_SOURCE + USER_SETTINGS)
				.replace(USER_PERSISTER_END, USER_PERSISTER_END.replace("  - id:", USER_COLUMNS + "  - id:")));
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
	void rolesAreAddedAndRemovedAndContextDataIsViewedAndEdited() throws Exception {
		Session session = licensedSession();
		createUser(session, "bob");
		HttpResponse<String> added = session.send(post("/rest/users/bob/roles", JSON_API,
				"{\"data\":{\"type\":\"user.role\",\"id\":\"customer\"}}"));
		assertEquals(201, added.statusCode(), added.body());
		HttpResponse<String> roles = session.send(request("/rest/users/bob/roles").GET());
		assertTrue(roles.body().contains("{\"type\":\"user.role\",\"id\":\"customer\""), roles.body());
		HttpResponse<String> removed = session.send(request("/rest/users/bob/roles/customer").header("Content-Type", "application/json").DELETE());
		assertEquals(204, removed.statusCode(), removed.body());
		assertEquals(404, session.send(request("/rest/users/bob/roles/customer").GET()).statusCode());

		HttpResponse<String> context = session.send(request("/rest/users/bob/context-data").GET());
		assertEquals(200, context.statusCode(), context.body());
		HttpResponse<String> patched = session.send(request("/rest/users/bob/context-data").header("Content-Type", JSON_API)
				.method("PATCH", HttpRequest.BodyPublishers.ofString("{\"data\":{\"type\":\"user.context-data\",\"id\":\"bob\",\"attributes\":{\"givenname\":\"Bob\"}}}")));
		assertEquals(200, patched.statusCode(), patched.body());
		assertTrue(session.send(request("/rest/users/bob/context-data").GET()).body().contains("\"givenname\":\"Bob\""), patched.body());

		HttpResponse<String> unknown = session.send(request("/rest/users/nobody/roles").GET());
		assertEquals(404, unknown.statusCode(), unknown.body());
	}

	@Test
	void aPasswordIsGeneratedAndReset() throws Exception {
		Session session = licensedSession();
		createUser(session, "carol");
		HttpResponse<String> generated = session.send(post("/rest/users/carol/password/generate", "application/json", ""));
		assertEquals(200, generated.statusCode(), generated.body());
		assertTrue(generated.body().contains("\"id\":\"carol\""), generated.body());
		HttpResponse<String> reset = session.send(post("/rest/users/carol/password/reset", "application/json", "{\"password\":\"Carol-New-2026\"}"));
		assertEquals(204, reset.statusCode(), reset.body());
		HttpResponse<String> password = session.send(request("/rest/users/carol/password").GET());
		assertEquals(200, password.statusCode(), password.body());

		HttpResponse<String> unknown = session.send(post("/rest/users/nobody/password/generate", "application/json", ""));
		assertEquals(404, unknown.statusCode(), unknown.body());
	}

	@Test
	void aValidityPeriodIsSetAndTheStatisticsAreRead() throws Exception {
		Session session = licensedSession();
		createUser(session, "dave");
		HttpResponse<String> validity = session.send(request("/rest/users/dave/validity").header("Content-Type", JSON_API)
				.method("PATCH", HttpRequest.BodyPublishers.ofString("{\"data\":{\"type\":\"user.validity\",\"id\":\"dave\",\"attributes\":"
						+ "{\"from\":\"2026-01-01T00:00:00Z\",\"until\":\"2099-01-01T00:00:00Z\"}}}")));
		assertEquals(200, validity.statusCode(), validity.body());
		HttpResponse<String> read = session.send(request("/rest/users/dave/validity").GET());
		assertEquals(200, read.statusCode(), read.body());
		assertTrue(read.body().contains("2099"), read.body());
		HttpResponse<String> statistics = session.send(request("/rest/users/dave/statistics").GET());
		assertEquals(200, statistics.statusCode(), statistics.body());

		HttpResponse<String> reversed = session.send(request("/rest/users/dave/validity").header("Content-Type", JSON_API)
				.method("PATCH", HttpRequest.BodyPublishers.ofString("{\"data\":{\"type\":\"user.validity\",\"id\":\"dave\",\"attributes\":"
						+ "{\"from\":\"2099-01-01T00:00:00Z\",\"until\":\"2026-01-01T00:00:00Z\"}}}")));
		assertEquals(400, reversed.statusCode(), reversed.body());
	}

	@Test
	void usersAreFilteredAndExportedAsCsv() throws Exception {
		Session session = licensedSession();
		createUser(session, "erin");
		createUser(session, "frank");
		HttpResponse<String> filtered = session.send(request("/rest/users?filter=username%3D%3Derin").GET());
		assertEquals(200, filtered.statusCode(), filtered.body());
		assertTrue(filtered.body().contains("\"id\":\"erin\""), filtered.body());
		assertTrue(!filtered.body().contains("\"id\":\"frank\""), filtered.body());
		HttpResponse<String> csv = session.send(request("/rest/users?export=csv&filter=username%3D@fran").GET());
		assertEquals(200, csv.statusCode(), csv.body());
		assertTrue(csv.body().contains("frank") && !csv.body().contains("erin"), csv.body());

		HttpResponse<String> unknownFormat = session.send(request("/rest/users?export=xls").GET());
		assertEquals(400, unknownFormat.statusCode(), unknownFormat.body());
	}

	private static void createUser(Session session, String name) throws Exception {
		HttpResponse<String> created = session.send(post("/rest/users", JSON_API,
				"{\"data\":{\"type\":\"user\",\"id\":\"" + name + "\",\"attributes\":{}}}"));
		assertEquals(201, created.statusCode(), created.body());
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
