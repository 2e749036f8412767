package com.taldezo.iam.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.application.webserver.infrastructure.WebServerMain;
import com.taldezo.iam.core.misc.plugin.config.activation.ConfigActivator;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.core.misc.util.password.hash.SHA256HexPasswordHash;
import com.taldezo.iam.license.domain.model.verification.input.License;
import com.taldezo.iam.login.app.misc.config.Configuration;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.plugin.framework.application.service.license.DefaultPluginConfigLicenseManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Loginapp as the start deploys it (H2 server, launcher, web.xml, listener and REST
 * applications) from a config root of the test with the Loginapp section of the example
 * configuration, called as the single-page application calls it. The start runs unlicensed; the
 * licensed tests enter past the licence check by the test's own activation of the module's
 * configuration, with a licence of the test.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginappTest {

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
		System.setProperty(ParameterSpec.LOGINAPP_CLASSPATH.systemPropertyKey(), "");
		int port = freePort();
		String jdbcUrl = "jdbc:h2:tcp://localhost:" + freePort() + "/iamdb";
		Path instance = Files.createDirectories(configRoot.resolve("instances/test"));
		Files.writeString(instance.resolve("instance.properties"), "iam.modules = h2,loginapp\n"
				+ "iam.web-server.http.port = " + port + "\niam.h2.jdbc.url = " + jdbcUrl + "\niam.config.format = yaml\n");
		Files.writeString(instance.resolve("iam-config.yaml"), config(jdbcUrl));
		Thread server = new Thread(() -> {
			try {
				WebServerMain.main(new String[] {"--config-root", configRoot.toString()});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		server.setDaemon(true);
		server.start();
		moduleUrl = "http://127.0.0.1:" + port + "/auth";

		Path activationState = instance.resolve(".activated-configs/MedusaConfigActivationState.loginapp");
		await(() -> Files.isRegularFile(activationState) && read(activationState).contains("FAILED"));
		storeUser(jdbcUrl);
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
	void withoutLicenceTheModuleIsNotActiveAndAnswers501() throws Exception {
		assertTrue(read(configRoot.resolve("instances/test/.activated-configs/MedusaConfigActivationState.loginapp"))
				.contains("license"));
		HttpResponse<String> response = new Browser().post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		assertEquals(501, response.statusCode(), response.body());
		assertEquals(404, new Browser().send(HttpRequest.newBuilder(URI.create(moduleUrl + "/login"))).statusCode());
	}

	@Test
	void theLoginServletRedirectsToTheApplicationAccessPage() throws Exception {
		licensed();
		HttpResponse<String> response = new Browser().send(HttpRequest.newBuilder(URI.create(moduleUrl + "/login?a=1")));
		assertEquals(302, response.statusCode(), response.body());
		assertTrue(response.headers().firstValue("Location").orElseThrow().endsWith("/auth/ui/app/auth/application/access?a=1"),
				response.headers().toString());
	}

	@Test
	void logsInWithUsernameAndPasswordToAnAuthenticatedSession() throws Exception {
		licensed();
		Browser browser = new Browser();
		HttpResponse<String> authenticated = browser.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		assertEquals(200, authenticated.statusCode(), authenticated.body());
		assertTrue(!authenticated.body().contains("nextAuthStep"), authenticated.body());

		HttpResponse<String> session = browser.send(request("/"));
		assertEquals(200, session.statusCode(), session.body());
		assertTrue(session.body().contains("alice"), session.body());
	}

	@Test
	void refusesAWrongPassword() throws Exception {
		licensed();
		Browser browser = new Browser();
		HttpResponse<String> refused = browser.post("/password/check", "{\"username\":\"alice\",\"password\":\"wrong\"}");
		assertEquals(400, refused.statusCode(), refused.body());
		assertTrue(refused.body().contains("\"code\":\"USERNAME_PASSWORD_WRONG\""), refused.body());
		assertTrue(refused.body().contains("\"nextAuthStep\":\"PASSWORD_REQUIRED\""), refused.body());
		HttpResponse<String> session = browser.send(request("/"));
		assertTrue(!session.body().contains("alice"), session.body());
	}

	/**
	 * Activates the module's configuration through its own configuration container, with a licence
	 * of the test for the modules that the configuration uses.
	 */
	private static synchronized void licensed() throws Exception {
		if (testActivator == null) {
			License license = License.builder().licensedModules(Set.of("AirlockIAM")).build();
			testActivator = new ConfigActivator(Loginapp.LOGINAPP_CONFIG_IDENTIFIER,
					ConfigActivator.ContextHandling.ALL_CONTEXTS, Optional.empty(),
					new DefaultPluginConfigLicenseManager(() -> license, () -> Optional.of(1), message -> { }));
			testActivator.loadPluginTreeAsync(Configuration.getInstance());
			await(() -> Config.isActive() && Configuration.getInstance().isLicensed());
		}
	}

	private static HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create(moduleUrl + "/rest/public/authentication" + path))
				.header("X-Same-Domain", "1");
	}

	/**
	 * A browser with its own session cookie.
	 */
	private record Browser(HttpClient client) {

		Browser() {
			this(HttpClient.newBuilder().cookieHandler(new CookieManager()).build());
		}

		HttpResponse<String> post(String path, String json) throws Exception {
			return send(request(path).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(json)));
		}

		HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
			return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		}
	}

	/**
	 * The end user "alice" with her password hash, in the user table.
	 */
	private static void storeUser(String jdbcUrl) throws Exception {
		String hash = new String(new SHA256HexPasswordHash().getPasswordHash("Alice-Secret-1"), StandardCharsets.UTF_8);
		try (Connection connection = DriverManager.getConnection(jdbcUrl, "airlock", "password");
				PreparedStatement statement = connection.prepareStatement(
						"INSERT INTO medusa_user (username, pwd_hash) VALUES (?, ?)")) {
			statement.setString(1, "alice");
			statement.setString(2, hash);
			statement.executeUpdate();
		}
	}

	/**
	 * The Loginapp section of the example configuration, on the test's database.
	 */
	private static String config(String jdbcUrl) throws IOException {
		String example = Files.readString(Path.of("example-config/instances/demo/iam-config.yaml"));
		String loginapp = example.substring(example.indexOf("  - id: loginapp\n"));
		loginapp = loginapp.substring(0, loginapp.indexOf("InMemoryStateRepositoryConfig\n") + "InMemoryStateRepositoryConfig\n".length());
		return """
				schemaVersion: iam.taldezo.com/v1.1
				type: IamConfig
				metadata:
				  iamVersion: "8.6"
				spec:
				  - id: h2-database
				    displayName: H2 Database
				    type: com.taldezo.iam.core.misc.impl.persistency.db.JdbcConnectionPool
				    properties:
				      driverClass: org.h2.Driver
				      url: %s
				      user: airlock
				      password: password
				""".formatted(jdbcUrl) + loginapp;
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
