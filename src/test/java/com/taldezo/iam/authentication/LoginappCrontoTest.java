/*
 * Tests cryptogram login and the mobile app's back channel against one server. start stores three
 * users and uses Device.store to write an account row and a device row for each straight into the
 * token tables, and only then licenses the server. Each test uses its own user, so device state
 * such as bob's registered push ID stays within one test. login, pushDevice and pushed walk the
 * authentication REST API as a browser does, while app posts forms as the app would.
 * cryptogramData, nonce and transactionIdData turn challenge images into hex data and its fields,
 * and Device computes the answers that the server checks.
 */
package com.taldezo.iam.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.login.app.misc.config.Configuration;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.testsupport.Devices;
import com.taldezo.iam.testsupport.TestServer;
import com.taldezo.iam.testsupport.TestServer.Browser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 7 and 25: Cronto login through the Loginapp's Cronto resource, and the Cronto app's back channel (push
 * notification ID registration, online validation of a pushed challenge) through the Loginapp's Cronto servlets,
 * against the crontosign stand-in. Each user has a Cronto account and an activated device stored as tokens; the test
 * plays the device. Push notifications go to the project's dummy sender, which only logs them.
 */
class LoginappCrontoTest {

	@TempDir
	static Path configRoot;

	private static TestServer server;
	private static Device alice;
	private static Device bob;
	private static Device carol;
	/**
	 * Path of the online validation servlet, used with the services getTransaction, validation and
	 * rejection.
	 */
	private static final String SIGN_SWISS = "/cronto/sign-swiss-online-validation";

	@BeforeAll
	static void start() throws Exception {
		server = TestServer.start(configRoot, "loginapp", LoginappCrontoTest::config, ParameterSpec.LOGINAPP_CLASSPATH)
				.awaitUnlicensed("loginapp");
		server.storeUser("alice", "Alice-Secret-1");
		server.storeUser("bob", "Bob-Secret-1");
		server.storeUser("carol", "Carol-Secret-1");
		// alice and bob start with no push ID (element 11 is null) and carol with one; bob
		// registers his during a test.
		alice = Device.store("alice", "A0A1A2A3A4A5A6A7A8A9AAABACADAEAF", "0011223344556677", null);
		bob = Device.store("bob", "B0B1B2B3B4B5B6B7B8B9BABBBCBDBEBF", "8899AABBCCDDEEFF", null);
		carol = Device.store("carol", "C0C1C2C3C4C5C6C7C8C9CACBCCCDCECF", "1122334455667788", "carol-phone-push-id");
		server.license(Loginapp.LOGINAPP_CONFIG_IDENTIFIER, Configuration.getInstance(),
				() -> Config.isActive() && Configuration.getInstance().isLicensed(), "AirlockIAM", "Cronto");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/** After the password, the device's response to the cryptogram logs in; a wrong code is refused with its code. */
	@Test
	void logsInWithTheDevicesResponseToTheCryptogramAndRefusesAWrongCode() throws Exception {
		// Alice's device has no push ID, and her password check is expected to lead straight to
		// the OTP step with no device choice.
		Browser browser = login("alice", "Alice-Secret-1", "CRONTO_OTP_REQUIRED");
		HttpResponse<String> challenge = browser.post("/cronto/challenge/retrieve", "");
		assertEquals(200, challenge.statusCode(), challenge.body());
		String data = cryptogramData(challenge.body());

		// With empty feedback, response returns only the 8 digits, so the code parses as an int
		// for the wrong-code calculation.
		String code = alice.response(data, "");
		// Plus one modulo 10^8, zero-padded, always gives eight digits: 12345678 becomes 12345679
		// and 99999999 becomes 00000000.
		String wrongCode = String.format("%08d", (Integer.parseInt(code) + 1) % 100_000_000);
		HttpResponse<String> wrong = browser.post("/cronto/otp/check", "{\"otp\":\"" + wrongCode + "\"}");
		assertEquals(400, wrong.statusCode(), wrong.body());
		assertTrue(wrong.body().contains("\"code\":\"CRONTO_OTP_WRONG\""), wrong.body());

		// The accepted answer carries feedback with decision A, so its HMAC covers the data
		// followed by "0011223344556677-2A".
		HttpResponse<String> loggedIn = browser.post("/cronto/otp/check", "{\"otp\":\"" + alice.response(data, alice.feedback('A')) + "\"}");
		assertEquals(200, loggedIn.statusCode(), loggedIn.body());
		assertFalse(loggedIn.body().contains("nextAuthStep"), loggedIn.body());
		// After login, the landing page in the same browser names the user.
		assertTrue(browser.get("/").body().contains("alice"));
	}

	/**
	 * The app registers its push notification ID (encrypted for the device) through the back channel. Bob's next
	 * login is pushed to the device he chooses; the app fetches the transaction by the pushed transaction ID and
	 * confirms it, and the browser's poll logs him in. A registration without the encrypted ID, the choice of an
	 * unknown device and a transaction request without the account are refused.
	 */
	@Test
	void registersThePushIdThenConfirmsThePushedLoginThroughTheBackChannel() throws Exception {
		// This registration has no encrypted notification ID field and only a one-byte IV; the
		// body must call the request invalid, and no status is checked.
		HttpResponse<String> incomplete = app("/cronto/push-notification-id-registration",
				"service=registration&accountID=" + bob.accountId + "&initialVector=00");
		assertTrue(incomplete.body().contains("registration request is invalid"), incomplete.body());
		HttpResponse<String> registered = app("/cronto/push-notification-id-registration", bob.pushRegistration("bob-phone-push-id"));
		assertEquals(200, registered.statusCode(), registered.body());
		assertFalse(registered.body().contains("failed"), registered.body());
		// Element 11 of bob's DEVICE row, which Device.store wrote as null, now holds the plain
		// push ID, so the server decrypted it with the key derived as in pushRegistration.
		assertEquals("bob-phone-push-id", Device.element("bob", "DEVICE", 11));

		// Now that a push ID is stored, bob's password check leads to a device choice.
		Browser browser = login("bob", "Bob-Secret-1", "CRONTO_DEVICE_CHOICE_REQUIRED");
		// Appending 0 to the real device ID gives an ID that is not in the list, which is refused
		// with 400. The flow remains usable, because pushed then selects the real device in the
		// same browser.
		HttpResponse<String> unknown = browser.post("/cronto/push-devices/" + pushDevice(browser) + "0/select", "");
		assertEquals(400, unknown.statusCode(), unknown.body());
		assertTrue(unknown.body().contains("\"code\":\"CRONTO_DEVICE_CHOICE_FAILED\""), unknown.body());
		String data = pushed(browser);
		// Until the app confirms, the poll still reports the OTP step as required.
		HttpResponse<String> waiting = browser.post("/cronto/otp/poll", "");
		assertEquals(200, waiting.statusCode(), waiting.body());
		assertTrue(waiting.body().contains("CRONTO_OTP_REQUIRED"), waiting.body());

		// A getTransaction request without accountID and signature is refused with "Invalid
		// request." in the body.
		HttpResponse<String> missingAccount = app(SIGN_SWISS, "service=getTransaction&transactionID=" + nonce(data));
		assertTrue(missingAccount.body().contains("Invalid request."), missingAccount.body());
		// Confirmation uses the transaction ID returned by pendingTransaction, and its signature
		// covers the login challenge data itself, not the transaction-ID variant, with decision A.
		HttpResponse<String> confirmed = app(SIGN_SWISS, "service=validation&accountID=" + bob.accountId + "&transactionID="
				+ pendingTransaction(bob, data) + "&signature=" + bob.response(data, bob.feedback('A')));
		assertEquals(200, confirmed.statusCode(), confirmed.body());
		assertFalse(confirmed.body().contains("Invalid request."), confirmed.body());

		// The poll after confirmation completes the login and lands bob on the page that names
		// him.
		HttpResponse<String> loggedIn = browser.post("/cronto/otp/poll", "");
		assertEquals(200, loggedIn.statusCode(), loggedIn.body());
		assertFalse(loggedIn.body().contains("nextAuthStep"), loggedIn.body());
		assertTrue(browser.get("/").body().contains("bob"));
	}

	/**
	 * Carol's device has a push ID: choosing offline gives her a cryptogram to answer by hand, and a pushed login that
	 * she rejects in the app ends the flow at the next poll.
	 */
	@Test
	void logsInOfflineWhenChosenAndEndsAPushedLoginRejectedInTheApp() throws Exception {
		Browser offline = login("carol", "Carol-Secret-1", "CRONTO_DEVICE_CHOICE_REQUIRED");
		// Choosing offline on the device-choice screen switches the flow to an OTP entered by
		// hand, even though carol's device has a push ID.
		HttpResponse<String> offlineChallenge = offline.post("/cronto/offline/", "");
		assertTrue(offlineChallenge.body().contains("\"nextAuthStep\":\"CRONTO_OTP_REQUIRED\""), offlineChallenge.body());
		String offlineData = cryptogramData(offline.post("/cronto/challenge/retrieve", "").body());
		HttpResponse<String> loggedIn = offline.post("/cronto/otp/check", "{\"otp\":\"" + carol.response(offlineData, carol.feedback('A')) + "\"}");
		assertEquals(200, loggedIn.statusCode(), loggedIn.body());
		assertFalse(loggedIn.body().contains("nextAuthStep"), loggedIn.body());

		// A fresh browser and a second password check start a new flow for the pushed attempt.
		Browser browser = login("carol", "Carol-Secret-1", "CRONTO_DEVICE_CHOICE_REQUIRED");
		String data = pushed(browser);
		// The rejection names the account and the transaction but carries no signature.
		HttpResponse<String> rejected = app(SIGN_SWISS, "service=rejection&accountID=" + carol.accountId + "&transactionID="
				+ pendingTransaction(carol, data));
		assertFalse(rejected.body().contains("Invalid request."), rejected.body());
		HttpResponse<String> ended = browser.post("/cronto/otp/poll", "");
		// The rejected push ends the flow at the next poll with 403 and CANCELLED_BY_USER.
		assertEquals(403, ended.statusCode(), ended.body());
		assertTrue(ended.body().contains("\"code\":\"CANCELLED_BY_USER\""), ended.body());
	}

	/** The ID of the user's push device in the device choice. */
	private static String pushDevice(Browser browser) throws Exception {
		HttpResponse<String> devices = browser.post("/cronto/push-devices/retrieve", "");
		// Takes the first "id" in the response, which is that device's ID when the user has a
		// single device.
		Matcher device = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(devices.body());
		assertTrue(device.find(), devices.body());
		return device.group(1);
	}

	/** Chooses the push device; the challenge then goes to the device (here to the dummy sender's log) and is its data. */
	private static String pushed(Browser browser) throws Exception {
		HttpResponse<String> selected = browser.post("/cronto/push-devices/" + pushDevice(browser) + "/select", "");
		assertTrue(selected.body().contains("\"nextAuthStep\":\"CRONTO_OTP_REQUIRED\""), selected.body());
		HttpResponse<String> challenge = browser.post("/cronto/challenge/retrieve", "");
		// The challenge must be marked as pushed; its image still carries the data the answer is
		// computed from.
		assertTrue(challenge.body().contains("\"pushed\":true"), challenge.body());
		return cryptogramData(challenge.body());
	}

	/**
	 * The app's request for the pushed transaction, signed with the device's response to the pushed challenge: the
	 * transaction's identifier, after checking that its message is the login challenge.
	 */
	private static String pendingTransaction(Device device, String data) throws Exception {
		// getTransaction takes the nonce as its transaction ID and is signed over
		// transactionIdData(data), the form the push carries, not over the login data.
		HttpResponse<String> pending = app(SIGN_SWISS, "service=getTransaction&accountID=" + device.accountId + "&transactionID=" + nonce(data)
				+ "&signature=" + device.response(transactionIdData(data), device.feedback('A')));
		// Both values must match \w+, which hex data does, and transactionID must appear before
		// transactionMessage in the body.
		Matcher transaction = Pattern.compile("\"transactionID\":\"(\\w+)\".*\"transactionMessage\":\"(\\w+)\"").matcher(pending.body());
		assertTrue(transaction.find(), pending.body());
		// The transaction message must equal the full challenge data in hex; the server's
		// transaction ID is returned for the later validation or rejection.
		assertEquals(data, transaction.group(2));
		return transaction.group(1);
	}

	private static Browser login(String username, String password, String nextStep) throws Exception {
		Browser browser = new Browser(server.url("/auth/rest/public/authentication"));
		// In config, the cronto-login application's flow is the password step followed by the
		// cryptogram step. Its access request is refused with 401 and comes before the password
		// check on the same browser.
		assertEquals(401, browser.post("/applications/cronto-login/access", "{}").statusCode());
		HttpResponse<String> afterPassword = browser.post("/password/check",
				"{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}");
		// The caller gives the expected next step: the OTP for a device without a push ID, the
		// device choice otherwise.
		assertTrue(afterPassword.body().contains("\"nextAuthStep\":\"" + nextStep + "\""), afterPassword.body());
		return browser;
	}

	/** A form post of the Cronto app to one of the Loginapp's servlets. */
	private static HttpResponse<String> app(String path, String form) throws Exception {
		// Each call uses a fresh Browser at /auth, so app requests share no session with the
		// user's browser.
		Browser app = new Browser(server.url("/auth"));
		return app.send(app.request(path).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)));
	}

	/** The stand-in's cryptogram is a QR code of the challenge data in hex. */
	private static String cryptogramData(String challengeResponse) throws Exception {
		Matcher image = Pattern.compile("\"challengeImage\":\\{?[^\"]*\"?([A-Za-z0-9+/=]{100,})").matcher(challengeResponse);
		assertTrue(image.find(), challengeResponse);
		return Devices.qrText(image.group(1));
	}

	/** The challenge's nonce, the transaction ID: the third of the data's length-prefixed fields (tag, type, nonce). */
	private static String nonce(String data) throws Exception {
		// Each field is a 4-byte big-endian length followed by that many bytes; tag and type are
		// skipped. For example, lengths 1, 1 and 2 with nonce bytes 0x31 0x32 give "12".
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(HexFormat.of().parseHex(data)));
		in.skipNBytes(in.readInt());
		in.skipNBytes(in.readInt());
		return new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
	}

	/**
	 * The data of the challenge that the push notification carries: the login challenge's data with the transaction ID
	 * in place of the message (after the nonce come three absent optional fields, then the message).
	 */
	private static String transactionIdData(String data) throws Exception {
		byte[] bytes = HexFormat.of().parseHex(data);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		in.skipNBytes(in.readInt());
		in.skipNBytes(in.readInt());
		byte[] nonce = in.readNBytes(in.readInt());
		// Three one-byte markers, one for each absent optional field.
		in.skipNBytes(3);
		// A ByteArrayInputStream reports exactly the bytes left, so this is the offset of the
		// message's length prefix.
		int messageStart = bytes.length - in.available();
		// Skips the message; everything after it is copied unchanged.
		in.skipNBytes(in.readInt());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream writer = new DataOutputStream(out);
		// Output is everything before the message, then the nonce as a length-prefixed field in
		// its place, then the rest. For example, a 5-byte message at offset 20 with a 2-byte nonce
		// gives bytes 0–19, 00000002, the nonce, then the bytes from offset 29 on.
		writer.write(bytes, 0, messageStart);
		writer.writeInt(nonce.length);
		writer.write(nonce);
		writer.write(in.readAllBytes());
		// Upper-case hex of the rebuilt data, which becomes the data the signature in
		// pendingTransaction covers.
		return HexFormat.of().withUpperCase().formatHex(out.toByteArray());
	}

	/** A user's Cronto account and Android device, which shares the account's user key. */
	private record Device(byte[] userKey, String accountId, String deviceId) {

		static Device store(String user, String accountId, String deviceId, String pushId) throws Exception {
			// 32 random bytes, used as the HMAC key for answers and to derive the AES key for push
			// registration.
			byte[] userKey = new byte[32];
			new SecureRandom().nextBytes(userKey);
			try (Connection connection = DriverManager.getConnection(server.jdbcUrl(), "airlock", "password")) {
				// Each row fills elements 1, 2, 3, 4, 5, 11 and 12 in order after the generation
				// date. ACCOUNT puts the key's hex in 2 and the account ID in 3. DEVICE puts the
				// account ID in 3, the device ID in 4, "2" in 5, the push ID in 11 and "true" in
				// 12. The shared account ID links the two rows.
				for (String[] token : new String[][] {{"ACCOUNT", HexFormat.of().formatHex(userKey), accountId, null, null, null, null},
						{"DEVICE", null, accountId, deviceId, "2", pushId, "true"}}) {
					PreparedStatement insert = connection.prepareStatement("INSERT INTO token (type, active, generation_date, generic_data_element_1, "
							+ "generic_data_element_2, generic_data_element_3, generic_data_element_4, generic_data_element_5, generic_data_element_11, "
							+ "generic_data_element_12) VALUES ('CRONTO', 1, ?, ?, ?, ?, ?, ?, ?, ?)", new String[] {"token_id"});
					insert.setLong(1, System.currentTimeMillis());
					for (int i = 0; i < token.length; i++) {
						insert.setString(i + 2, token[i]);
					}
					insert.executeUpdate();
					// The generated token_id, read back through the column name given to
					// prepareStatement, is assigned to the user, and the element queries join on
					// that assignment.
					ResultSet keys = insert.getGeneratedKeys();
					assertTrue(keys.next());
					PreparedStatement assignment = connection.prepareStatement("INSERT INTO token_assignment (ta_token_id, ta_user) VALUES (?, ?)");
					assignment.setLong(1, keys.getLong(1));
					assignment.setString(2, user);
					assignment.executeUpdate();
				}
			}
			return new Device(userKey, accountId, deviceId);
		}

		/** The device's feedback: its ID, its platform (Android) and whether the user authorised (A) or rejected (R). */
		String feedback(char decision) {
			// For example, alice with 'A' gives "0011223344556677-2A".
			return deviceId + "-2" + decision;
		}

		/** The 8-digit HMAC-SHA256 of the data and the feedback under the user key, followed by the feedback. */
		String response(String data, String feedback) throws Exception {
			// The HMAC covers the data bytes followed by the feedback's UTF-8 bytes.
			byte[] hash = hmac(userKey, HexFormat.of().parseHex(data), feedback.getBytes(StandardCharsets.UTF_8));
			// Devices.truncated of the hash modulo 10^8, zero-padded, so a value of 1234567 gives
			// "01234567"; a hyphen and the feedback follow only when feedback is not empty.
			return String.format("%08d", Devices.truncated(hash) % 100_000_000) + (feedback.isEmpty() ? "" : "-" + feedback);
		}

		/** The app's registration: the push ID encrypted with AES-GCM under HMAC-SHA256(user key, device ID). */
		String pushRegistration(String pushId) throws Exception {
			// 12-byte random IV, used with a 128-bit GCM tag.
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The key is HMAC-SHA256(user key, device ID bytes), 32 bytes long, and so an AES-256
			// key.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hmac(userKey, HexFormat.of().parseHex(deviceId)), "AES"), new GCMParameterSpec(128, iv));
			// In GCM, doFinal appends the 16-byte tag: "bob-phone-push-id" is 17 bytes, so the
			// ciphertext is 33 bytes, or 66 hex characters.
			return "service=registration&accountID=" + accountId + "&initialVector=" + HexFormat.of().formatHex(iv) + "&xVascoNotificationID="
					+ HexFormat.of().formatHex(cipher.doFinal(pushId.getBytes(StandardCharsets.UTF_8)));
		}

		static byte[] hmac(byte[] key, byte[]... parts) throws Exception {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			// Every part but the last goes through update and the last through doFinal, so the MAC
			// covers their concatenation; at least one part is required.
			for (int i = 0; i < parts.length - 1; i++) {
				mac.update(parts[i]);
			}
			return mac.doFinal(parts[parts.length - 1]);
		}

		/** The given generic data element of the user's Cronto token of the given kind. */
		static String element(String user, String kind, int element) throws Exception {
			// Same lookup as in the activation test, except that the user is bound as a parameter
			// too.
			try (Connection connection = DriverManager.getConnection(server.jdbcUrl(), "airlock", "password");
					PreparedStatement query = connection.prepareStatement("SELECT generic_data_element_" + element
							+ " FROM token JOIN token_assignment ON ta_token_id = token_id WHERE ta_user = ? AND generic_data_element_1 = ?")) {
				query.setString(1, user);
				query.setString(2, kind);
				ResultSet result = query.executeQuery();
				assertTrue(result.next(), kind);
				return result.getString(1);
			}
		}
	}

	/**
	 * The example's Loginapp on the test's database, with the Cronto handler (push notifications through the dummy
	 * sender) as the app communication, and an application whose flow is the password and the Cronto step.
	 */
	private static String config(String jdbcUrl) {
		// Adds the app-communication reference after stateRepository and registers
		// cronto-login-app after defaultApplication. Both text blocks must match the example's
		// indentation exactly, because String.replace changes nothing when its target is missing.
		String loginapp = TestServer.exampleSection("  - id: loginapp\n", "InMemoryStateRepositoryConfig\n").replace("""
				      stateRepository:
				        ref: loginapp-state-repository
				""", """
				      stateRepository:
				        ref: loginapp-state-repository
				      crontoAppCommunication:
				        ref: cronto-handler
				""").replace("""
				      defaultApplication:
				        ref: loginapp-default-application
				""", """
				      defaultApplication:
				        ref: loginapp-default-application
				      applications:
				        - pluginList:
				            - ref: cronto-login-app
				""");
		// pushSelectionForSingleDevice is on, and the tests expect a device choice for users with
		// a single push-enabled device. Push notifications go through the dummy sender configured
		// below.
		return TestServer.H2_HEADER.formatted(jdbcUrl) + loginapp + """
				  - id: cronto-login-app
				    displayName: Cronto Login
				    type: com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationConfig
				    properties:
				      applicationId:
				        ref: cronto-login-id
				      authenticationFlow:
				        ref: cronto-login-flow
				  - id: cronto-login-id
				    displayName: Cronto Login ID
				    type: com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig
				    properties:
				      applicationId: cronto-login
				  - id: cronto-login-flow
				    displayName: Cronto Login Flow
				    type: com.taldezo.iam.authentication.application.configuration.AuthenticationFlowConfig
				    properties:
				      steps:
				        - pluginList:
				            - ref: loginapp-password-step
				            - ref: cronto-step
				  - id: cronto-step
				    displayName: Cronto
				    type: com.taldezo.iam.authentication.application.configuration.cronto.CrontoAuthStepConfig
				    properties:
				      crontoHandler:
				        ref: cronto-handler
				      messageProvider:
				        ref: cronto-message
				      pushSelectionForSingleDevice: true
				  - id: cronto-message
				    displayName: Cronto Legacy Login Message
				    type: com.taldezo.iam.core.application.configuration.cronto.CrontoLegacyLoginMessageProviderConfig
				  - id: cronto-handler
				    displayName: Cronto Handler
				    type: com.taldezo.iam.core.misc.impl.cronto.crontoengine.CrontoEngineHandler
				    properties:
				      enablePushNotifications: true
				      bankUrlIndex: 1
				      pushNotificationSender:
				        ref: cronto-push
				      tokenDataProvider:
				        ref: token-data
				  - id: cronto-push
				    displayName: Dummy Push
				    type: com.taldezo.iam.core.misc.impl.cronto.pushnotification.DummyCrontoPushNotificationSender
				""" + TestServer.tokenData("h2-database");
	}
}
