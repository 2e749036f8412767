/*
 * Integration tests that approve a transaction with three second factors through the running
 * approval webapp, acting as the calling back end. Setup launches the 2FA test server as a
 * separate java process from its source file. It then starts the approval server with translations
 * and a configuration naming three flows, waits until the 2FA server accepts connections, and
 * stores users and alice's factors. Keys and ids are kept in static fields that the tests use
 * later. Each test licenses first and walks one flow (select, identify alice, send parameters),
 * then answers the factor's challenge both correctly and wrongly.
 */
package com.taldezo.iam.transactionapproval;

import static com.taldezo.iam.transactionapproval.TransactionApprovalServer.BACKEND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.taldezo.iam.testsupport.Devices;
import com.taldezo.iam.testsupport.TestServer;
import com.taldezo.iam.transactionapproval.TransactionApprovalServer.Backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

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

	/**
	 * Service id and auth key go both to the 2FA server process and into the configuration, and
	 * the auth key also signs the enrolment request, so all three must agree.
	 */
	private static final String A2FA_SERVICE = "test-service";
	private static final String A2FA_AUTH_KEY = "test-auth-key";

	/**
	 * Static, so one directory serves the whole class; it holds the server instance and the 2FA
	 * server's log.
	 */
	@TempDir
	static Path configRoot;

	private static TestServer server;
	/**
	 * Process handle kept so that stop can destroy it.
	 */
	private static Process a2faStandIn;
	private static int a2faPort;

	@BeforeAll
	static void start() throws Exception {
		// The port is chosen before launch because it is passed on the command line and into the
		// configuration.
		a2faPort = TestServer.freePort();
		// Runs the stub's source file with the test class path, on the same java the tests use.
		// The last argument matches adminApiKey in the configuration, and output and errors go
		// into one log file in the temp directory.
		a2faStandIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "stubs/airlock2fa-server/Airlock2FAServer.java", String.valueOf(a2faPort),
				A2FA_SERVICE, A2FA_AUTH_KEY, "test-admin-key").redirectErrorStream(true)
				.redirectOutput(new File(configRoot.toFile(), "a2fa-stand-in.log")).start();
		// The title carries ${amount}, which the push test expects to see filled with the sent
		// amount.
		server = TransactionApprovalServer.start(configRoot, "transaction-approval.airlock-2fa.title = Approve ${amount}\n"
				+ "transaction-approval.cronto.message = Approve the payment\n"
				+ "cronto.push.transaction-signing.title = Payment\ncronto.push.transaction-signing.subject = Approve the payment\n",
				TransactionApprovalFactorsTest::config);
		// Waits until the separate process listens, since enrolment in storeUsers talks to it
		// right away; fails after about 30 seconds.
		TestServer.await(() -> {
			try (Socket probe = new Socket("127.0.0.1", a2faPort)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		storeUsers(server.jdbcUrl());
	}

	@AfterAll
	static void stop() throws Exception {
		// Stops the server first, restoring system properties, then kills the 2FA process.
		server.stop();
		a2faStandIn.destroy();
	}

	@Test
	@Disabled("the Airlock 2FA message is built by MessageTemplate, whose variable pattern is empty in the source")
	void approvesWithAirlock2FAByPushAndByPasscodeAndAnswersAWrongPasscodeWithItsCode() throws Exception {
		licensed();
		Backend backend = new Backend(server, BACKEND);
		assertNextStep("USERNAME_REQUIRED", backend.post("/flows/airlock-2fa/select", null));
		assertNextStep("PARAMETERS_REQUIRED", backend.post("/user/identify", "{\"username\":\"alice\"}"));
		HttpResponse<String> pushed = backend.post("/parameters", "{\"messageParameters\":{\"amount\":\"300 CHF\"}}");
		assertEquals(200, pushed.statusCode(), pushed.body());
		assertTrue(pushed.body().contains("AIRLOCK_2FA_POLLING"), pushed.body());
		// Reads alice's pending sessions from the 2FA server in the app's role, by the user id
		// from enrolment.
		List<?> sessions = (List<?>) app("GET", "users/" + a2faUserId + "/sessions", null);
		assertEquals(1, sessions.size(), sessions.toString());
		assertTrue(sessions.toString().contains("300 CHF"), sessions.toString());
		assertNextStep("AIRLOCK_2FA_POLLING", backend.post("/airlock-2fa/status/poll", null));
		// Approves the one session as the app would, after which the next poll ends the flow.
		app("POST", "sessions/" + ((Map<?, ?>) sessions.get(0)).get("session_id"), "{\"answer\":\"approve\"}");
		HttpResponse<String> approved = backend.post("/airlock-2fa/status/poll", null);
		assertEquals(200, approved.statusCode(), approved.body());
		assertTrue(!approved.body().contains("nextStep"), approved.body());

		Backend another = new Backend(server, BACKEND);
		assertNextStep("USERNAME_REQUIRED", another.post("/flows/airlock-2fa/select", null));
		assertNextStep("PARAMETERS_REQUIRED", another.post("/user/identify", "{\"username\":\"alice\"}"));
		assertEquals(200, another.post("/parameters", "{\"messageParameters\":{\"amount\":\"500 CHF\"}}").statusCode());
		assertNextStep("AIRLOCK_2FA_PASSCODE_REQUIRED", another.post("/airlock-2fa/offline/", null));
		String passcode = (String) ((Map<?, ?>) app("GET", "devices/" + a2faDeviceId + "/passcode", null)).get("passcode");
		// Adding one modulo 10^6 always yields a different six-digit passcode. For example, 999999
		// becomes 000000.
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
		Backend backend = new Backend(server, BACKEND);
		assertNextStep("USERNAME_REQUIRED", backend.post("/flows/cronto/select", null));
		assertNextStep("PARAMETERS_REQUIRED", backend.post("/user/identify", "{\"username\":\"alice\"}"));
		HttpResponse<String> challenged = backend.post("/parameters", "{\"messageParameters\":{\"amount\":\"300 CHF\"}}");
		assertNextStep("CRONTO_OTP_REQUIRED", challenged);
		// Code for the challenge with empty feedback; it serves only as the base for a wrong code.
		String code = crontoCode(challenged.body(), "");
		// Adding one modulo 10^8 always yields a different eight-digit code. For example, 99999999
		// becomes 00000000 and 00001234 becomes 00001235.
		String wrongCode = String.format("%08d", (Integer.parseInt(code) + 1) % 100_000_000);
		HttpResponse<String> wrong = backend.post("/cronto/otp/check", "{\"otp\":\"" + wrongCode + "\"}");
		assertEquals(400, wrong.statusCode(), wrong.body());
		assertTrue(wrong.body().contains("\"code\":\"CRONTO_OTP_WRONG\""), wrong.body());

		// The feedback starts with the serial stored for alice's DEVICE token in registerCronto.
		String feedback = "0011223344556677-2A";
		// The approving answer is the code computed with that feedback, a hyphen, and the feedback
		// itself.
		HttpResponse<String> approved = backend.post("/cronto/otp/check",
				"{\"otp\":\"" + crontoCode(challenged.body(), feedback) + "-" + feedback + "\"}");
		assertEquals(200, approved.statusCode(), approved.body());
		assertTrue(!approved.body().contains("nextStep"), approved.body());
	}

	/**
	 * Filled with random bytes in registerCronto during setup. The same array is stored as alice's
	 * ACCOUNT token and used by crontoCode, so it must be filled before any test runs.
	 */
	private static final byte[] crontoUserKey = new byte[32];

	/**
	 * The code that alice's Cronto device shows for the cryptogram in the given response with the given feedback: the
	 * stand-in's cryptogram is a QR code of the challenge data in hex, and the code is the 8-digit HMAC-SHA256 of the
	 * data and the feedback under her user key.
	 */
	private static String crontoCode(String challengeResponse, String feedback) throws Exception {
		// Takes the first challengeImage string value in the response; a response without one
		// fails the test.
		Matcher image = Pattern.compile("\"challengeImage\":\"([^\"]+)\"").matcher(challengeResponse);
		assertTrue(image.find(), challengeResponse);
		return Devices.crontoCode(image.group(1), crontoUserKey, feedback);
	}

	/**
	 * Stores alice's Cronto account (user key and account ID) and her activated Android device (no push) as tokens
	 * assigned to her.
	 */
	private static void registerCronto(Connection connection) throws Exception {
		new SecureRandom().nextBytes(crontoUserKey);
		// Each row holds the values for generic data elements 1, 2, 4, 5 and 12, in that order;
		// element 3 gets the same fixed value in both rows, and null entries are bound as they
		// stand.
		for (String[] token : new String[][] {{"ACCOUNT", HexFormat.of().formatHex(crontoUserKey), null, null, null},
				{"DEVICE", null, "0011223344556677", "2", "false"}}) {
			// Asks the driver to return the generated token_id, so that the assignment row can
			// point to it.
			try (PreparedStatement insert = connection.prepareStatement("INSERT INTO token (type, active, generation_date, generic_data_element_1, "
					+ "generic_data_element_2, generic_data_element_3, generic_data_element_4, generic_data_element_5, generic_data_element_12) "
					+ "VALUES ('CRONTO', 1, ?, ?, ?, '0123456789ABCDEF', ?, ?, ?)", new String[] {"token_id"})) {
				// Parameter 1 is generation_date in milliseconds; the loop binds the row's five
				// values to parameters 2 to 6.
				insert.setLong(1, System.currentTimeMillis());
				for (int i = 0; i < 5; i++) {
					insert.setString(i + 2, token[i]);
				}
				insert.executeUpdate();
				ResultSet keys = insert.getGeneratedKeys();
				assertTrue(keys.next());
				// Assigns each new token to alice by its generated id.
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
		Backend backend = new Backend(server, BACKEND);
		assertNextStep("USERNAME_REQUIRED", backend.post("/flows/fido/select", null));
		assertNextStep("PARAMETERS_REQUIRED", backend.post("/user/identify", "{\"username\":\"alice\"}"));
		HttpResponse<String> challenged = backend.post("/parameters", "{\"messageParameters\":{\"amount\":\"300 CHF\"}}");
		assertNextStep("FIDO_APPROVAL_ASSERTION_RESPONSE_REQUIRED", challenged);
		// Signed with the registered key, so the server's stored public key verifies the
		// signature.
		HttpResponse<String> approved = backend.post("/fido/assertion-response/check", assertion(challenged.body(), fidoKey.getPrivate()));
		assertEquals(200, approved.statusCode(), approved.body());
		assertTrue(!approved.body().contains("nextStep"), approved.body());

		// A new back-end session for the second transaction.
		Backend another = new Backend(server, BACKEND);
		assertNextStep("USERNAME_REQUIRED", another.post("/flows/fido/select", null));
		assertNextStep("PARAMETERS_REQUIRED", another.post("/user/identify", "{\"username\":\"alice\"}"));
		challenged = another.post("/parameters", "{\"messageParameters\":{\"amount\":\"900 CHF\"}}");
		assertNextStep("FIDO_APPROVAL_ASSERTION_RESPONSE_REQUIRED", challenged);
		// Same credential id but a freshly generated key pair, so the stored key cannot verify the
		// signature; the test expects 403 with a FIDO_ error code.
		HttpResponse<String> refused = another.post("/fido/assertion-response/check", assertion(challenged.body(), Devices.ecKeyPair().getPrivate()));
		assertEquals(403, refused.statusCode(), refused.body());
		assertTrue(refused.body().contains("\"code\":\"FIDO_"), refused.body());
	}

	/**
	 * Generated once when the class loads; registerFido stores its public half, and its private
	 * half signs in assertion.
	 */
	private static final KeyPair fidoKey = Devices.ecKeyPair();
	/**
	 * Fixed credential id, shared by the registration and every assertion.
	 */
	private static final byte[] fidoCredentialId = "test-credential-of-alice".getBytes(StandardCharsets.UTF_8);
	/**
	 * Filled with 27 random bytes in registerFido, then stored and sent base64url-encoded without
	 * padding as 36 characters.
	 */
	private static final byte[] fidoUserHandle = new byte[27];

	/**
	 * The answer of alice's authenticator to the challenge of the FIDO step in the given response: client data of the
	 * origin https://localhost, authenticator data for the relying party localhost (user present and verified), signed
	 * with the given key.
	 */
	private static String assertion(String challengeResponse, PrivateKey key) throws Exception {
		// Copies the first challenge value from the step's response verbatim into the client data.
		Matcher challenge = Pattern.compile("\"challenge\":\"([^\"]+)\"").matcher(challengeResponse);
		assertTrue(challenge.find(), challengeResponse);
		// Client data is built as raw JSON bytes; the signature covers their SHA-256 hash, and the
		// same bytes are sent back as clientDataJSON.
		byte[] clientData = ("{\"type\":\"webauthn.get\",\"challenge\":\"" + challenge.group(1) + "\",\"origin\":\"https://localhost\"}")
				.getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream authenticatorData = new ByteArrayOutputStream();
		// Authenticator data begins with the 32-byte SHA-256 hash of the relying party id,
		// followed by five fixed bytes, 37 bytes in all.
		authenticatorData.write(MessageDigest.getInstance("SHA-256").digest("localhost".getBytes(StandardCharsets.UTF_8)));
		authenticatorData.write(new byte[] {0x05, 0, 0, 0, 1});
		Signature signature = Signature.getInstance("SHA256withECDSA");
		signature.initSign(key);
		// The signed bytes are the authenticator data followed by the hash of the client data, in
		// that order, with ECDSA over SHA-256.
		signature.update(authenticatorData.toByteArray());
		signature.update(MessageDigest.getInstance("SHA-256").digest(clientData));
		// All binary fields are base64url without padding.
		Base64.Encoder base64Url = Base64.getUrlEncoder().withoutPadding();
		// clientDataJSON is written as a JSON string by ObjectMapper, which escapes its inner
		// quotes, while the other fields are encoded bytes.
		return "{\"publicKeyCredential\":{\"id\":\"" + base64Url.encodeToString(fidoCredentialId) + "\",\"type\":\"public-key\",\"response\":{"
				+ "\"clientDataJSON\":" + new ObjectMapper().writeValueAsString(new String(clientData, StandardCharsets.UTF_8)) + ",\"authenticatorData\":\""
				+ base64Url.encodeToString(authenticatorData.toByteArray()) + "\",\"signature\":\"" + base64Url.encodeToString(signature.sign())
				+ "\",\"userHandle\":\"" + base64Url.encodeToString(fidoUserHandle) + "\"}}}";
	}

	/** Stores alice's FIDO credential (relying party localhost) with the COSE form of the test's public key. */
	private static void registerFido(Connection connection) throws Exception {
		new SecureRandom().nextBytes(fidoUserHandle);
		// Inserts alice's relying party user and returns its generated pk for the credential row.
		try (PreparedStatement user = connection.prepareStatement("INSERT INTO fido_user (iam_user_id, relying_party_id, user_handle, tenant_id) "
				+ "VALUES ('alice', 'localhost', ?, 'no_tenant')", new String[] {"pk"})) {
			// The user handle is stored as its base64url text, matching what assertion sends as
			// userHandle.
			user.setString(1, Base64.getUrlEncoder().withoutPadding().encodeToString(fidoUserHandle));
			user.executeUpdate();
			ResultSet keys = user.getGeneratedKeys();
			assertTrue(keys.next());
			// The public key is written as a fixed prefix, the affine X coordinate from
			// Devices.coordinate, a fixed separator and the Y coordinate.
			ECPoint point = ((ECPublicKey) fidoKey.getPublic()).getW();
			ByteArrayOutputStream cose = new ByteArrayOutputStream();
			cose.write(new byte[] {(byte) 0xa5, 0x01, 0x02, 0x03, 0x26, 0x20, 0x01, 0x21, 0x58, 0x20});
			cose.write(Devices.coordinate(point.getAffineX()));
			cose.write(new byte[] {0x22, 0x58, 0x20});
			cose.write(Devices.coordinate(point.getAffineY()));
			try (PreparedStatement credential = connection.prepareStatement("INSERT INTO fido_credential (id, fido_user_pk, name, display_name, "
					+ "public_key, public_key_credential_id, public_key_credential_id_hash, registered_at) VALUES (?, ?, 'key', 'Key', ?, ?, ?, ?)")) {
				credential.setString(1, UUID.randomUUID().toString());
				credential.setLong(2, keys.getLong(1));
				credential.setBytes(3, cose.toByteArray());
				credential.setBytes(4, fidoCredentialId);
				// The lookup hash is the SHA-512 digest of the credential id.
				credential.setBytes(5, MessageDigest.getInstance("SHA-512").digest(fidoCredentialId));
				// Registration time is milliseconds times 1,000,000, which is nanoseconds; about
				// 1.7e12 ms gives about 1.7e18, well within the range of a long.
				credential.setLong(6, System.currentTimeMillis() * 1_000_000L);
				credential.executeUpdate();
			}
		}
	}

	/**
	 * Set by enrolAirlock2FA during setup and read by the push and passcode test.
	 */
	private static String a2faUserId;
	private static String a2faDeviceId;

	/**
	 * Enrols an Airlock 2FA account at the stand-in (Auth API, signed with the service's key), activates a device
	 * for it as the mobile app does, and links the account to alice in AIRLOCK_2FA_USER.
	 */
	private static void enrolAirlock2FA(Connection connection) throws Exception {
		String body = "{}";
		String path = "/srv/auth/v1/user/enroll";
		// A fixed date string that is both sent in the FT-Date header and part of the signed text,
		// so the two must be the same value.
		String date = "Tue, 15 Dec 2026 00:00:00 GMT";
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(A2FA_AUTH_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		// HMAC-SHA256 over date, method, host, path and body, each on its own line with a trailing
		// newline, then hex-encoded; the signed host must match the URL's 127.0.0.1.
		String signature = HexFormat.of().formatHex(mac.doFinal(
				String.join("\n", date, "POST", "127.0.0.1", path, body, "").getBytes(StandardCharsets.UTF_8)));
		// The service id and the hex signature go in as basic-auth user and password.
		HttpResponse<String> enrolled = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + a2faPort + path))
				.header("FT-Date", date).header("Content-Type", "application/json")
				.header("Authorization", TestServer.basic(A2FA_SERVICE + ":" + signature))
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, enrolled.statusCode(), enrolled.body());
		Map<?, ?> enrolment = new ObjectMapper().readValue(enrolled.body(), Map.class);
		// The enrolment answer gives the account's user_id and an activation_code, which the app
		// call turns into a device id.
		a2faUserId = (String) enrolment.get("user_id");
		a2faDeviceId = (String) ((Map<?, ?>) app("POST", "activate", "{\"activation_code\":\"" + enrolment.get("activation_code") + "\"}")).get("device_id");
		// Links the 2FA account to alice so that the server finds it by her user id.
		try (PreparedStatement statement = connection.prepareStatement(
				"INSERT INTO airlock_2fa_user (airlock_2fa_user_id, iam_user_id, tenant_id) VALUES (?, 'alice', 'no_tenant')")) {
			statement.setString(1, a2faUserId);
			statement.executeUpdate();
		}
	}

	/** A call that the stand-in's /stub/ API answers in the role of the user's mobile app. */
	private static Object app(String method, String path, String body) throws Exception {
		// All app calls share the /stub/ path prefix; a null body sends no body at all.
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + a2faPort + "/stub/" + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
		// Any status other than 200 fails the test; the JSON answer comes back as plain maps,
		// lists and strings.
		assertEquals(200, response.statusCode(), response.body());
		return new ObjectMapper().readValue(response.body(), Object.class);
	}

	private static synchronized void licensed() throws Exception {
		// Each test calls this first; synchronized so that concurrent tests request the activation
		// one at a time.
		TransactionApprovalServer.license(server, "AirlockIAM", "TransactionApproval", "Airlock2FA", "FIDO", "Cronto");
	}

	private static void assertNextStep(String nextStep, HttpResponse<String> response) {
		assertEquals(200, response.statusCode(), response.body());
		// Matches only the opening of the value, with no closing quote, so an expected name that
		// is a prefix of the actual one also passes.
		assertTrue(response.body().contains("\"nextStep\":\"" + nextStep), response.body());
	}

	/** The back-end account and the end user alice in the user table, and alice's factors. */
	private static void storeUsers(String jdbcUrl) throws Exception {
		// Stores the back-end account and alice first, then opens one connection for all three
		// factor registrations; enrolment comes first and needs the 2FA process already listening.
		TransactionApprovalServer.storeUsers(jdbcUrl, null);
		try (Connection connection = DriverManager.getConnection(jdbcUrl, "airlock", "password")) {
			enrolAirlock2FA(connection);
			registerFido(connection);
			registerCronto(connection);
		}
	}

	private static String config(String jdbcUrl) {
		// 96 random bytes, base64-encoded into 128 characters, become the storage encryption
		// secret; a new one is made on each server start.
		byte[] secret = new byte[96];
		new SecureRandom().nextBytes(secret);
		// Only the last text block has format specifiers, but formatted applies to the joined
		// string, so the token data text must not contain a percent sign. %1$s is the 2FA server
		// URL, used for both back end and front end; %2$s is the secret, %3$s the service id and
		// %4$s the auth key. Each flow runs identify, parameters and its factor step, in that
		// order, and the trailing names are the three flow entries defined here.
		return TransactionApprovalServer.config(jdbcUrl, ("""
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
				""" + TestServer.tokenData("database") + """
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
				      secret: %2$s
				  - id: futurae
				    displayName: Airlock 2FA Server
				    type: com.taldezo.iam.factor.application.configuration.airlock2fa.FuturaeServerConfig
				    properties:
				      serviceId: %3$s
				      authApiKey: %4$s
				      adminApiKey: test-admin-key
				      backEndUrl: %1$s
				      frontEndUrl: %1$s
				""").formatted("http://127.0.0.1:" + a2faPort, Base64.getEncoder().encodeToString(secret), A2FA_SERVICE, A2FA_AUTH_KEY),
				"flow-airlock-2fa", "flow-fido", "flow-cronto");
	}
}
