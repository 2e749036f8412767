/*
 * Runs one end-to-end FIDO scenario against a test server started once for the class. alice enrols
 * a key after her password, then logs in with it in a second session, and a third session that
 * signs with another key is refused. The test plays the authenticator itself: attestation() and
 * assertion() take the challenge from the server's options through clientData() and assemble the
 * binary data with concat(), text() and sha256(). config() and application() build the server
 * configuration, with one target application per FIDO step, each placed after the password step.
 */
package com.taldezo.iam.authentication;

import static com.taldezo.iam.testsupport.Devices.coordinate;
import static com.taldezo.iam.testsupport.Devices.ecKeyPair;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.login.app.misc.config.Configuration;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.testsupport.TestServer;
import com.taldezo.iam.testsupport.TestServer.Browser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FIDO registration and login through the Loginapp's FIDO REST resources, with a software
 * authenticator of the test (attestation "none", an EC P-256 key, relying party localhost).
 */
class LoginappFidoTest {

	/**
	 * One encoder for every binary field in the JSON sent to the server: the URL-safe alphabet
	 * without '=' padding.
	 */
	private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
	/**
	 * The same credential id is presented at registration and in both login attempts, so the
	 * intruder is refused for its signature and not for an unknown id. Its 21 bytes are written as
	 * the low byte of a two-byte length in authData, so the id must stay under 256 bytes.
	 */
	private static final byte[] CREDENTIAL_ID = "loginapp-key-of-alice".getBytes(StandardCharsets.UTF_8);

	/**
	 * The field is static, so JUnit creates one directory for the whole class; it is passed to
	 * TestServer.start as the configuration root.
	 */
	@TempDir
	static Path configRoot;

	private static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		// config is passed as a method reference, so the YAML is built from the JDBC URL that the
		// server supplies.
		server = TestServer.start(configRoot, "loginapp", LoginappFidoTest::config, ParameterSpec.LOGINAPP_CLASSPATH)
				.awaitUnlicensed("loginapp");
		// alice must exist before any flow runs, and all three phases use this password.
		server.storeUser("alice", "Alice-Secret-1");
		// The lambda reports whether the Loginapp configuration is active and licensed; the
		// features granted include FIDO besides the base one.
		server.license(Loginapp.LOGINAPP_CONFIG_IDENTIFIER, Configuration.getInstance(),
				() -> Config.isActive() && Configuration.getInstance().isLicensed(), "AirlockIAM", "FIDO");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Registration, login and refusal share the server and the user, so they run in this order in
	 * one test: the login phase needs the key that the registration phase stores.
	 */
	@Test
	void registersAKeyAfterThePasswordThenLogsInWithItAndRefusesAnotherKeysSignature() throws Exception {
		// One key pair is used throughout: its public half is registered and its private half
		// signs the legitimate login.
		KeyPair key = ecKeyPair();
		Browser enrolment = browser();
		// The unauthenticated access answers 401 and selects the fido-enroll flow for this
		// browser; every later call acts on that flow.
		assertEquals(401, enrolment.post("/applications/fido-enroll/access", "{}").statusCode());
		HttpResponse<String> password = enrolment.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		// The password step passes, and the next step of the fido-enroll flow asks for its
		// registration challenge.
		assertTrue(password.body().contains("\"nextAuthStep\":\"FIDO_REGISTRATION_CHALLENGE_RETRIEVAL_REQUIRED\""), password.body());
		// The response carries the creation options, and attestation() copies their challenge into
		// the client data.
		HttpResponse<String> creation = enrolment.post("/fido/registration/challenge/retrieve", "{\"displayName\":\"My Key\"}");
		assertEquals(200, creation.statusCode(), creation.body());
		HttpResponse<String> registered = enrolment.post("/fido/registration/attestation-response/check", attestation(creation.body(), key));
		assertEquals(200, registered.statusCode(), registered.body());
		// A body without nextAuthStep means the flow has no step left.
		assertTrue(!registered.body().contains("nextAuthStep"), registered.body());

		Browser login = browser();
		assertEquals(401, login.post("/applications/fido-login/access", "{}").statusCode());
		HttpResponse<String> afterPassword = login.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		assertTrue(afterPassword.body().contains("\"nextAuthStep\":\"FIDO_AUTHENTICATION_CHALLENGE_RETRIEVAL_REQUIRED\""), afterPassword.body());
		// A new challenge is issued for this session, so the registration challenge would not
		// match it.
		HttpResponse<String> request = login.post("/fido/challenge/retrieve", "{}");
		assertEquals(200, request.statusCode(), request.body());
		// The assertion is signed with the private half of the key registered above, under the
		// same credential id.
		HttpResponse<String> authenticated = login.post("/fido/assertion-response/check", assertion(request.body(), key.getPrivate()));
		assertEquals(200, authenticated.statusCode(), authenticated.body());
		assertTrue(login.get("/").body().contains("alice"));

		// The intermediate responses are not checked, because this phase only needs the flow to
		// reach the assertion check.
		Browser intruder = browser();
		intruder.post("/applications/fido-login/access", "{}");
		intruder.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		// A freshly generated key signs a valid challenge under the registered credential id, so
		// only the key differs. The server answers 403 with an error code that starts with FIDO_.
		HttpResponse<String> refused = intruder.post("/fido/assertion-response/check",
				assertion(intruder.post("/fido/challenge/retrieve", "{}").body(), ecKeyPair().getPrivate()));
		assertEquals(403, refused.statusCode(), refused.body());
		assertTrue(refused.body().contains("\"code\":\"FIDO_"), refused.body());
	}

	/** The authenticator's answer to a creation challenge: attestation "none" with the new key. */
	private static String attestation(String creationOptions, KeyPair key) throws Exception {
		// Each coordinate is preceded by a length byte of 32, so coordinate() must give exactly 32
		// bytes. The whole key structure is 10 + 32 + 3 + 32 = 77 bytes.
		ECPublicKey pub = (ECPublicKey) key.getPublic();
		byte[] cose = concat(new byte[] {(byte) 0xA5, 1, 2, 3, 0x26, 0x20, 1, 0x21, 0x58, 32}, coordinate(pub.getW().getAffineX()),
				new byte[] {0x22, 0x58, 32}, coordinate(pub.getW().getAffineY()));
		// The first 32 bytes are the SHA-256 of the relying party id, which must equal
		// relyingPartyId localhost in config(). The total length is 32 + 5 + 16 + 2 + 21 + 77 =
		// 153 bytes.
		byte[] authData = concat(sha256("localhost".getBytes(StandardCharsets.UTF_8)), new byte[] {0x45, 0, 0, 0, 0}, new byte[16],
				new byte[] {0, (byte) CREDENTIAL_ID.length}, CREDENTIAL_ID, cose);
		// The length of authData goes into the single byte after 0x58. That byte holds 153 here,
		// but it would wrap for data of 256 bytes or more.
		byte[] attestationObject = concat(new byte[] {(byte) 0xA3}, text("fmt"), text("none"), text("attStmt"), new byte[] {(byte) 0xA0},
				text("authData"), new byte[] {0x58, (byte) authData.length}, authData);
		// clientDataJSON goes through json(), so the client data text arrives as one escaped JSON
		// string inside the hand-built JSON.
		return "{\"publicKeyCredential\":{\"id\":\"" + B64.encodeToString(CREDENTIAL_ID) + "\",\"type\":\"public-key\",\"response\":{"
				+ "\"clientDataJSON\":" + json(clientData("webauthn.create", creationOptions)) + ",\"attestationObject\":\""
				+ B64.encodeToString(attestationObject) + "\",\"transports\":[\"usb\"]}}}";
	}

	/** The authenticator's answer to a login challenge, signed with the given key. */
	private static String assertion(String requestOptions, PrivateKey key) throws Exception {
		// The client data is built once and reused, because the exact string sent as
		// clientDataJSON is the one hashed into the signed data.
		String clientData = clientData("webauthn.get", requestOptions);
		// The authenticator data is the 32-byte relying party hash plus five bytes, 37 bytes in
		// all; unlike at registration, it carries no key and no credential id.
		byte[] authenticatorData = concat(sha256("localhost".getBytes(StandardCharsets.UTF_8)), new byte[] {0x05, 0, 0, 0, 1});
		// SHA256withECDSA hashes its input with SHA-256 and yields a DER-encoded signature.
		Signature signature = Signature.getInstance("SHA256withECDSA");
		signature.initSign(key);
		// The signed data is the authenticator data followed by the SHA-256 of the client data's
		// UTF-8 bytes.
		signature.update(concat(authenticatorData, sha256(clientData.getBytes(StandardCharsets.UTF_8))));
		return "{\"publicKeyCredential\":{\"id\":\"" + B64.encodeToString(CREDENTIAL_ID) + "\",\"type\":\"public-key\",\"response\":{"
				+ "\"clientDataJSON\":" + json(clientData) + ",\"authenticatorData\":\"" + B64.encodeToString(authenticatorData)
				+ "\",\"signature\":\"" + B64.encodeToString(signature.sign()) + "\"}}}";
	}

	private static String clientData(String type, String options) {
		Matcher challenge = Pattern.compile("\"challenge\":\"([^\"]+)\"").matcher(options);
		assertTrue(challenge.find(), options);
		return "{\"type\":\"%s\",\"challenge\":\"%s\",\"origin\":\"https://localhost\"}".formatted(type, challenge.group(1));
	}

	/**
	 * Jackson turns the text into a JSON string literal, adding quotes and escaping the inner
	 * quotes and backslashes.
	 */
	private static String json(String value) throws Exception {
		return new ObjectMapper().writeValueAsString(value);
	}

	/**
	 * The header byte ORs the length into the low five bits of 0x60, so only strings of up to 31
	 * characters keep their length; for example, "fmt" gives 0x63. The length counts chars, which
	 * equals the UTF-8 byte count only for ASCII text such as the strings used here.
	 */
	private static byte[] text(String s) {
		return concat(new byte[] {(byte) (0x60 | s.length())}, s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Each call uses a new digest, so calls share no state, and the result is always 32 bytes.
	 */
	private static byte[] sha256(byte[] data) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(data);
	}

	/**
	 * The parts are written in argument order, and an empty array adds nothing.
	 */
	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.writeBytes(part);
		}
		return out.toByteArray();
	}

	/**
	 * Each call creates a new Browser rooted at the public authentication REST path, so the paths
	 * in the test are relative to that root.
	 */
	private static Browser browser() {
		return new Browser(server.url("/auth/rest/public/authentication"));
	}

	/** The Loginapp of the example with two applications: FIDO registration, and FIDO login, each after the password. */
	private static String config(String jdbcUrl) {
		// The Loginapp section is cut out of the example between the two markers. The replace
		// finds the defaultApplication block by its exact text, indentation included, and appends
		// the applications list after it; if that text differs, nothing is replaced and both
		// applications stay unreferenced.
		String loginapp = TestServer.exampleSection("  - id: loginapp\n", "InMemoryStateRepositoryConfig\n").replace("""
				      defaultApplication:
				        ref: loginapp-default-application
				""", """
				      defaultApplication:
				        ref: loginapp-default-application
				      applications:
				        - pluginList:
				            - ref: fido-enroll-app
				            - ref: fido-login-app
				""");
		// The FIDO settings use relyingPartyId localhost, the name whose hash starts authData in
		// attestation() and assertion(). They also refer to the no-attestation verifier plugin.
		return TestServer.H2_HEADER.formatted(jdbcUrl) + loginapp + application("enroll", "FidoRegistrationStepConfig")
				+ application("login", "FidoAuthenticationStepConfig") + """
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
				        ref: h2-database
				  - id: fido-no-attestation
				    displayName: No Attestation Verification
				    type: com.taldezo.iam.factor.application.configuration.fido.FidoNoAttestationVerificationConfig
				""";
	}

	/**
	 * Only a step type that starts with FidoRegistration gets the first package; any other type,
	 * here FidoAuthenticationStepConfig, gets the second.
	 */
	private static String application(String id, String stepType) {
		String stepPackage = stepType.startsWith("FidoRegistration") ? "com.taldezo.iam.flow.shared.application.configuration.step"
				: "com.taldezo.iam.authentication.application.configuration.fido";
		// %1$s gives fido-enroll-app and fido-login-app, the ids referenced from the Loginapp
		// section, and the application ids fido-enroll and fido-login used in
		// /applications/…/access. %2$s.%3$s forms the step's full type, and each flow runs the
		// password step before the FIDO step.
		return """
				  - id: fido-%1$s-app
				    displayName: FIDO Application %1$s
				    type: com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationConfig
				    properties:
				      applicationId:
				        ref: fido-%1$s-id
				      authenticationFlow:
				        ref: fido-%1$s-flow
				  - id: fido-%1$s-id
				    displayName: FIDO Application ID %1$s
				    type: com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig
				    properties:
				      applicationId: fido-%1$s
				  - id: fido-%1$s-flow
				    displayName: FIDO Flow %1$s
				    type: com.taldezo.iam.authentication.application.configuration.AuthenticationFlowConfig
				    properties:
				      steps:
				        - pluginList:
				            - ref: loginapp-password-step
				            - ref: fido-%1$s-step
				  - id: fido-%1$s-step
				    displayName: FIDO Step %1$s
				    type: %2$s.%3$s
				    properties:
				      fidoSettings:
				        ref: fido-settings
				""".formatted(id, stepPackage, stepType);
	}
}
