package com.taldezo.iam.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.application.webserver.infrastructure.WebServerMain;
import com.taldezo.iam.core.misc.plugin.config.activation.ConfigActivator;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.core.misc.util.password.hash.SHA256HexPasswordHash;
import com.taldezo.iam.license.domain.model.verification.input.License;
import com.taldezo.iam.login.app.misc.config.Configuration;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.plugin.framework.application.service.license.DefaultPluginConfigLicenseManager;

import java.io.ByteArrayInputStream;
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
import java.sql.ResultSet;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Cronto device activation on screen in the Loginapp, started as LoginappJobsTest starts it, with a device of the test
 * that answers the cryptograms the way the crontosign stand-in expects. The test enters past the licence check by its
 * own activation.
 */
class LoginappCrontoActivationTest {

	@TempDir
	static Path configRoot;

	private static Properties systemProperties;
	private static String moduleUrl;
	private static String jdbcUrl;
	private static ConfigActivator testActivator;

	@BeforeAll
	static void start() throws Exception {
		systemProperties = (Properties) System.getProperties().clone();
		System.getProperties().keySet().removeIf(key -> key.toString().startsWith("iam."));
		System.setProperty(ParameterSpec.LOGINAPP_CLASSPATH.systemPropertyKey(), "");
		int port = freePort();
		jdbcUrl = "jdbc:h2:tcp://localhost:" + freePort() + "/iamdb";
		Path instance = Files.createDirectories(configRoot.resolve("instances/test"));
		Files.writeString(instance.resolve("instance.properties"), "iam.modules = h2,loginapp\n"
				+ "iam.web-server.http.port = " + port + "\niam.h2.jdbc.url = " + jdbcUrl + "\niam.config.format = yaml\n");
		Files.writeString(instance.resolve("iam-config.yaml"), config());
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
		try (Connection connection = DriverManager.getConnection(jdbcUrl, "airlock", "password");
				PreparedStatement statement = connection.prepareStatement("INSERT INTO medusa_user (username, pwd_hash) VALUES ('alice', ?)")) {
			statement.setString(1, new String(new SHA256HexPasswordHash().getPasswordHash("Alice-Secret-1"), StandardCharsets.UTF_8));
			statement.executeUpdate();
		}
		License license = License.builder().licensedModules(Set.of("AirlockIAM", "Cronto")).build();
		testActivator = new ConfigActivator(Loginapp.LOGINAPP_CONFIG_IDENTIFIER, ConfigActivator.ContextHandling.ALL_CONTEXTS, Optional.empty(),
				new DefaultPluginConfigLicenseManager(() -> license, () -> Optional.of(1), message -> { }));
		testActivator.loadPluginTreeAsync(Configuration.getInstance());
		await(() -> Config.isActive() && Configuration.getInstance().isLicensed());
	}

	@AfterAll
	static void stop() throws Exception {
		testActivator.close();
		System.setProperties(systemProperties);
	}

	/**
	 * After the password, the user activates a device on screen: the device answers the first cryptogram with its
	 * platform, the second with its ID, and is then stored as alice's; a wrong answer to the second is refused.
	 */
	@Test
	void activatesADeviceOnScreenAfterThePasswordAndRefusesAWrongCode() throws Exception {
		Browser browser = new Browser();
		HttpResponse<String> started = browser.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		assertEquals(200, started.statusCode(), started.body());
		assertTrue(started.body().contains("CRONTO_ACTIVATION_START_WITHOUT_LETTER_REQUIRED"), started.body());
		String feedback = "A1B2C3D4E5F60718-2A";
		HttpResponse<String> second = browser.post("/cronto/activation/start", "{\"firstOtp\":\"" + deviceResponse(started.body(), feedback) + "\"}");
		assertEquals(200, second.statusCode(), second.body());
		assertTrue(second.body().contains("CRONTO_ACTIVATION_COMPLETE_REQUIRED"), second.body());

		String response = deviceResponse(second.body(), feedback);
		String wrongCode = String.format("%08d", (Integer.parseInt(response.substring(0, 8)) + 1) % 100_000_000) + response.substring(8);
		HttpResponse<String> wrong = browser.post("/cronto/activation/complete", "{\"secondOtp\":\"" + wrongCode + "\",\"label\":\"Phone\"}");
		assertEquals(400, wrong.statusCode(), wrong.body());
		assertTrue(wrong.body().contains("CRONTO_OTP_WRONG"), wrong.body());
		HttpResponse<String> activated = browser.post("/cronto/activation/complete", "{\"secondOtp\":\"" + response + "\",\"label\":\"Phone\"}");
		assertEquals(200, activated.statusCode(), activated.body());
		assertFalse(activated.body().contains("nextAuthStep"), activated.body());
		assertEquals("A1B2C3D4E5F60718", token("DEVICE", 4));
	}

	/**
	 * The stand-in device's response to the cryptogram in the given response: the cryptogram is a QR code of the
	 * challenge data in hex, and the code is the 8-digit HMAC-SHA256 of the data and the feedback under alice's user
	 * key, followed by the feedback.
	 */
	private static String deviceResponse(String challengeResponse, String feedback) throws Exception {
		Matcher image = Pattern.compile("\"challengeImage\":\\{?[^\"]*\"?([A-Za-z0-9+/=]{100,})").matcher(challengeResponse);
		assertTrue(image.find(), challengeResponse);
		var picture = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(image.group(1))));
		String hex = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(picture)))).getText();
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(HexFormat.of().parseHex(token("ACCOUNT", 2)), "HmacSHA256"));
		mac.update(HexFormat.of().parseHex(hex));
		byte[] hash = mac.doFinal(feedback.getBytes(StandardCharsets.UTF_8));
		int offset = hash[hash.length - 1] & 0x0f;
		int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
		return String.format("%08d", binary % 100_000_000) + "-" + feedback;
	}

	/** The given generic data element of alice's Cronto token of the given kind. */
	private static String token(String kind, int element) throws Exception {
		try (Connection connection = DriverManager.getConnection(jdbcUrl, "airlock", "password");
				PreparedStatement query = connection.prepareStatement("SELECT generic_data_element_" + element
						+ " FROM token JOIN token_assignment ON ta_token_id = token_id WHERE ta_user = 'alice' AND generic_data_element_1 = ?")) {
			query.setString(1, kind);
			ResultSet result = query.executeQuery();
			assertTrue(result.next(), kind);
			return result.getString(1);
		}
	}

	private record Browser(HttpClient client) {

		Browser() {
			this(HttpClient.newBuilder().cookieHandler(new CookieManager()).build());
		}

		HttpResponse<String> post(String path, String json) throws Exception {
			return client.send(HttpRequest.newBuilder(URI.create(moduleUrl + "/rest/public/authentication" + path))
					.header("X-Same-Domain", "1").header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
		}
	}

	/**
	 * The Loginapp section of the example configuration on the test's database, its default flow being the password
	 * step, which tags the user as strongly authenticated, and the Cronto activation step with on-screen activation.
	 */
	private static String config() throws IOException {
		String example = Files.readString(Path.of("example-config/instances/demo/iam-config.yaml"));
		String loginapp = example.substring(example.indexOf("  - id: loginapp\n"));
		loginapp = loginapp.substring(0, loginapp.indexOf("InMemoryStateRepositoryConfig\n") + "InMemoryStateRepositoryConfig\n".length())
				.replace("            - ref: loginapp-password-step\n", "            - ref: cronto-password\n            - ref: cronto-activation\n");
		StringBuilder columns = new StringBuilder();
		for (String column : new String[] {"token_id", "type", "serial_id", "active", "activation_date", "obsoletes_token_id", "validity_range_lower",
				"validity_range_upper", "generation_date", "first_usage_date", "latest_usage_date", "total_usages", "token_data", "activates_token_id"}) {
			columns.append("      tokenCol").append(camel(column)).append(": ").append(column).append('\n');
		}
		for (int element = 1; element <= 12; element++) {
			columns.append("      tokenColGenericDataElement").append(element).append(": generic_data_element_").append(element).append('\n');
		}
		for (String column : new String[] {"token_id", "user", "assignment_date", "assignment_user", "order_new", "order_new_user", "order_new_date"}) {
			columns.append("      tokenAssignmentCol").append(camel(column)).append(": ta_").append(column).append('\n');
		}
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
				""".formatted(jdbcUrl) + loginapp + """
				  - id: cronto-password
				    displayName: Password with Strong Tag
				    type: com.taldezo.iam.authentication.application.configuration.password.UsernamePasswordAuthenticationStepConfig
				    properties:
				      passwordRepository:
				        ref: loginapp-passwords
				      tagsOnSuccess:
				        - pluginList:
				            - ref: strong-tag
				  - {id: strong-tag, displayName: Strong, type: com.taldezo.iam.flow.application.configuration.tag.TagConfigImpl, properties: {name: strong}}
				  - id: cronto-activation
				    displayName: Cronto Activation
				    type: com.taldezo.iam.flow.shared.application.configuration.cronto.CrontoActivationStepConfig
				    properties:
				      crontoHandler:
				        ref: cronto-handler
				      strongAuthenticationTag:
				        ref: strong-tag
				  - id: cronto-handler
				    displayName: Cronto Handler
				    type: com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineHandler
				    properties:
				      enableOnScreenActivation: true
				      tokenDataProvider:
				        ref: token-data
				  - id: token-data
				    displayName: Token Data
				    type: com.taldezo.iam.core.misc.impl.persistency.token.DefaultTokenDataProvider
				    properties:
				      tokenPersister:
				        ref: tokens
				  - id: tokens
				    displayName: Tokens
				    type: com.taldezo.iam.core.misc.impl.persistency.token.DatabaseTokenPersister
				    properties:
				      sqlDataSource:
				        ref: h2-database
				      tokenTable: token
				      tokenAssignmentTable: token_assignment
				""" + columns;
	}

	private static String camel(String column) {
		StringBuilder name = new StringBuilder();
		for (String part : column.split("_")) {
			name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
		}
		return name.toString();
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
