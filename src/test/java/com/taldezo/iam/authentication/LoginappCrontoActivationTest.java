/*
 * Drives on-screen device activation over HTTP. start launches the server with config, stores
 * alice and licenses the server. The test logs alice in with her password, answers the two
 * activation cryptograms with codes from Devices.crontoCode, and finally reads the stored device
 * row. deviceResponse needs the key from alice's ACCOUNT row, so that row must already exist when
 * the first cryptogram is answered, which token asserts.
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

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		// config is handed to TestServer.start, and the user is stored before licensing, as in the
		// other server tests.
		server = TestServer.start(configRoot, "loginapp", LoginappCrontoActivationTest::config, ParameterSpec.LOGINAPP_CLASSPATH)
				.awaitUnlicensed("loginapp");
		server.storeUser("alice", "Alice-Secret-1");
		server.license(Loginapp.LOGINAPP_CONFIG_IDENTIFIER, Configuration.getInstance(),
				() -> Config.isActive() && Configuration.getInstance().isLicensed(), "AirlockIAM", "Cronto");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/**
	 * After the password, the user activates a device on screen: the device answers the first cryptogram with its
	 * platform, the second with its ID, and is then stored as alice's; a wrong answer to the second is refused.
	 */
	@Test
	void activatesADeviceOnScreenAfterThePasswordAndRefusesAWrongCode() throws Exception {
		Browser browser = new Browser(server.url("/auth/rest/public/authentication"));
		// The password step's response must name activation start as the next step, so that a
		// cryptogram is there to answer.
		HttpResponse<String> started = browser.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		assertEquals(200, started.statusCode(), started.body());
		assertTrue(started.body().contains("CRONTO_ACTIVATION_START_WITHOUT_LETTER_REQUIRED"), started.body());
		// Feedback sent with both answers: device ID A1B2C3D4E5F60718, then "-2" and the decision
		// A, in the form that Device.feedback builds in LoginappCrontoTest. Its device ID part is
		// what the last assertion finds stored.
		String feedback = "A1B2C3D4E5F60718-2A";
		HttpResponse<String> second = browser.post("/cronto/activation/start", "{\"firstOtp\":\"" + deviceResponse(started.body(), feedback) + "\"}");
		assertEquals(200, second.statusCode(), second.body());
		assertTrue(second.body().contains("CRONTO_ACTIVATION_COMPLETE_REQUIRED"), second.body());

		// The second cryptogram is answered with the same feedback, so the same device ID is
		// carried through to completion.
		String response = deviceResponse(second.body(), feedback);
		// Wrong code: the leading 8 digits plus one modulo 10^8, zero-padded, with the feedback
		// suffix kept. For example, "12345678-…" becomes "12345679-…" and "99999999-…" becomes
		// "00000000-…".
		String wrongCode = String.format("%08d", (Integer.parseInt(response.substring(0, 8)) + 1) % 100_000_000) + response.substring(8);
		HttpResponse<String> wrong = browser.post("/cronto/activation/complete", "{\"secondOtp\":\"" + wrongCode + "\",\"label\":\"Phone\"}");
		// The wrong second code is refused without ending the flow, because the correct code is
		// then accepted in the same browser.
		assertEquals(400, wrong.statusCode(), wrong.body());
		assertTrue(wrong.body().contains("CRONTO_OTP_WRONG"), wrong.body());
		HttpResponse<String> activated = browser.post("/cronto/activation/complete", "{\"secondOtp\":\"" + response + "\",\"label\":\"Phone\"}");
		assertEquals(200, activated.statusCode(), activated.body());
		// No nextAuthStep in the body means that no further step is required.
		assertFalse(activated.body().contains("nextAuthStep"), activated.body());
		// Element 4 of a DEVICE row holds the device ID, as Device.store in LoginappCrontoTest
		// writes it.
		assertEquals("A1B2C3D4E5F60718", token("DEVICE", 4));
	}

	/**
	 * The stand-in device's response to the cryptogram in the given response: the code that alice's device shows for it,
	 * followed by the feedback.
	 */
	private static String deviceResponse(String challengeResponse, String feedback) throws Exception {
		// Finds the image as at least 100 base64 characters after the challengeImage key,
		// optionally after a brace and a quote; the length floor keeps short JSON words from
		// matching.
		Matcher image = Pattern.compile("\"challengeImage\":\\{?[^\"]*\"?([A-Za-z0-9+/=]{100,})").matcher(challengeResponse);
		assertTrue(image.find(), challengeResponse);
		// Element 2 of alice's ACCOUNT row holds a key in hex, which is parsed to bytes for
		// Devices.crontoCode; the code is then joined to the feedback with a hyphen.
		return Devices.crontoCode(image.group(1), HexFormat.of().parseHex(token("ACCOUNT", 2)), feedback) + "-" + feedback;
	}

	/** The given generic data element of alice's Cronto token of the given kind. */
	private static String token(String kind, int element) throws Exception {
		// The element number is concatenated into the column name, while kind is bound as a
		// parameter; the user is fixed to alice.
		try (Connection connection = DriverManager.getConnection(server.jdbcUrl(), "airlock", "password");
				PreparedStatement query = connection.prepareStatement("SELECT generic_data_element_" + element
						+ " FROM token JOIN token_assignment ON ta_token_id = token_id WHERE ta_user = 'alice' AND generic_data_element_1 = ?")) {
			query.setString(1, kind);
			ResultSet result = query.executeQuery();
			// Only the first matching row is read, and no row fails the test with the kind as its
			// message.
			assertTrue(result.next(), kind);
			return result.getString(1);
		}
	}

	/**
	 * The Loginapp section of the example configuration on the test's database, its default flow being the password
	 * step, which tags the user as strongly authenticated, and the Cronto activation step with on-screen activation.
	 */
	private static String config(String jdbcUrl) {
		// Replaces the example flow's single password step with the tagging password step followed
		// by the activation step; the replaced text must match exactly, indentation included.
		String loginapp = TestServer.exampleSection("  - id: loginapp\n", "InMemoryStateRepositoryConfig\n")
				.replace("            - ref: loginapp-password-step\n", "            - ref: cronto-password\n            - ref: cronto-activation\n");
		// The activation step is given strong-tag as its strong authentication tag, the same tag
		// that cronto-password adds on success.
		return TestServer.H2_HEADER.formatted(jdbcUrl) + loginapp + """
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
				""" + TestServer.tokenData("h2-database");
	}
}
