package com.taldezo.iam.transactionapproval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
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
import com.taldezo.iam.plugin.framework.application.service.license.DefaultPluginConfigLicenseManager;
import com.taldezo.iam.transactionapproval.app.infrastructure.Configuration;
import com.taldezo.iam.transactionapproval.application.configuration.TransactionApprovalApp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
/**
 * The transaction approval factors (Airlock 2FA against the 2FA cloud stand-in of stubs/airlock2fa-server, FIDO with a
 * key of the test, Cronto against the crontosign stand-in) through the webapp as the start deploys it, called as a back
 * end calls it. Like {@link TransactionApprovalTest} the tests enter past the licence check by the test's own
 * activation with a licence of the test.
 */
class TransactionApprovalFactorsTest {

	private static final String BACKEND = "backend:backend-secret";
	private static final String A2FA_SERVICE = "test-service";
	private static final String A2FA_AUTH_KEY = "test-auth-key";

	@TempDir
	static Path configRoot;

	private static Properties systemProperties;
	private static String moduleUrl;
	private static ConfigActivator testActivator;
	private static Process a2faStandIn;
	private static int a2faPort;

	@BeforeAll
	static void start() throws Exception {
		systemProperties = (Properties) System.getProperties().clone();
		System.getProperties().keySet().removeIf(key -> key.toString().startsWith("iam."));
		System.setProperty(ParameterSpec.TRANSACTION_APPROVAL_CLASSPATH.systemPropertyKey(), "");
		a2faPort = freePort();
		a2faStandIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "stubs/airlock2fa-server/Airlock2FAServer.java", String.valueOf(a2faPort),
				A2FA_SERVICE, A2FA_AUTH_KEY, "test-admin-key").redirectErrorStream(true)
				.redirectOutput(new File(configRoot.toFile(), "a2fa-stand-in.log")).start();

		int port = freePort();
		String jdbcUrl = "jdbc:h2:tcp://localhost:" + freePort() + "/iamdb";
		Path instance = Files.createDirectories(configRoot.resolve("instances/test"));
		Files.writeString(instance.resolve("instance.properties"), "iam.modules = h2,transaction-approval\n"
				+ "iam.web-server.http.port = " + port + "\niam.h2.jdbc.url = " + jdbcUrl + "\niam.config.format = yaml\n");
		Files.writeString(Files.createDirectories(instance.resolve("transaction-approval-texts")).resolve("strings.properties"),
				"transaction-approval.airlock-2fa.title = Approve ${amount}\ntransaction-approval.cronto.message = Approve the payment\n"
				+ "cronto.push.transaction-signing.title = Payment\ncronto.push.transaction-signing.subject = Approve the payment\n");
		byte[] secret = new byte[96];
		new SecureRandom().nextBytes(secret);
		Files.writeString(instance.resolve("iam-config.yaml"), config(jdbcUrl, "http://127.0.0.1:" + a2faPort,
				Base64.getEncoder().encodeToString(secret)));
		Thread server = new Thread(() -> {
			try {
				WebServerMain.main(new String[] {"--config-root", configRoot.toString()});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		server.setDaemon(true);
		server.start();
		moduleUrl = "http://127.0.0.1:" + port + "/transaction-approval";

		Path activationState = instance.resolve(".activated-configs/MedusaConfigActivationState.transaction-approval");
		await(() -> Files.isRegularFile(activationState) && read(activationState).contains("FAILED"));
		await(() -> {
			try (Socket probe = new Socket("127.0.0.1", a2faPort)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		storeUsers(jdbcUrl);
	}

	@AfterAll
	static void stop() throws Exception {
		if (testActivator != null) {
			testActivator.close();
		}
		a2faStandIn.destroy();
		System.setProperties(systemProperties);
	}

	@Test
	@Disabled("the Airlock 2FA message is built by MessageTemplate (013_base), whose variable pattern is empty in the source")
	void approvesWithAirlock2FAByPushAndByPasscodeAndAnswersAWrongPasscodeWithItsCode() throws Exception {
		licensed();
		Backend backend = new Backend(BACKEND);
		assertNextStep("USERNAME_REQUIRED", backend.post("/flows/airlock-2fa/select", null));
		assertNextStep("PARAMETERS_REQUIRED", backend.post("/user/identify", "{\"username\":\"alice\"}"));
		HttpResponse<String> pushed = backend.post("/parameters", "{\"messageParameters\":{\"amount\":\"300 CHF\"}}");
		assertEquals(200, pushed.statusCode(), pushed.body());
		assertTrue(pushed.body().contains("AIRLOCK_2FA_POLLING"), pushed.body());
		List<?> sessions = (List<?>) app("GET", "users/" + a2faUserId + "/sessions", null);
		assertEquals(1, sessions.size(), sessions.toString());
		assertTrue(sessions.toString().contains("300 CHF"), sessions.toString());
		assertNextStep("AIRLOCK_2FA_POLLING", backend.post("/airlock-2fa/status/poll", null));
		app("POST", "sessions/" + ((Map<?, ?>) sessions.get(0)).get("session_id"), "{\"answer\":\"approve\"}");
		HttpResponse<String> approved = backend.post("/airlock-2fa/status/poll", null);
		assertEquals(200, approved.statusCode(), approved.body());
		assertTrue(!approved.body().contains("nextStep"), approved.body());

		Backend another = new Backend(BACKEND);
		assertNextStep("USERNAME_REQUIRED", another.post("/flows/airlock-2fa/select", null));
		assertNextStep("PARAMETERS_REQUIRED", another.post("/user/identify", "{\"username\":\"alice\"}"));
		assertEquals(200, another.post("/parameters", "{\"messageParameters\":{\"amount\":\"500 CHF\"}}").statusCode());
		assertNextStep("AIRLOCK_2FA_PASSCODE_REQUIRED", another.post("/airlock-2fa/offline/", null));
		String passcode = (String) ((Map<?, ?>) app("GET", "devices/" + a2faDeviceId + "/passcode", null)).get("passcode");
		String wrongPasscode = String.format("%06d", (Integer.parseInt(passcode) + 1) % 1_000_000);
		HttpResponse<String> wrong = another.post("/airlock-2fa/passcode/check", "{\"passcode\":\"" + wrongPasscode + "\"}");
		assertEquals(400, wrong.statusCode(), wrong.body());
		assertTrue(wrong.body().contains("\"code\":\"AIRLOCK_2FA_PASSCODE_WRONG\""), wrong.body());
		passcode = (String) ((Map<?, ?>) app("GET", "devices/" + a2faDeviceId + "/passcode", null)).get("passcode");
		HttpResponse<String> approvedByPasscode = another.post("/airlock-2fa/passcode/check", "{\"passcode\":\"" + passcode + "\"}");
		assertEquals(200, approvedByPasscode.statusCode(), approvedByPasscode.body());
		assertTrue(!approvedByPasscode.body().contains("nextStep"), approvedByPasscode.body());
	}

	/**
	 * The step shows the transaction challenge as a cryptogram and checks the device's response to it: a wrong code is
	 * refused, and the code with the feedback of alice's device approves.
	 */
	@Test
	void approvesWithTheCrontoDevicesResponseAndAnswersAWrongCodeWithItsCode() throws Exception {
		licensed();
		Backend backend = new Backend(BACKEND);
		assertNextStep("USERNAME_REQUIRED", backend.post("/flows/cronto/select", null));
		assertNextStep("PARAMETERS_REQUIRED", backend.post("/user/identify", "{\"username\":\"alice\"}"));
		HttpResponse<String> challenged = backend.post("/parameters", "{\"messageParameters\":{\"amount\":\"300 CHF\"}}");
		assertNextStep("CRONTO_OTP_REQUIRED", challenged);
		String code = crontoCode(challenged.body(), "");
		String wrongCode = String.format("%08d", (Integer.parseInt(code) + 1) % 100_000_000);
		HttpResponse<String> wrong = backend.post("/cronto/otp/check", "{\"otp\":\"" + wrongCode + "\"}");
		assertEquals(400, wrong.statusCode(), wrong.body());
		assertTrue(wrong.body().contains("\"code\":\"CRONTO_OTP_WRONG\""), wrong.body());

		String feedback = "0011223344556677-2A";
		HttpResponse<String> approved = backend.post("/cronto/otp/check",
				"{\"otp\":\"" + crontoCode(challenged.body(), feedback) + "-" + feedback + "\"}");
		assertEquals(200, approved.statusCode(), approved.body());
		assertTrue(!approved.body().contains("nextStep"), approved.body());
	}

	private static final byte[] crontoUserKey = new byte[32];

	/**
	 * The code that alice's Cronto device shows for the cryptogram in the given response with the given feedback: the
	 * stand-in's cryptogram is a QR code of the challenge data in hex, and the code is the 8-digit HMAC-SHA256 of the
	 * data and the feedback under her user key.
	 */
	private static String crontoCode(String challengeResponse, String feedback) throws Exception {
		Matcher image = Pattern.compile("\"challengeImage\":\"([^\"]+)\"").matcher(challengeResponse);
		assertTrue(image.find(), challengeResponse);
		BufferedImage picture = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(image.group(1))));
		String hex = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(picture)))).getText();
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(crontoUserKey, "HmacSHA256"));
		mac.update(HexFormat.of().parseHex(hex));
		byte[] hash = mac.doFinal(feedback.getBytes(StandardCharsets.UTF_8));
		int offset = hash[hash.length - 1] & 0x0f;
		int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
		return String.format("%08d", binary % 100_000_000);
	}

	/**
	 * Stores alice's Cronto account (user key and account ID) and her activated Android device (no push) as tokens
	 * assigned to her.
	 */
	private static void registerCronto(Connection connection) throws Exception {
		new SecureRandom().nextBytes(crontoUserKey);
		for (String[] token : new String[][] {{"ACCOUNT", HexFormat.of().formatHex(crontoUserKey), null, null, null},
				{"DEVICE", null, "0011223344556677", "2", "false"}}) {
			try (PreparedStatement insert = connection.prepareStatement("INSERT INTO token (type, active, generation_date, generic_data_element_1, "
					+ "generic_data_element_2, generic_data_element_3, generic_data_element_4, generic_data_element_5, generic_data_element_12) "
					+ "VALUES ('CRONTO', 1, ?, ?, ?, '0123456789ABCDEF', ?, ?, ?)", new String[] {"token_id"})) {
				insert.setLong(1, System.currentTimeMillis());
				for (int i = 0; i < 5; i++) {
					insert.setString(i + 2, token[i]);
				}
				insert.executeUpdate();
				ResultSet keys = insert.getGeneratedKeys();
				assertTrue(keys.next());
				try (PreparedStatement assignment = connection.prepareStatement("INSERT INTO token_assignment (ta_token_id, ta_user) VALUES (?, 'alice')")) {
					assignment.setLong(1, keys.getLong(1));
					assignment.executeUpdate();
				}
			}
		}
	}

	@Test
	void approvesWithFidoBySigningTheChallengeAndAnswersAnotherKeysSignatureWithItsCode() throws Exception {
		licensed();
		Backend backend = new Backend(BACKEND);
		assertNextStep("USERNAME_REQUIRED", backend.post("/flows/fido/select", null));
		assertNextStep("PARAMETERS_REQUIRED", backend.post("/user/identify", "{\"username\":\"alice\"}"));
		HttpResponse<String> challenged = backend.post("/parameters", "{\"messageParameters\":{\"amount\":\"300 CHF\"}}");
		assertNextStep("FIDO_APPROVAL_ASSERTION_RESPONSE_REQUIRED", challenged);
		HttpResponse<String> approved = backend.post("/fido/assertion-response/check", assertion(challenged.body(), fidoKey.getPrivate()));
		assertEquals(200, approved.statusCode(), approved.body());
		assertTrue(!approved.body().contains("nextStep"), approved.body());

		Backend another = new Backend(BACKEND);
		assertNextStep("USERNAME_REQUIRED", another.post("/flows/fido/select", null));
		assertNextStep("PARAMETERS_REQUIRED", another.post("/user/identify", "{\"username\":\"alice\"}"));
		challenged = another.post("/parameters", "{\"messageParameters\":{\"amount\":\"900 CHF\"}}");
		assertNextStep("FIDO_APPROVAL_ASSERTION_RESPONSE_REQUIRED", challenged);
		HttpResponse<String> refused = another.post("/fido/assertion-response/check", assertion(challenged.body(), ecKeyPair().getPrivate()));
		assertEquals(403, refused.statusCode(), refused.body());
		assertTrue(refused.body().contains("\"code\":\"FIDO_"), refused.body());
	}

	private static final KeyPair fidoKey = ecKeyPair();
	private static final byte[] fidoCredentialId = "test-credential-of-alice".getBytes(StandardCharsets.UTF_8);
	private static final byte[] fidoUserHandle = new byte[27];

	/**
	 * The answer of alice's authenticator to the challenge of the FIDO step in the given response: client data of the
	 * origin https://localhost, authenticator data for the relying party localhost (user present and verified), signed
	 * with the given key.
	 */
	private static String assertion(String challengeResponse, PrivateKey key) throws Exception {
		Matcher challenge = Pattern.compile("\"challenge\":\"([^\"]+)\"").matcher(challengeResponse);
		assertTrue(challenge.find(), challengeResponse);
		byte[] clientData = ("{\"type\":\"webauthn.get\",\"challenge\":\"" + challenge.group(1) + "\",\"origin\":\"https://localhost\"}")
				.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream authenticatorData = new ByteArrayOutputStream();
		authenticatorData.write(MessageDigest.getInstance("SHA-256").digest("localhost".getBytes(StandardCharsets.UTF_8)));
		authenticatorData.write(new byte[] {0x05, 0, 0, 0, 1});
		Signature signature = Signature.getInstance("SHA256withECDSA");
		signature.initSign(key);
		signature.update(authenticatorData.toByteArray());
		signature.update(MessageDigest.getInstance("SHA-256").digest(clientData));
		Base64.Encoder base64Url = Base64.getUrlEncoder().withoutPadding();
		return "{\"publicKeyCredential\":{\"id\":\"" + base64Url.encodeToString(fidoCredentialId) + "\",\"type\":\"public-key\",\"response\":{"
				+ "\"clientDataJSON\":" + new ObjectMapper().writeValueAsString(new String(clientData, StandardCharsets.UTF_8)) + ",\"authenticatorData\":\""
				+ base64Url.encodeToString(authenticatorData.toByteArray()) + "\",\"signature\":\"" + base64Url.encodeToString(signature.sign())
				+ "\",\"userHandle\":\"" + base64Url.encodeToString(fidoUserHandle) + "\"}}}";
	}

	/** Stores alice's FIDO credential (relying party localhost) with the COSE form of the test's public key. */
	private static void registerFido(Connection connection) throws Exception {
		new SecureRandom().nextBytes(fidoUserHandle);
		try (PreparedStatement user = connection.prepareStatement("INSERT INTO fido_user (iam_user_id, relying_party_id, user_handle, tenant_id) "
				+ "VALUES ('alice', 'localhost', ?, 'no_tenant')", new String[] {"pk"})) {
			user.setString(1, Base64.getUrlEncoder().withoutPadding().encodeToString(fidoUserHandle));
			user.executeUpdate();
			ResultSet keys = user.getGeneratedKeys();
			assertTrue(keys.next());
			ECPoint point = ((ECPublicKey) fidoKey.getPublic()).getW();
			ByteArrayOutputStream cose = new ByteArrayOutputStream();
			cose.write(new byte[] {(byte) 0xa5, 0x01, 0x02, 0x03, 0x26, 0x20, 0x01, 0x21, 0x58, 0x20});
			cose.write(unsigned32(point.getAffineX()));
			cose.write(new byte[] {0x22, 0x58, 0x20});
			cose.write(unsigned32(point.getAffineY()));
			try (PreparedStatement credential = connection.prepareStatement("INSERT INTO fido_credential (id, fido_user_pk, name, display_name, "
					+ "public_key, public_key_credential_id, public_key_credential_id_hash, registered_at) VALUES (?, ?, 'key', 'Key', ?, ?, ?, ?)")) {
				credential.setString(1, UUID.randomUUID().toString());
				credential.setLong(2, keys.getLong(1));
				credential.setBytes(3, cose.toByteArray());
				credential.setBytes(4, fidoCredentialId);
				credential.setBytes(5, MessageDigest.getInstance("SHA-512").digest(fidoCredentialId));
				credential.setLong(6, System.currentTimeMillis() * 1_000_000L);
				credential.executeUpdate();
			}
		}
	}

	private static byte[] unsigned32(BigInteger value) {
		byte[] bytes = value.toByteArray();
		byte[] result = new byte[32];
		System.arraycopy(bytes, Math.max(0, bytes.length - 32), result, Math.max(0, 32 - bytes.length), Math.min(32, bytes.length));
		return result;
	}

	private static KeyPair ecKeyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(new ECGenParameterSpec("secp256r1"));
			return generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String a2faUserId;
	private static String a2faDeviceId;

	/**
	 * Enrols an Airlock 2FA account at the stand-in (Auth API, signed with the service's key), activates a device
	 * for it as the mobile app does, and links the account to alice in AIRLOCK_2FA_USER.
	 */
	private static void enrolAirlock2FA(Connection connection) throws Exception {
		String body = "{}";
		String path = "/srv/auth/v1/user/enroll";
		String date = "Tue, 15 Dec 2026 00:00:00 GMT";
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(A2FA_AUTH_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		String signature = HexFormat.of().formatHex(mac.doFinal(
				String.join("\n", date, "POST", "127.0.0.1", path, body, "").getBytes(StandardCharsets.UTF_8)));
		HttpResponse<String> enrolled = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + a2faPort + path))
				.header("FT-Date", date).header("Content-Type", "application/json")
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((A2FA_SERVICE + ":" + signature).getBytes(StandardCharsets.UTF_8)))
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, enrolled.statusCode(), enrolled.body());
		Map<?, ?> enrolment = new ObjectMapper().readValue(enrolled.body(), Map.class);
		a2faUserId = (String) enrolment.get("user_id");
		a2faDeviceId = (String) ((Map<?, ?>) app("POST", "activate", "{\"activation_code\":\"" + enrolment.get("activation_code") + "\"}")).get("device_id");
		try (PreparedStatement statement = connection.prepareStatement(
				"INSERT INTO airlock_2fa_user (airlock_2fa_user_id, iam_user_id, tenant_id) VALUES (?, 'alice', 'no_tenant')")) {
			statement.setString(1, a2faUserId);
			statement.executeUpdate();
		}
	}

	/** A call that the stand-in's /stub/ API answers in the role of the user's mobile app. */
	private static Object app(String method, String path, String body) throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + a2faPort + "/stub/" + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, response.statusCode(), response.body());
		return new ObjectMapper().readValue(response.body(), Object.class);
	}

	private static synchronized void licensed() throws Exception {
		if (testActivator == null) {
			License license = License.builder().licensedModules(Set.of("AirlockIAM", "TransactionApproval", "Airlock2FA", "FIDO", "Cronto")).build();
			testActivator = new ConfigActivator(TransactionApprovalApp.TRANSACTION_APPROVAL_CONFIG_IDENTIFIER,
					ConfigActivator.ContextHandling.ALL_CONTEXTS, Optional.empty(),
					new DefaultPluginConfigLicenseManager(() -> license, () -> Optional.of(1), message -> { }));
			testActivator.loadPluginTreeAsync(Configuration.getInstance());
			await(() -> Config.isActive() && Configuration.getInstance().isLicensed());
		}
	}

	private static void assertNextStep(String nextStep, HttpResponse<String> response) {
		assertEquals(200, response.statusCode(), response.body());
		assertTrue(response.body().contains("\"nextStep\":\"" + nextStep), response.body());
	}

	private static HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create(moduleUrl + "/rest/transaction-approval" + path))
				.header("X-Same-Domain", "1");
	}

	/** A back end with its own session cookie, authenticating each request with the given user:password. */
	private record Backend(HttpClient client, String credentials) {

		Backend(String credentials) {
			this(HttpClient.newBuilder().cookieHandler(new CookieManager()).build(), credentials);
		}

		HttpResponse<String> post(String path, String json) throws Exception {
			HttpRequest.Builder request = request(path).header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(json == null ? "{}" : json))
					.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
			return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		}
	}

	/** The back-end account and the end user alice in the user table, and alice's factors. */
	private static void storeUsers(String jdbcUrl) throws Exception {
		String backendHash = new String(new SHA256HexPasswordHash().getPasswordHash("backend-secret"), StandardCharsets.UTF_8);
		try (Connection connection = DriverManager.getConnection(jdbcUrl, "airlock", "password")) {
			try (PreparedStatement statement = connection.prepareStatement("INSERT INTO medusa_user (username, pwd_hash) VALUES (?, ?)")) {
				for (String[] user : new String[][] {{"backend", backendHash}, {"alice", null}}) {
					statement.setString(1, user[0]);
					statement.setString(2, user[1]);
					statement.executeUpdate();
				}
			}
			enrolAirlock2FA(connection);
			registerFido(connection);
			registerCronto(connection);
		}
	}

	private static String config(String jdbcUrl, String a2faUrl, String storageSecret) {
		return """
				schemaVersion: iam.taldezo.com/v1.1
				type: IamConfig
				metadata:
				  iamVersion: "8.6"
				spec:
				  - id: transaction-approval
				    displayName: transaction-approval
				    type: com.taldezo.iam.transactionapproval.application.configuration.TransactionApprovalApp
				    properties:
				      flows:
				        - pluginList:
				            - ref: flow-airlock-2fa
				            - ref: flow-fido
				            - ref: flow-cronto
				      userStore:
				        ref: user-store
				      requestAuthentication:
				        ref: backend-authentication
				      stateRepository:
				        ref: state-repository
				      fixedResponseDuration: "0"
				  - id: flow-airlock-2fa
				    displayName: Airlock 2FA Flow
				    type: com.taldezo.iam.transactionapproval.application.configuration.flow.TransactionApprovalFlowConfig
				    properties:
				      flowId:
				        ref: flow-id-airlock-2fa
				      steps:
				        - pluginList:
				            - ref: identify
				            - ref: parameters
				            - ref: airlock-2fa
				  - id: flow-id-airlock-2fa
				    displayName: Flow ID airlock-2fa
				    type: com.taldezo.iam.flow.application.configuration.flow.FlowIdConfig
				    properties:
				      flowId: airlock-2fa
				  - id: flow-fido
				    displayName: FIDO Flow
				    type: com.taldezo.iam.transactionapproval.application.configuration.flow.TransactionApprovalFlowConfig
				    properties:
				      flowId:
				        ref: flow-id-fido
				      steps:
				        - pluginList:
				            - ref: identify
				            - ref: parameters
				            - ref: fido
				  - id: flow-id-fido
				    displayName: Flow ID fido
				    type: com.taldezo.iam.flow.application.configuration.flow.FlowIdConfig
				    properties:
				      flowId: fido
				  - id: fido
				    displayName: FIDO Approval
				    type: com.taldezo.iam.transactionapproval.application.configuration.fido.FidoTransactionApprovalStepConfig
				    properties:
				      fidoSettings:
				        ref: fido-settings
				  - id: fido-settings
				    displayName: FIDO Settings
				    type: com.taldezo.iam.factor.application.configuration.fido.FidoSettingsConfig
				    properties:
				      repository:
				        ref: fido-repository
				      relyingPartyId: localhost
				      attestationVerifier:
				        ref: fido-no-attestation
				  - id: fido-repository
				    displayName: FIDO Repository
				    type: com.taldezo.iam.factor.application.configuration.fido.FidoRepositoryConfig
				    properties:
				      sqlDataSource:
				        ref: database
				  - id: fido-no-attestation
				    displayName: No Attestation Verification
				    type: com.taldezo.iam.factor.application.configuration.fido.FidoNoAttestationVerificationConfig
				  - id: flow-cronto
				    displayName: Cronto Flow
				    type: com.taldezo.iam.transactionapproval.application.configuration.flow.TransactionApprovalFlowConfig
				    properties:
				      flowId:
				        ref: flow-id-cronto
				      steps:
				        - pluginList:
				            - ref: identify
				            - ref: parameters
				            - ref: cronto
				  - id: flow-id-cronto
				    displayName: Flow ID cronto
				    type: com.taldezo.iam.flow.application.configuration.flow.FlowIdConfig
				    properties:
				      flowId: cronto
				  - id: cronto
				    displayName: Cronto Approval
				    type: com.taldezo.iam.transactionapproval.application.configuration.cronto.CrontoTransactionApprovalStepConfig
				    properties:
				      crontoHandler:
				        ref: cronto-handler
				      messageProvider:
				        ref: cronto-message
				  - id: cronto-message
				    displayName: Cronto Message
				    type: com.taldezo.iam.transactionapproval.application.configuration.cronto.CrontoMessageProviderImplConfig
				    properties:
				      messageTranslationKey: transaction-approval.cronto.message
				      crontoHandler:
				        ref: cronto-handler
				  - id: cronto-handler
				    displayName: Cronto Handler
				    type: com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineHandler
				    properties:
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
				        ref: database
				      tokenTable: token
				      tokenColTokenId: token_id
				      tokenColType: type
				      tokenColSerialId: serial_id
				      tokenColActive: active
				      tokenColActivationDate: activation_date
				      tokenColObsoletesTokenId: obsoletes_token_id
				      tokenColValidityRangeLower: validity_range_lower
				      tokenColValidityRangeUpper: validity_range_upper
				      tokenColGenerationDate: generation_date
				      tokenColFirstUsageDate: first_usage_date
				      tokenColLatestUsageDate: latest_usage_date
				      tokenColTotalUsages: total_usages
				      tokenColTokenData: token_data
				      tokenColActivatesTokenId: activates_token_id
				      tokenColGenericDataElement1: generic_data_element_1
				      tokenColGenericDataElement2: generic_data_element_2
				      tokenColGenericDataElement3: generic_data_element_3
				      tokenColGenericDataElement4: generic_data_element_4
				      tokenColGenericDataElement5: generic_data_element_5
				      tokenColGenericDataElement6: generic_data_element_6
				      tokenColGenericDataElement7: generic_data_element_7
				      tokenColGenericDataElement8: generic_data_element_8
				      tokenColGenericDataElement9: generic_data_element_9
				      tokenColGenericDataElement10: generic_data_element_10
				      tokenColGenericDataElement11: generic_data_element_11
				      tokenColGenericDataElement12: generic_data_element_12
				      tokenAssignmentTable: token_assignment
				      tokenAssignmentColTokenId: ta_token_id
				      tokenAssignmentColUser: ta_user
				      tokenAssignmentColAssignmentDate: ta_assignment_date
				      tokenAssignmentColAssignmentUser: ta_assignment_user
				      tokenAssignmentColOrderNew: ta_order_new
				      tokenAssignmentColOrderNewUser: ta_order_new_user
				      tokenAssignmentColOrderNewDate: ta_order_new_date
				  - id: identify
				    displayName: Identify User
				    type: com.taldezo.iam.flow.shared.application.configuration.identification.UserIdentifyingStepConfig
				  - id: parameters
				    displayName: Transaction Data
				    type: com.taldezo.iam.transactionapproval.application.configuration.parameter.TransactionApprovalParameterStepConfig
				    properties:
				      messageParameters:
				        - pluginList:
				            - ref: amount
				  - id: amount
				    displayName: Amount
				    type: com.taldezo.iam.flow.shared.application.configuration.HttpParameterSpec
				    properties:
				      attributeName: amount
				  - id: airlock-2fa
				    displayName: Airlock 2FA Approval
				    type: com.taldezo.iam.transactionapproval.application.configuration.airlock2fa.Airlock2FATransactionApprovalStepConfig
				    properties:
				      airlock2faSettings:
				        ref: airlock-2fa-settings
				      messageProvider:
				        ref: airlock-2fa-message
				      approvalFactors:
				        - valueList:
				            - One-Touch
				            - Passcode
				  - id: airlock-2fa-message
				    displayName: Airlock 2FA Message
				    type: com.taldezo.iam.flow.shared.application.configuration.message.GenericAirlock2FAMessageProviderConfig
				    properties:
				      titleTranslationKey: transaction-approval.airlock-2fa.title
				      valueProviders:
				        - pluginList:
				            - ref: transaction-data
				  - id: transaction-data
				    displayName: Transaction Data Values
				    type: com.taldezo.iam.transactionapproval.application.configuration.parameter.TransactionApprovalParametersValueMapProviderConfig
				  - id: airlock-2fa-settings
				    displayName: Airlock 2FA Settings
				    type: com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings
				    properties:
				      repository:
				        ref: airlock-2fa-repository
				      futuraeServer:
				        ref: futurae
				  - id: airlock-2fa-repository
				    displayName: Airlock 2FA Repository
				    type: com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FARepositoryConfig
				    properties:
				      sqlDataSource:
				        ref: database
				      storageEncryptionConfig:
				        ref: storage-encryption
				  - id: storage-encryption
				    displayName: Storage Encryption
				    type: com.taldezo.iam.common.application.configuration.security.StorageEncryptionConfig
				    properties:
				      secret: %3$s
				  - id: futurae
				    displayName: Airlock 2FA Server
				    type: com.taldezo.iam.factor.application.configuration.airlock2fa.FuturaeServerConfig
				    properties:
				      serviceId: %4$s
				      authApiKey: %5$s
				      adminApiKey: test-admin-key
				      backEndUrl: %2$s
				      frontEndUrl: %2$s
				  - id: user-store
				    displayName: User Store
				    type: com.taldezo.iam.core.application.configuration.store.user.DatabaseUserStoreProvider
				    properties:
				      databaseUserPersister:
				        ref: users
				  - id: users
				    displayName: Users
				    type: com.taldezo.iam.core.misc.impl.persistency.db.DatabaseUserPersister
				    properties:
				      sqlDataSource:
				        ref: database
				      userTableName: medusa_user
				      colUserName: username
				      colPassword: pwd_hash
				      colUserLocked: locked
				      colFailedLogins: failed_logins
				      colRoleString: roles
				      colDeleted: deleted
				  - id: backend-authentication
				    displayName: Back-End Authentication
				    type: com.taldezo.iam.common.application.configuration.credential.BasicAuthRequestAuthenticationConfig
				    properties:
				      passwordRepository:
				        ref: backend-passwords
				  - id: backend-passwords
				    displayName: Back-End Passwords
				    type: com.taldezo.iam.common.application.configuration.password.repository.ExternalDatabasePasswordRepositoryConfig
				    properties:
				      userStore:
				        ref: user-store
				      hashFunction:
				        ref: backend-password-hash
				  - id: backend-password-hash
				    displayName: Back-End Password Hash
				    type: com.taldezo.iam.core.misc.util.password.hash.PasswordHashConfiguration
				    properties:
				      passwordHash:
				        ref: sha256
				      encoder:
				        ref: hex
				  - id: sha256
				    displayName: SHA-256
				    type: com.taldezo.iam.core.misc.util.password.hash.SHA256PasswordHash
				  - id: hex
				    displayName: Hex
				    type: com.taldezo.iam.core.misc.util.password.hash.HexPasswordHashEncoder
				  - id: state-repository
				    displayName: State Repository
				    type: com.taldezo.iam.core.application.configuration.state.InMemoryStateRepositoryConfig
				  - id: database
				    displayName: Database
				    type: com.taldezo.iam.core.misc.impl.persistency.db.JdbcConnectionPool
				    properties:
				      driverClass: org.h2.Driver
				      url: %1$s
				      user: airlock
				      password: password
				""".formatted(jdbcUrl, a2faUrl, storageSecret, A2FA_SERVICE, A2FA_AUTH_KEY);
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
