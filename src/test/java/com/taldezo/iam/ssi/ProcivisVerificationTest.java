/*
 * Runs the Loginapp against a separate stub wallet server process and drives three SSI flows end
 * to end: a verification step after the password, a passwordless login that names the user from a
 * presented credential, and an issuance that offers a credential after the password. start
 * launches the stub, registers the schemas and verifier DID that config refers to, then boots the
 * server and stores the test user. Each test then alternates between polling the Loginapp through
 * a Browser and acting as the wallet through wallet(). The static server, process and port are
 * shared by every test in the class.
 */
package com.taldezo.iam.ssi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.login.app.misc.config.Configuration;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.testsupport.TestServer;
import com.taldezo.iam.testsupport.TestServer.Browser;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SSI verification in the Loginapp's flow: after the password, the Loginapp asks the wallet server
 * stand-in of stubs/procivis-server for a proof and is polled through SsiAuthResource, as the
 * single-page application polls it. The test plays the wallet through the stand-in's /stub/ API
 * and enters past the licence check by its own activation of the module's configuration.
 */
class ProcivisVerificationTest {

	/**
	 * Static, so JUnit creates one folder before start runs and all tests share it; it is handed
	 * to TestServer.start and also receives the stub's log file.
	 */
	@TempDir
	static Path configRoot;

	private static TestServer server;
	/**
	 * The wallet server runs as a child JVM; stop destroys it.
	 */
	private static Process standIn;
	/**
	 * Chosen once in start and read both by config, which writes it into the service URL, and by
	 * wallet, so it must be set before TestServer.start is handed config.
	 */
	private static int walletPort;

	@BeforeAll
	static void start() throws Exception {
		walletPort = TestServer.freePort();
		// Runs the stub's single source file with the java launcher of the JVM running the tests;
		// the path is resolved against the working directory. The port and organisation id passed
		// here must match procivisUrl and organizationId in config. Output and errors go to a log
		// in configRoot.
		standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/procivis-server/ProcivisServer.java", String.valueOf(walletPort), "test-organisation")
				.redirectErrorStream(true).redirectOutput(new File(configRoot.toFile(), "stand-in.log")).start();
		// Waits until the stub accepts connections: a refused connection throws IOException and
		// counts as not ready yet, and try-with-resources closes each successful probe at once.
		TestServer.await(() -> {
			try (Socket probe = new Socket("127.0.0.1", walletPort)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		// The names registered here are the ones the configuration refers to: the Identity and
		// Login ID credential schemas, the Login and Passwordless proof schemas, and the DID set
		// as issuerVerifierDid. Each credential schema is registered ahead of the proof schema
		// that lists it.
		wallet("POST", "credential-schema", "{\"name\":\"Identity\",\"claims\":[{\"key\":\"given_name\"},{\"key\":\"family_name\"}]}");
		wallet("POST", "proof-schema", "{\"name\":\"Login\",\"inputs\":[{\"credentialSchema\":\"Identity\",\"claims\":[\"given_name\",\"family_name\"]}]}");
		wallet("POST", "did", "{\"did\":\"did:key:zTestVerifier\",\"name\":\"IAM\"}");
		wallet("POST", "credential-schema", "{\"name\":\"Login ID\",\"claims\":[{\"key\":\"username\"}]}");
		wallet("POST", "proof-schema", "{\"name\":\"Passwordless\",\"inputs\":[{\"credentialSchema\":\"Login ID\",\"claims\":[\"username\"]}]}");

		// The server starts only after the wallet server is set up. The user and password stored
		// next are the ones every password check uses, and that user's id is the username claim
		// the passwordless test presents.
		server = TestServer.start(configRoot, "loginapp", ProcivisVerificationTest::config, ParameterSpec.LOGINAPP_CLASSPATH)
				.awaitUnlicensed("loginapp");
		server.storeUser("alice", "Alice-Secret-1");
		// The condition passed here requires both an active configuration and a licensed Loginapp
		// configuration.
		server.license(Loginapp.LOGINAPP_CONFIG_IDENTIFIER, Configuration.getInstance(),
				() -> Config.isActive() && Configuration.getInstance().isLicensed(), "AirlockIAM");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		// Runs after server.stop; destroy asks the process to end and returns without waiting for
		// it.
		standIn.destroy();
	}

	@Test
	void aliceEndsHerLoginByPresentingHerIdentityFromHerWallet() throws Exception {
		// A fresh Browser per test gives each test its own flow against the shared server and
		// wallet server.
		Browser browser = new Browser(server.url("/auth/rest/public/authentication"));
		String proofRequest = passwordThenProofRequest(browser);
		// Before the wallet answers, the proof request is PENDING at the wallet server, and a poll
		// keeps returning the verification step instead of finishing the flow.
		assertEquals("PENDING", wallet("GET", "proof-request/" + proofRequest, null).get("state"));
		HttpResponse<String> pending = browser.post("/ssi/verification/poll", "{}");
		assertTrue(pending.body().contains("\"nextAuthStep\":\"SSI_PROOF_VERIFICATION_REQUIRED\""), pending.body());

		// Presents the Identity claims the Login proof schema asks for, issued by the one DID in
		// the step's trustedIssuers.
		wallet("POST", "proof-request/" + proofRequest + "/accept", """
				{"credentials": [{"credentialSchema": "Identity", "issuerDid": "did:key:zTrustedIssuer",
				                  "claims": {"given_name": "Ann", "family_name": "Lee"}}]}""");
		// This poll sees the accepted proof and ends the flow with 200.
		HttpResponse<String> verified = browser.post("/ssi/verification/poll", "{}");
		assertEquals(200, verified.statusCode(), verified.body());
		// The root page, fetched through the same Browser, must contain the user name, which shows
		// the flow finished for that browser.
		HttpResponse<String> session = browser.send(browser.request("/").GET());
		assertTrue(session.body().contains("alice"), session.body());
	}

	@Test
	void aCredentialOfAnIssuerTheStepDoesNotTrustFailsTheVerification() throws Exception {
		Browser browser = new Browser(server.url("/auth/rest/public/authentication"));
		String proofRequest = passwordThenProofRequest(browser);
		// The same claims as the first test, but issued by a DID absent from trustedIssuers, so
		// the poll must answer an error status whose body names SSI_VERIFICATION_FAILED.
		wallet("POST", "proof-request/" + proofRequest + "/accept", """
				{"credentials": [{"credentialSchema": "Identity", "issuerDid": "did:key:zSomeoneElse",
				                  "claims": {"given_name": "Ann", "family_name": "Lee"}}]}""");
		HttpResponse<String> failed = browser.post("/ssi/verification/poll", "{}");
		assertTrue(failed.statusCode() >= 400, failed.statusCode() + failed.body());
		assertTrue(failed.body().contains("SSI_VERIFICATION_FAILED"), failed.body());
	}

	@Test
	void aliceLogsInWithoutPasswordByPresentingTheLoginIdFromHerWallet() throws Exception {
		Browser browser = new Browser(server.url("/auth/rest/public/authentication"));
		// Access to the application ssi-login starts its flow, whose only step is the passwordless
		// proof request, so no password is ever sent.
		HttpResponse<String> access = browser.post("/applications/ssi-login/access", "{}");
		assertTrue(access.body().contains("\"nextAuthStep\":\"SSI_PROOF_VERIFICATION_REQUIRED\""), access.body());
		// The id follows the URL-encoded path separator %2F in the invitation link; the capture
		// stops at the closing quote or at an ampersand that starts the next query parameter.
		String proofRequest = find(access.body(), "\"invitationLink\":\"[^\"]*proof-request%2F([^\"&]+)\"");
		// The username claim is what the passwordless step reads through its userNameAttribute, so
		// this value decides which user the flow logs in.
		wallet("POST", "proof-request/" + proofRequest + "/accept", """
				{"credentials": [{"credentialSchema": "Login ID", "issuerDid": "did:key:zTrustedIssuer", "claims": {"username": "alice"}}]}""");
		HttpResponse<String> verified = browser.post("/ssi/verification/poll", "{}");
		assertEquals(200, verified.statusCode(), verified.body());
		assertTrue(browser.send(browser.request("/").GET()).body().contains("alice"));
	}

	@Test
	void afterHerPasswordAliceIsIssuedHerLoginIdAndHerWalletsRefusalFailsTheIssuance() throws Exception {
		// Runs the issuance flow twice, once accepting and once refusing the offer, each time with
		// a fresh Browser and a new offer.
		for (boolean accepted : new boolean[] {true, false}) {
			Browser browser = new Browser(server.url("/auth/rest/public/authentication"));
			// Access alone is answered with 401; the password check that follows moves the flow on
			// to credential acceptance.
			assertEquals(401, browser.post("/applications/ssi-issue/access", "{}").statusCode());
			HttpResponse<String> password = browser.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
			assertTrue(password.body().contains("\"nextAuthStep\":\"SSI_CREDENTIAL_ACCEPTANCE_REQUIRED\""), password.body());
			// Unlike the proof request pattern, this capture also stops at %, so only the id right
			// after credential%2F is kept even when more encoded characters follow it in the link.
			String credential = find(password.body(), "\"invitationLink\":\"[^\"]*credential%2F([^\"&%]+)");
			// The offer must carry the username attribute filled with the user id, which the
			// username mapping takes from the user identity value map under the key user-id.
			assertEquals(Map.of("username", "alice"), wallet("GET", "credential/" + credential + "/offer", null).get("claims"));
			// Until the wallet answers, the issuance poll stays at credential acceptance.
			assertTrue(browser.post("/ssi/issuance/poll", "{}").body().contains("SSI_CREDENTIAL_ACCEPTANCE_REQUIRED"));

			wallet("POST", "credential/" + credential + (accepted ? "/accept" : "/reject"), "{}");
			HttpResponse<String> issued = browser.post("/ssi/issuance/poll", "{}");
			// Acceptance ends the flow with 200; refusal answers 403, and only then does the body
			// name SSI_ISSUANCE_FAILED.
			assertEquals(accepted ? 200 : 403, issued.statusCode(), issued.body());
			assertEquals(!accepted, issued.body().contains("SSI_ISSUANCE_FAILED"), issued.body());
			// the step stores the credential for alice as it offers it
			assertEquals("alice", server.value("SELECT user_id FROM verifiable_credential WHERE credential_id = ?", credential));
		}
	}

	/**
	 * Returns the first capture group of the first match and fails the test, showing the whole
	 * text, when nothing matches; the regex must contain at least one group, or group(1) throws.
	 */
	private static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(matcher.find(), text);
		return matcher.group(1);
	}

	/**
	 * Logs alice in with her password and answers the id of the proof request that the SSI step
	 * then makes, read from the invitation link it hands to the wallet.
	 */
	private static String passwordThenProofRequest(Browser browser) throws Exception {
		HttpResponse<String> password = browser.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		assertTrue(password.body().contains("\"nextAuthStep\":\"SSI_PROOF_VERIFICATION_REQUIRED\""), password.body());
		// The same pattern the passwordless test gives to find: the id after proof-request%2F,
		// ending at the closing quote or an ampersand.
		Matcher link = Pattern.compile("\"invitationLink\":\"[^\"]*proof-request%2F([^\"&]+)\"").matcher(password.body());
		assertTrue(link.find(), password.body());
		return link.group(1);
	}

	/**
	 * The Loginapp section of the example configuration on the test's database, with an SSI
	 * verification step after the password.
	 */
	private static String config(String jdbcUrl) {
		String loginapp = TestServer.exampleSection("  - id: loginapp\n", "InMemoryStateRepositoryConfig\n");
		// Puts the SSI step right after the password step of the default flow. replaceFirst
		// changes nothing if the anchor differs by a single space, and then the step is silently
		// missing and the tests fail on nextAuthStep instead.
		loginapp = loginapp.replaceFirst("            - ref: loginapp-password-step\n",
				"            - ref: loginapp-password-step\n            - ref: loginapp-ssi-step\n");
		// Registers the ssi-login and ssi-issue target applications right after the default
		// application, using the example's own YAML indentation so the new key sits beside
		// defaultApplication.
		loginapp = loginapp.replaceFirst("      defaultApplication:\n        ref: loginapp-default-application\n",
				"      defaultApplication:\n        ref: loginapp-default-application\n"
				+ "      applications:\n        - pluginList:\n            - ref: loginapp-ssi-login\n            - ref: loginapp-ssi-issue\n");
		// The header is formatted with the database URL. The text block's entries keep two leading
		// spaces so they continue the section's plugin list. Its only format specifier, %d in
		// procivisUrl, receives walletPort, so any literal percent sign added later must be
		// written as %%.
		return TestServer.H2_HEADER.formatted(jdbcUrl) + loginapp + """
				  - id: loginapp-ssi-step
				    displayName: Loginapp SSI Verification
				    type: com.taldezo.iam.ssi.application.configuration.step.SsiVerificationStepConfig
				    properties:
				      service:
				        ref: loginapp-procivis
				      proofSchemaName: Login
				      claims:
				        - pluginList:
				            - ref: loginapp-ssi-identity
				  - id: loginapp-ssi-identity
				    displayName: Loginapp SSI Identity Claim
				    type: com.taldezo.iam.ssi.application.configuration.SsiClaimConfig
				    properties:
				      credentialSchemaName: Identity
				      trustedIssuers:
				        - valueList:
				            - "did:key:zTrustedIssuer"
				      requestedAttributes:
				        - pluginList:
				            - ref: loginapp-ssi-given-name
				            - ref: loginapp-ssi-family-name
				  - id: loginapp-ssi-given-name
				    displayName: Loginapp SSI Given Name
				    type: com.taldezo.iam.ssi.application.configuration.SsiAttributeConfig
				    properties:
				      name: given_name
				      providerKey: firstname
				  - id: loginapp-ssi-family-name
				    displayName: Loginapp SSI Family Name
				    type: com.taldezo.iam.ssi.application.configuration.SsiAttributeConfig
				    properties:
				      name: family_name
				      providerKey: lastname
				  - id: loginapp-ssi-login
				    displayName: Loginapp SSI Login Application
				    type: com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationConfig
				    properties:
				      applicationId:
				        ref: loginapp-ssi-login-id
				      authenticationFlow:
				        ref: loginapp-ssi-login-flow
				  - id: loginapp-ssi-login-id
				    displayName: Loginapp Application ID ssi-login
				    type: com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig
				    properties:
				      applicationId: ssi-login
				  - id: loginapp-ssi-login-flow
				    displayName: Loginapp SSI Passwordless Flow
				    type: com.taldezo.iam.authentication.application.configuration.AuthenticationFlowConfig
				    properties:
				      steps:
				        - pluginList:
				            - ref: loginapp-ssi-passwordless-step
				  - id: loginapp-ssi-passwordless-step
				    displayName: Loginapp SSI Passwordless
				    type: com.taldezo.iam.ssi.application.configuration.step.SsiPasswordlessAuthenticationStepConfig
				    properties:
				      service:
				        ref: loginapp-procivis
				      proofSchemaName: Passwordless
				      credentialSchemaName: Login ID
				      trustedIssuers:
				        - valueList:
				            - "did:key:zTrustedIssuer"
				      userNameAttribute:
				        ref: loginapp-ssi-username
				  - id: loginapp-ssi-username
				    displayName: Loginapp SSI Username
				    type: com.taldezo.iam.ssi.application.configuration.SsiAttributeConfig
				    properties:
				      name: username
				      providerKey: username
				  - id: loginapp-ssi-issue
				    displayName: Loginapp SSI Issuance Application
				    type: com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationConfig
				    properties:
				      applicationId:
				        ref: loginapp-ssi-issue-id
				      authenticationFlow:
				        ref: loginapp-ssi-issue-flow
				  - id: loginapp-ssi-issue-id
				    displayName: Loginapp Application ID ssi-issue
				    type: com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig
				    properties:
				      applicationId: ssi-issue
				  - id: loginapp-ssi-issue-flow
				    displayName: Loginapp SSI Issuance Flow
				    type: com.taldezo.iam.authentication.application.configuration.AuthenticationFlowConfig
				    properties:
				      steps:
				        - pluginList:
				            - ref: loginapp-password-step
				            - ref: loginapp-ssi-issuance-step
				  - id: loginapp-ssi-issuance-step
				    displayName: Loginapp SSI Issuance
				    type: com.taldezo.iam.ssi.application.configuration.step.SsiPersistedIssuanceStepConfig
				    properties:
				      service:
				        ref: loginapp-procivis
				      credentialSchemaName: Login ID
				      valueProviders:
				        - pluginList:
				            - ref: loginapp-ssi-user-identity
				      attributeMappings:
				        - pluginList:
				            - ref: loginapp-ssi-username-mapping
				      vcRepositoryConfig:
				        ref: loginapp-ssi-vcs
				  - id: loginapp-ssi-user-identity
				    displayName: Loginapp SSI User Identity
				    type: com.taldezo.iam.flow.shared.application.configuration.valueprovider.UserIdentityValueMapProviderConfig
				  - id: loginapp-ssi-username-mapping
				    displayName: Loginapp SSI Username Mapping
				    type: com.taldezo.iam.ssi.application.configuration.SsiAttributeMapping
				    properties:
				      attributeName: username
				      valueMapKey: user-id
				  - id: loginapp-ssi-vcs
				    displayName: Loginapp SSI Verifiable Credentials
				    type: com.taldezo.iam.ssi.application.configuration.VerifiableCredentialsRepositoryConfig
				    properties:
				      sqlDataSource:
				        ref: h2-database
				  - id: loginapp-procivis
				    displayName: Loginapp Procivis
				    type: com.taldezo.iam.ssi.application.configuration.procivis.ProcivisCoreSsiServiceConfig
				    properties:
				      procivisUrl: "http://127.0.0.1:%d"
				      organizationId: test-organisation
				      issuerVerifierDid: "did:key:zTestVerifier"
				      httpClient:
				        ref: loginapp-procivis-http
				  - id: loginapp-procivis-http
				    displayName: Loginapp Procivis HTTP Client
				    type: com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig
				    properties:
				      connectTimeout: 5
				      readTimeout: 5
				""".formatted(walletPort);
	}

	/** A call to the stand-in's /stub/ API, which sets it up and plays the user's wallet. */
	private static Map<?, ?> wallet(String method, String path, String body) throws Exception {
		// A new HttpClient for each call; a null body sends none, as for the GET calls, and the
		// JSON content type is set either way.
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + walletPort + "/stub/" + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
		// Any answer other than 200 fails the test at once, with the response body as message.
		assertEquals(200, response.statusCode(), response.body());
		// The answer is read as a JSON object into a Map, so callers take fields such as state or
		// claims by key.
		return new ObjectMapper().readValue(response.body(), Map.class);
	}
}
