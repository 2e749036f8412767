package com.taldezo.iam.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loginapp jobs through its own REST applications and servlets, started as LoginappTest starts it,
 * from the Loginapp section of the example configuration extended by the target applications the
 * jobs need. Each test enters past the licence check by the test's own activation.
 */
class LoginappJobsTest {

	@TempDir
	static Path configRoot;

	private static Properties systemProperties;
	private static String moduleUrl;
	private static ConfigActivator testActivator;

	@BeforeAll
	static void start() throws Exception {
		systemProperties = (Properties) System.getProperties().clone();
		System.getProperties().keySet().removeIf(key -> key.toString().startsWith("iam."));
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
		storeUser(jdbcUrl, "alice", "Alice-Secret-1");
		storeUser(jdbcUrl, "carol", "Carol-Secret-1");
		licensed();
	}

	@AfterAll
	static void stop() throws Exception {
		if (testActivator != null) {
			testActivator.close();
		}
		System.setProperties(systemProperties);
	}

	/** Job 1: login for a target application, location, session information and logout. */
	@Test
	void startsALoginForAnApplicationShowsTheSessionAndLogsOut() throws Exception {
		Browser browser = new Browser();
		HttpResponse<String> interpreted = browser.post("/location/interpret", "{\"location\":\"https://portal.example/app/?x=1\"}");
		assertEquals(200, interpreted.statusCode(), interpreted.body());
		HttpResponse<String> invalid = browser.post("/location/interpret", "{\"location\":\"::not a uri\"}");
		assertEquals(400, invalid.statusCode(), invalid.body());
		assertTrue(invalid.body().contains("/location"), invalid.body());

		HttpResponse<String> access = browser.post("/applications/default/access", "{}");
		assertEquals(401, access.statusCode(), access.body());
		assertTrue(access.body().contains("\"nextAuthStep\":\"PASSWORD_REQUIRED\""), access.body());
		HttpResponse<String> anonymous = browser.send(request("/"));
		assertEquals(403, anonymous.statusCode(), anonymous.body());

		HttpResponse<String> authenticated = browser.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		assertEquals(200, authenticated.statusCode(), authenticated.body());
		HttpResponse<String> session = browser.send(request("/"));
		assertEquals(200, session.statusCode(), session.body());
		assertTrue(session.body().contains("alice"), session.body());

		HttpResponse<String> logout = browser.send(request("/").DELETE());
		assertEquals(204, logout.statusCode(), logout.body());
		HttpResponse<String> afterLogout = browser.send(request("/"));
		assertFalse(afterLogout.body().contains("alice"), afterLogout.body());
		HttpResponse<String> logoutPage = browser.send(HttpRequest.newBuilder(URI.create(moduleUrl + "/logout")));
		assertEquals(302, logoutPage.statusCode(), logoutPage.body());
		assertTrue(logoutPage.headers().firstValue("Location").orElseThrow().contains("/auth/logout"), logoutPage.headers().toString());
	}

	/** Job 3: a password that violates the login policy must be changed, and the new one is checked. */
	@Test
	void aPasswordThatViolatesThePolicyMustBeChanged() throws Exception {
		HttpResponse<String> policyCheck = new Browser().send(HttpRequest.newBuilder(URI.create(moduleUrl + "/rest/public/password/policy/check"))
				.header("X-Same-Domain", "1").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"password\":\"short1\"}")));
		assertEquals(400, policyCheck.statusCode(), policyCheck.body());
		assertTrue(policyCheck.body().contains("PASSWORD_POLICY_VIOLATED"), policyCheck.body());

		Browser browser = new Browser();
		assertEquals(401, browser.post("/applications/renew/access", "{}").statusCode());
		HttpResponse<String> checked = browser.post("/password/check", "{\"username\":\"carol\",\"password\":\"Carol-Secret-1\"}");
		assertEquals(200, checked.statusCode(), checked.body());
		assertTrue(checked.body().contains("MANDATORY_PASSWORD_CHANGE"), checked.body());

		HttpResponse<String> tooShort = browser.post("/password/change", "{\"oldPassword\":\"Carol-Secret-1\",\"newPassword\":\"short1\"}");
		assertEquals(400, tooShort.statusCode(), tooShort.body());
		assertTrue(tooShort.body().contains("PASSWORD_POLICY_VIOLATED"), tooShort.body());
		HttpResponse<String> changed = browser.post("/password/change",
				"{\"oldPassword\":\"Carol-Secret-1\",\"newPassword\":\"Carol-Longer-Secret-2\"}");
		assertEquals(200, changed.statusCode(), changed.body());
		assertFalse(changed.body().contains("nextAuthStep"), changed.body());
		HttpResponse<String> withNewPassword = new Browser().post("/password/check",
				"{\"username\":\"carol\",\"password\":\"Carol-Longer-Secret-2\"}");
		assertEquals(200, withNewPassword.statusCode(), withNewPassword.body());
	}

	/** Job 2: the user is identified first, then gives the password alone. */
	@Test
	void identifiesTheUserFirstThenChecksThePassword() throws Exception {
		Browser browser = new Browser();
		HttpResponse<String> access = browser.post("/applications/identify/access", "{}");
		assertEquals(401, access.statusCode(), access.body());
		assertTrue(access.body().contains("\"nextAuthStep\":\"USERNAME_REQUIRED\""), access.body());
		HttpResponse<String> empty = browser.post("/user/identify", "{\"username\":\"\"}");
		assertEquals(400, empty.statusCode(), empty.body());

		HttpResponse<String> identified = browser.post("/user/identify", "{\"username\":\"alice\"}");
		assertEquals(200, identified.statusCode(), identified.body());
		assertTrue(identified.body().contains("PASSWORD_ONLY_REQUIRED"), identified.body());
		HttpResponse<String> authenticated = browser.post("/password-only/check", "{\"password\":\"Alice-Secret-1\"}");
		assertEquals(200, authenticated.statusCode(), authenticated.body());
		assertTrue(browser.send(request("/")).body().contains("alice"));
	}

	/** Job 14: a message acknowledgement step, and the flow aborted. */
	@Test
	void acknowledgesAMessageAndAbortsAFlow() throws Exception {
		Browser browser = new Browser();
		assertEquals(401, browser.post("/applications/message/access", "{}").statusCode());
		HttpResponse<String> outOfOrder = browser.post("/message/acknowledge", "");
		assertEquals(400, outOfOrder.statusCode(), outOfOrder.body());
		HttpResponse<String> checked = browser.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		assertTrue(checked.body().contains("\"nextAuthStep\":\"MESSAGE_ACKNOWLEDGMENT_REQUIRED\""), checked.body());
		assertTrue(checked.body().contains("jobs.welcome"), checked.body());
		HttpResponse<String> acknowledged = browser.post("/message/acknowledge", "");
		assertEquals(200, acknowledged.statusCode(), acknowledged.body());
		assertFalse(acknowledged.body().contains("nextAuthStep"), acknowledged.body());

		Browser other = new Browser();
		assertEquals(401, other.post("/applications/message/access", "{}").statusCode());
		other.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		assertEquals(204, other.send(request("/flow").DELETE()).statusCode());
		HttpResponse<String> afterAbort = other.post("/message/acknowledge", "");
		assertEquals(400, afterAbort.statusCode(), afterAbort.body());
		assertFalse(other.send(request("/")).body().contains("alice"));
	}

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

	private static void storeUser(String jdbcUrl, String username, String password) throws Exception {
		String hash = new String(new SHA256HexPasswordHash().getPasswordHash(password), StandardCharsets.UTF_8);
		try (Connection connection = DriverManager.getConnection(jdbcUrl, "airlock", "password");
				PreparedStatement statement = connection.prepareStatement(
						"INSERT INTO medusa_user (username, pwd_hash) VALUES (?, ?)")) {
			statement.setString(1, username);
			statement.setString(2, hash);
			statement.executeUpdate();
		}
	}

	/**
	 * The Loginapp section of the example configuration, on the test's database, with the target
	 * applications "renew", "identify" and "message" and the REST settings for the policy check.
	 * The mandatory password change step is given "requiresActivation: false": its config hides
	 * that property, and the step validator otherwise fails on the missing value.
	 */
	private static String config(String jdbcUrl) throws IOException {
		String example = Files.readString(Path.of("example-config/instances/demo/iam-config.yaml"));
		String loginapp = example.substring(example.indexOf("  - id: loginapp\n"));
		loginapp = loginapp.substring(0, loginapp.indexOf("InMemoryStateRepositoryConfig\n") + "InMemoryStateRepositoryConfig\n".length());
		loginapp = loginapp.replace("""
				      defaultApplication:
				        ref: loginapp-default-application
				""", """
				      defaultApplication:
				        ref: loginapp-default-application
				      applications:
				        - pluginList:
				            - ref: jobs-renew-app
				            - ref: jobs-identify-app
				            - ref: jobs-message-app
				""").replace("""
				      stateRepository:
				        ref: loginapp-state-repository
				""", """
				      stateRepository:
				        ref: loginapp-state-repository
				      rest:
				        ref: jobs-rest
				""");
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
				""".formatted(jdbcUrl) + loginapp + application("renew", "jobs-renew-password", "jobs-renew-change")
				+ application("identify", "jobs-identify", "jobs-password-only")
				+ application("message", "loginapp-password-step", "jobs-acknowledge") + """
				  - id: jobs-policy
				    displayName: Jobs Password Policy
				    type: com.taldezo.iam.core.misc.impl.authen.SimplePasswordPolicy
				    properties:
				      minRequiredLength: 16
				  - id: jobs-renew-password
				    displayName: Jobs Password Step with Policy
				    type: com.taldezo.iam.authentication.application.configuration.password.UsernamePasswordAuthenticationStepConfig
				    properties:
				      passwordRepository:
				        ref: loginapp-passwords
				      policyToCheckOnLogin:
				        ref: jobs-policy
				  - id: jobs-renew-change
				    displayName: Jobs Mandatory Password Change
				    type: com.taldezo.iam.authentication.application.configuration.password.MandatoryPasswordChangeStepConfig
				    properties:
				      passwordRepository:
				        ref: loginapp-passwords
				      passwordPolicy:
				        ref: jobs-policy
				      requiresActivation: false
				  - id: jobs-identify
				    displayName: Jobs User Identification
				    type: com.taldezo.iam.flow.shared.application.configuration.identification.UserIdentifyingStepConfig
				  - id: jobs-password-only
				    displayName: Jobs Password Only
				    type: com.taldezo.iam.authentication.application.configuration.password.PasswordAuthenticationStepConfig
				    properties:
				      passwordRepository:
				        ref: loginapp-passwords
				  - id: jobs-acknowledge
				    displayName: Jobs Acknowledge Message
				    type: com.taldezo.iam.flow.shared.application.configuration.acknowledgemessage.AcknowledgeMessageStepConfig
				    properties:
				      messageId: jobs.welcome
				  - id: jobs-rest
				    displayName: Jobs REST Settings
				    type: com.taldezo.iam.login.rest.application.configuration.LoginappRestConfig
				    properties:
				      userSelfServiceSettings:
				        ref: jobs-self-service
				  - id: jobs-self-service
				    displayName: Jobs User Self-Service
				    type: com.taldezo.iam.login.rest.application.configuration.UserSelfServiceConfig
				    properties:
				      enablePasswordPolicyCheck: true
				      passwordSettings:
				        ref: jobs-password-settings
				  - id: jobs-password-settings
				    displayName: Jobs Password Settings
				    type: com.taldezo.iam.core.misc.authen.PasswordSettings
				    properties:
				      passwordService:
				        ref: jobs-password-service
				      passwordPolicy:
				        ref: jobs-policy
				  - id: jobs-password-service
				    displayName: Jobs Password Service
				    type: com.taldezo.iam.core.misc.impl.authen.PersisterPasswordService
				    properties:
				      userStore:
				        ref: loginapp-user-store
				      hashFunction:
				        ref: loginapp-password-hash
				""";
	}

	private static String application(String id, String firstStep, String secondStep) {
		return """
				  - id: jobs-%1$s-app
				    displayName: Jobs Application %1$s
				    type: com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationConfig
				    properties:
				      applicationId:
				        ref: jobs-%1$s-id
				      authenticationFlow:
				        ref: jobs-%1$s-flow
				  - id: jobs-%1$s-id
				    displayName: Jobs Application ID %1$s
				    type: com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig
				    properties:
				      applicationId: %1$s
				  - id: jobs-%1$s-flow
				    displayName: Jobs Flow %1$s
				    type: com.taldezo.iam.authentication.application.configuration.AuthenticationFlowConfig
				    properties:
				      steps:
				        - pluginList:
				            - ref: %2$s
				            - ref: %3$s
				""".formatted(id, firstStep, secondStep);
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
