/*
 * Checks that changes collected in a login flow are stored by an apply-changes step: a device
 * token registered in one flow later logs in with its own key, and an edited e-mail reaches the
 * user table. start() boots the server with config() and licenses it, and each test drives the
 * public authentication REST API through Browser clients. For device tokens, jwk() exports the
 * public key as a JSON Web Key, and signedChallenge() fetches the flow's challenge and returns it
 * as a compact ES256 JWS for /device-token/check to verify. config() builds three target
 * applications from ordered lists of step references.
 */
package com.taldezo.iam.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.login.app.misc.config.Configuration;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.testsupport.Devices;
import com.taldezo.iam.testsupport.TestServer;
import com.taldezo.iam.testsupport.TestServer.Browser;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * In a flow, the Device Token Registration Step keeps the device's key in the flow, and the Apply Changes Step
 * with an "Apply Device Token Registration" handler stores it, so that the device later logs in with that key.
 */
class LoginappApplyChangesTest {

	/**
	 * JWK coordinates and every JWS part use base64url without padding, so this one encoder serves
	 * both.
	 */
	private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

	@TempDir
	static Path configRoot;

	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		// Returns only once awaitUnlicensed("loginapp") completes; the user and license are added
		// after it.
		server = TestServer.start(configRoot, "loginapp", LoginappApplyChangesTest::config, ParameterSpec.LOGINAPP_CLASSPATH)
				.awaitUnlicensed("loginapp");
		server.storeUser("alice", "Alice-Secret-1");
		// The features listed last cover device tokens and the user profile steps used by the two
		// tests.
		server.license(Loginapp.LOGINAPP_CONFIG_IDENTIFIER, Configuration.getInstance(),
				() -> Config.isActive() && Configuration.getInstance().isLicensed(), "AirlockIAM", "DeviceToken", "UserProfileSelfService");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@Test
	void appliesTheDeviceTokenRegisteredInTheFlowForALaterLoginWithItsKeyOnly() throws Exception {
		// This key pair acts as the device: its public part is registered and its private part
		// signs the login challenge.
		KeyPair device = Devices.ecKeyPair();
		Browser registering = browser();
		assertEquals(401, registering.post("/applications/register/access", "{}").statusCode());
		HttpResponse<String> checked = registering.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		// In the register flow, the step after the password asks for registration.
		assertTrue(checked.body().contains("\"nextAuthStep\":\"DEVICE_TOKEN_REGISTRATION_REQUIRED\""), checked.body());
		HttpResponse<String> registered = registering.post("/device-token/registration/start", "{\"publicJwk\":" + jwk(device) + "}");
		assertEquals(200, registered.statusCode(), registered.body());
		// path() gives empty text instead of throwing when meta.deviceTokenId is absent, which is
		// why emptiness is checked.
		String deviceTokenId = new ObjectMapper().readTree(registered.body()).path("meta").path("deviceTokenId").asText();
		assertTrue(!deviceTokenId.isEmpty(), registered.body());

		// The device application's flow has only the device token step, so this login succeeds on
		// the signature alone, with no password.
		Browser login = browser();
		assertEquals(401, login.post("/applications/device/access", "{}").statusCode());
		HttpResponse<String> authenticated = login.post("/device-token/check", "{\"jwt\":\"" + signedChallenge(login, deviceTokenId, device) + "\"}");
		assertEquals(200, authenticated.statusCode(), authenticated.body());
		// The root page names alice only if the token stored by the apply step was tied to her.
		assertTrue(login.get("/").body().contains("alice"));

		// A different key signs a challenge for the same token id; the server must refuse it with
		// 403 DEVICE_TOKEN_VERIFICATION_FAILED.
		Browser intruder = browser();
		intruder.post("/applications/device/access", "{}");
		HttpResponse<String> refused = intruder.post("/device-token/check",
				"{\"jwt\":\"" + signedChallenge(intruder, deviceTokenId, Devices.ecKeyPair()) + "\"}");
		assertEquals(403, refused.statusCode(), refused.body());
		assertTrue(refused.body().contains("DEVICE_TOKEN_VERIFICATION_FAILED"), refused.body());
	}

	/** The user data edited in a flow is stored by the Apply Changes Step's user data handler. */
	@Test
	void appliesTheUserDataEditedInTheFlowToTheUsersRecord() throws Exception {
		Browser browser = browser();
		assertEquals(401, browser.post("/applications/profile/access", "{}").statusCode());
		HttpResponse<String> checked = browser.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		assertEquals(200, checked.statusCode(), checked.body());
		// The e-mail is entered at /data/edit and the edit step is left with /data/continue; in
		// the profile flow the apply step with the user data handler comes next.
		assertEquals(200, browser.post("/data/edit", "{\"email\":\"alice@example.com\"}").statusCode());
		HttpResponse<String> done = browser.post("/data/continue", "");
		assertEquals(200, done.statusCode(), done.body());
		// Reads the stored value straight from the H2 database; the email column exists because
		// config() adds email as a context data column of the user table.
		try (Connection connection = DriverManager.getConnection(server.jdbcUrl(), "airlock", "password");
				ResultSet email = connection.createStatement().executeQuery("SELECT email FROM medusa_user WHERE username = 'alice'")) {
			assertTrue(email.next());
			assertEquals("alice@example.com", email.getString(1));
		}
	}

	private static String jwk(KeyPair device) {
		// The cast requires an EC key. Devices.coordinate turns each affine coordinate into bytes,
		// and these are encoded as base64url.
		ECPublicKey key = (ECPublicKey) device.getPublic();
		return "{\"kty\":\"EC\",\"crv\":\"P-256\",\"x\":\"" + B64.encodeToString(Devices.coordinate(key.getW().getAffineX()))
				+ "\",\"y\":\"" + B64.encodeToString(Devices.coordinate(key.getW().getAffineY())) + "\"}";
	}

	/** The device token's challenge, retrieved in the browser's flow, as an ES256 JWS signed with the given key. */
	private static String signedChallenge(Browser browser, String deviceTokenId, KeyPair key) throws Exception {
		// The challenge is retrieved within the same Browser's flow, so it belongs to that flow's
		// login attempt.
		HttpResponse<String> challenge = browser.post("/device-token/" + deviceTokenId + "/challenge/retrieve", "");
		assertEquals(200, challenge.statusCode(), challenge.body());
		JsonNode value = new ObjectMapper().readTree(challenge.body()).path("data").path("attributes").path("challenge");
		// The signing input is base64url(header) "." base64url(payload), where the payload carries
		// only the challenge.
		String content = B64.encodeToString("{\"alg\":\"ES256\"}".getBytes(StandardCharsets.UTF_8)) + "."
				+ B64.encodeToString(("{\"challenge\":\"" + value.asText() + "\"}").getBytes(StandardCharsets.UTF_8));
		// P1363 format gives the raw r||s pair that ES256 signatures require, not the DER encoding
		// that SHA256withECDSA produces.
		Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
		signature.initSign(key.getPrivate());
		// Base64url output is pure ASCII, so this encoding yields exactly the text bytes being
		// signed.
		signature.update(content.getBytes(StandardCharsets.US_ASCII));
		return content + "." + B64.encodeToString(signature.sign());
	}

	/**
	 * Each test flow gets its own Browser, rooted at the public authentication REST path.
	 */
	private static Browser browser() {
		return new Browser(server.url("/auth/rest/public/authentication"));
	}

	/**
	 * The Loginapp of the example with two applications: "register" (password, device token registration, apply
	 * changes) and "device" (device token login), on one device token settings.
	 */
	private static String config(String jdbcUrl) {
		// Three text replacements on the example: register the three applications, add the REST
		// configuration, and add email as a context data column so that the profile test's edit
		// can be stored.
		String loginapp = TestServer.exampleSection("  - id: loginapp\n", "InMemoryStateRepositoryConfig\n").replace("""
				      defaultApplication:
				        ref: loginapp-default-application
				""", """
				      defaultApplication:
				        ref: loginapp-default-application
				      applications:
				        - pluginList:
				            - ref: apply-register-app
				            - ref: apply-device-app
				            - ref: apply-profile-app
				""").replace("""
				      stateRepository:
				        ref: loginapp-state-repository
				""", """
				      stateRepository:
				        ref: loginapp-state-repository
				      rest:
				        type: com.taldezo.iam.login.rest.application.configuration.LoginappRestConfig
				""").replace("""
				      colDeleted: deleted
				""", """
				      colDeleted: deleted
				      contextDataColumns:
				        - pluginList:
				            - type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemConfig
				              properties:
				                contextDataName:
				                  type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig
				                  properties:
				                    contextDataName: email
				""");
		// register runs password, registration, then apply; device runs the token login alone;
		// profile runs password, data edit, then apply with the user data handler.
		return TestServer.H2_HEADER.formatted(jdbcUrl) + loginapp + application("register", "loginapp-password-step", "apply-registration",
				"apply-changes") + application("device", "apply-login")
				+ application("profile", "loginapp-password-step", "apply-data-edit", "apply-data-changes") + """
				  - id: apply-data-edit
				    displayName: User Data Edit
				    type: com.taldezo.iam.flow.shared.application.configuration.step.UserDataEditStepConfig
				    properties:
				      userDataItems:
				        - pluginList:
				            - type: com.taldezo.iam.flow.shared.application.configuration.item.StringContextDataItemDefinitionConfig
				              properties:
				                required: true
				                contextDataName:
				                  type: com.taldezo.iam.core.application.configuration.contextdata.StringContextDataItemNameConfig
				                  properties:
				                    contextDataName: email
				  - id: apply-data-changes
				    displayName: Apply User Data
				    type: com.taldezo.iam.flow.shared.application.configuration.step.apply.ApplyChangesStepConfig
				    properties:
				      handlers:
				        - pluginList:
				            - type: com.taldezo.iam.selfservice.application.configuration.step.apply.ApplyUserDataEditChangeConfig
				  - id: apply-registration
				    displayName: Device Token Registration
				    type: com.taldezo.iam.flow.shared.application.configuration.step.devicetoken.DeviceTokenRegistrationStepConfig
				    properties:
				      deviceTokenSettings:
				        ref: apply-device-settings
				  - id: apply-changes
				    displayName: Apply Changes
				    type: com.taldezo.iam.flow.shared.application.configuration.step.apply.ApplyChangesStepConfig
				    properties:
				      handlers:
				        - pluginList:
				            - ref: apply-device-token-registration
				  - id: apply-device-token-registration
				    displayName: Apply Device Token Registration
				    type: com.taldezo.iam.selfservice.application.configuration.step.apply.ApplyDeviceTokenRegistrationConfig
				    properties:
				      deviceTokenSettings:
				        ref: apply-device-settings
				  - id: apply-login
				    displayName: Device Token Login
				    type: com.taldezo.iam.authentication.application.configuration.devicetoken.DeviceTokenAuthStepConfig
				    properties:
				      deviceTokenSettings:
				        ref: apply-device-settings
				  - id: apply-device-settings
				    displayName: Device Token Settings
				    type: com.taldezo.iam.flow.shared.application.configuration.devicetoken.DeviceTokenSettings
				    properties:
				      tokenDataProvider:
				        ref: token-data
				""" + TestServer.tokenData("h2-database");
	}

	/**
	 * Builds apply-<id>-app with an inline application id and flow whose steps are the given
	 * references in order; application("device", "apply-login") yields a one-step flow.
	 */
	private static String application(String id, String... steps) {
		StringBuilder flow = new StringBuilder("""
				  - id: apply-%1$s-app
				    displayName: Application %1$s
				    type: com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationConfig
				    properties:
				      applicationId:
				        type: com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig
				        properties:
				          applicationId: %1$s
				      authenticationFlow:
				        type: com.taldezo.iam.authentication.application.configuration.AuthenticationFlowConfig
				        properties:
				          steps:
				            - pluginList:
				""".formatted(id));
		// The sixteen-space indent puts each reference under the pluginList from the text block.
		for (String step : steps) {
			flow.append("                - ref: ").append(step).append('\n');
		}
		return flow.toString();
	}
}
