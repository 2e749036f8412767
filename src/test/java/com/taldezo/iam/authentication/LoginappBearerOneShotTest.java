/*
 * Starts one server from generated configuration whose one-shot authentication reads a bearer
 * token from the request and checks it against the "demo" authorization server, then drives that
 * server over HTTP. start sets redirectUri and keystore before it hands config to
 * TestServer.start, because config reads both. config in turn assigns moduleUrl, which the
 * authorize, token and revoke calls use later. The test gets a token through the authorization
 * code flow with PKCE, presents it to the one-shot endpoint, revokes it with the client's
 * credentials and presents it again. All state is static and lives from start to stop.
 */
package com.taldezo.iam.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.login.app.misc.config.Configuration;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.testsupport.Devices;
import com.taldezo.iam.testsupport.OAuth2Servers;
import com.taldezo.iam.testsupport.TestServer;
import com.taldezo.iam.testsupport.TestServer.Browser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With a bearer token: the legacy one-shot servlet, behind the Loginapp's gateway settings, authenticates a
 * request by an access token that the Loginapp's own authorization server "demo" issued, until the client revokes it.
 */
class LoginappBearerOneShotTest {

	/**
	 * PKCE code verifier, sent only in the token request, while accessToken derives its challenge
	 * from it; at 52 characters it is within PKCE's range of 43 to 128.
	 */
	private static final String VERIFIER = "verifier-0123456789-0123456789-0123456789-0123456789";

	@TempDir
	static Path configRoot;

	private static TestServer server;
	private static String moduleUrl;
	private static String redirectUri;
	private static Path keystore;

	@BeforeAll
	static void start() throws Exception {
		// A free loopback port gives the client's redirect URI, which config puts in for
		// REDIRECT_URI and EXTERNAL; the test starts no listener on it and takes the code from the
		// X-Forward-URL header instead.
		redirectUri = "http://127.0.0.1:" + TestServer.freePort() + "/cb";
		// The signing keystore is created under instances/test before start, because config writes
		// its path in place of KEYSTORE.
		keystore = OAuth2Servers.signingKeystore(Files.createDirectories(configRoot.resolve("instances/test")));
		server = TestServer.start(configRoot, "loginapp", LoginappBearerOneShotTest::config, ParameterSpec.LOGINAPP_CLASSPATH)
				.awaitUnlicensed("loginapp");
		server.storeUser("alice", "Alice-Secret-1");
		server.license(Loginapp.LOGINAPP_CONFIG_IDENTIFIER, Configuration.getInstance(),
				() -> Config.isActive() && Configuration.getInstance().isLicensed(),
				"AirlockIAM", "OAuthServer", "OAuthTokenExchange", "TechClientRegistration", "TechClients");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	@Test
	void aBearerAccessTokenOfTheLoginappAuthenticatesAOneShotRequestUntilItIsRevoked() throws Exception {
		String accessToken = accessToken();
		// The first call must succeed and set a username cookie for alice, which shows that the
		// token was mapped to her.
		HttpResponse<String> granted = oneShot(accessToken);
		assertEquals(200, granted.statusCode(), granted.body());
		// The match is by prefix, so any cookie attributes after the value do not affect it.
		assertTrue(granted.headers().allValues("Set-Cookie").stream().anyMatch(cookie -> cookie.startsWith("username=alice")),
				granted.headers().toString());

		// Revocation goes to demo's revoke endpoint with the client's Basic credentials and the
		// token as a form field.
		HttpResponse<String> revoked = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(moduleUrl
				+ "/rest/oauth2/authorization-servers/demo/revoke")).header("Authorization", clientCredentials())
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("token=" + accessToken))
				.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, revoked.statusCode(), revoked.body());
		HttpResponse<String> refused = oneShot(accessToken);
		// The same token must now get 401, so a check that reused the first outcome would fail
		// here.
		assertEquals(401, refused.statusCode(), refused.body());
	}

	/** The gateway's request to the one-shot servlet for https://api.example/accounts, with the client's bearer token. */
	private static HttpResponse<String> oneShot(String accessToken) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.url("/auth/oneshot")))
				.header("Cookie", "AL_ENV_SERVER_NAME=api.example; AL_ENV_SERVER_PORT=443; AL_ENV_HTTPS=on; AL_ENV_SERVER_REQUEST=%2Faccounts")
				.header("Authorization", "Bearer " + accessToken).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** Alice's access token from the authorization code flow with PKCE of the client "demo-client". */
	private static String accessToken() throws Exception {
		// S256 challenge: the unpadded base64url form of the SHA-256 of the verifier's ASCII
		// bytes, 43 characters for the 32-byte digest.
		String challenge = Base64.getUrlEncoder().withoutPadding()
				.encodeToString(MessageDigest.getInstance("SHA-256").digest(VERIFIER.getBytes(StandardCharsets.US_ASCII)));
		// The redirect URI is URL-encoded inside the query, and the same query string is used both
		// in the authorize URL and as the JSON queryString below.
		String query = "response_type=code&client_id=demo-client&redirect_uri=" + encode(redirectUri)
				+ "&scope=openid%20profile&state=state-1&nonce=nonce-1&code_challenge=" + challenge + "&code_challenge_method=S256";
		Browser browser = new Browser(moduleUrl + "/rest/public/authentication");
		// The plain authorize request must answer with a 302 redirect, not a code.
		assertEquals(302, browser.send(HttpRequest.newBuilder(URI.create(moduleUrl + "/oauth2/v3/demo/authorize?" + query))).statusCode());
		// Posting the same query as JSON to the REST authorize endpoint comes before the password
		// check on the same Browser; its response is not checked.
		browser.post("/oauth2/authorization-servers/demo/authorize", "{\"queryString\":\"" + query + "\"}");
		HttpResponse<String> login = browser.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		String code = login.headers().firstValue("X-Forward-URL").orElseThrow().replaceAll(".*[?&]code=([^&]+).*", "$1");
		// The token request must repeat the redirect URI and send the verifier whose hash went out
		// as the challenge, with the client authenticated by Basic credentials.
		HttpResponse<String> token = browser.send(HttpRequest.newBuilder(URI.create(moduleUrl + "/rest/oauth2/authorization-servers/demo/token"))
				.header("Authorization", clientCredentials()).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("grant_type=authorization_code&code=" + code + "&redirect_uri="
						+ encode(redirectUri) + "&code_verifier=" + VERIFIER)));
		assertEquals(200, token.statusCode(), token.body());
		// Takes the access_token string value from the JSON body, allowing whitespace around the
		// colon.
		return token.body().replaceAll(".*\"access_token\"\\s*:\\s*\"([^\"]+)\".*", "$1");
	}

	private static String clientCredentials() {
		// Client ID and secret are joined by a colon for Basic authorization; the ID is the
		// demo-client named in the authorize query.
		return TestServer.basic("demo-client:demo-client-secret-0123456789abcdef");
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * The Loginapp with the tests' authorization servers, Loginapp gateway settings and a legacy one-shot target
	 * application that takes the bearer token as an access token of "demo" and puts the user name in a cookie.
	 */
	private static String config(String jdbcUrl) {
		// moduleUrl is set here rather than in start, so it is only known once config has run; the
		// test reads it after that.
		moduleUrl = OAuth2Servers.moduleUrl(configRoot);
		// Replaces the gateway settings reference with an inline gateway config and adds a
		// oneShotAuthentication reference to the bearer-oneshot plugin appended below. The match
		// text includes the exact indentation, and String.replace changes nothing if it is not
		// found.
		String loginapp = OAuth2Servers.loginapp()
				.replace("      gatewaySettings:\n        ref: loginapp-microgateway\n", """
						      gatewaySettings:
						        type: com.taldezo.iam.login.application.configuration.gateway.LoginappGatewayConfig
						      oneShotAuthentication:
						        ref: bearer-oneshot
						""");
		// Placeholders are replaced in turn: ISSUER with the module URL plus /demo, REDIRECT_URI
		// and EXTERNAL with the redirect URI, KEYSTORE with the keystore path, MODULE_URL with the
		// module URL, and CLIENT_KEY with a PEM of a fresh EC public key. In urlPattern, the text
		// block turns four backslashes into two and the YAML double quotes turn those into one, so
		// the regex escapes the dot in api.example.
		return TestServer.H2_HEADER.formatted(jdbcUrl) + loginapp.replace("ISSUER", moduleUrl + "/demo").replace("REDIRECT_URI", redirectUri)
				.replace("KEYSTORE", keystore.toString()).replace("MODULE_URL", moduleUrl).replace("EXTERNAL", redirectUri)
				.replace("CLIENT_KEY", OAuth2Servers.publicKeyPem(Devices.ecKeyPair().getPublic())) + """
				  - id: bearer-oneshot
				    displayName: Bearer One-Shot
				    type: com.taldezo.iam.login.app.misc.configuration.oneshot.OneShotAuthenticationConfig
				    properties:
				      defaultTargetApplication:
				        type: com.taldezo.iam.login.app.misc.configuration.oneshot.OneShotTargetApplicationConfig
				        properties:
				          urlPattern: "https://api\\\\.example/.*"
				          credentialExtractorFactory:
				            type: com.taldezo.iam.login.app.misc.oneshot.impl.BearerTokenHttpHeaderExtractorConfig
				          authenticator:
				            type: com.taldezo.iam.login.app.application.configuration.oauth.OAuth2AccessTokenAuthenticatorConfig
				            properties:
				              authorizationServerReference:
				                ref: loginapp-oauth2-as-demo-identifier
				          identityPropagator:
				            type: com.taldezo.iam.core.misc.impl.sso.UsernameCookieIdentityPropagator
				""";
	}
}
