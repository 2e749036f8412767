package com.taldezo.iam.oauth2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.login.app.misc.config.Configuration;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.testsupport.TestServer;
import com.taldezo.iam.testsupport.TestServer.Browser;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The OAuth 2.0 / OpenID Connect authorization server "demo" of the Loginapp, started as
 * LoginappTest starts it, with the authorization server added to the Loginapp section of the
 * example configuration, and called through the Loginapp's own OAuth2 REST applications. The
 * servers "jwt", "public" and "mtls" beside it authenticate their clients by private_key_jwt, not
 * at all and by the client certificate that the gateway forwards. A small HTTP server of the test
 * plays the partners: the external token issuer (discovery and JWKS) and the relying party's
 * back-channel logout URI. The tests enter past the licence check by the test's own activation of
 * the module's configuration.
 */
class OAuth2AuthorizationServerTest {

	private static final String AS = "demo";
	private static final String CLIENT_ID = "demo-client";
	private static final String CLIENT_SECRET = "demo-client-secret-0123456789abcdef";
	private static final String VERIFIER = "verifier-0123456789-0123456789-0123456789-0123456789";
	private static final LinkedBlockingQueue<String> LOGOUT_TOKENS = new LinkedBlockingQueue<>();

	@TempDir
	static Path configRoot;

	private static TestServer server;
	private static String moduleUrl;
	private static String redirectUri;
	private static Path keystore;
	private static String authorizationQuery;
	/** The key of the private_key_jwt client, and the external issuer's signing key. */
	private static RSAKey clientKey;
	private static HttpServer partner;
	private static String externalIssuer;

	@BeforeAll
	static void start() throws Exception {
		redirectUri = "http://127.0.0.1:" + TestServer.freePort() + "/cb";
		String challenge = Base64.getUrlEncoder().withoutPadding()
				.encodeToString(MessageDigest.getInstance("SHA-256").digest(VERIFIER.getBytes(StandardCharsets.US_ASCII)));
		authorizationQuery = "response_type=code&client_id=" + CLIENT_ID + "&redirect_uri=" + encode(redirectUri)
				+ "&scope=openid%20profile&state=state-1&nonce=nonce-1&code_challenge=" + challenge + "&code_challenge_method=S256";
		keystore = signingKeystore(Files.createDirectories(configRoot.resolve("instances/test")));
		clientKey = new RSAKeyGenerator(2048).keyID("client-key").generate();
		partner = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		externalIssuer = "http://127.0.0.1:" + partner.getAddress().getPort();
		serve("/.well-known/openid-configuration", "{\"issuer\":\"" + externalIssuer + "\",\"jwks_uri\":\"" + externalIssuer + "/jwks\","
				+ "\"authorization_endpoint\":\"" + externalIssuer + "/authorize\",\"response_types_supported\":[\"code\"],"
				+ "\"subject_types_supported\":[\"public\"],\"id_token_signing_alg_values_supported\":[\"RS256\"]}");
		serve("/jwks", new JWKSet(clientKey.toPublicJWK()).toString());
		partner.createContext("/logout", exchange -> {
			LOGOUT_TOKENS.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		partner.start();
		server = TestServer.start(configRoot, "loginapp", OAuth2AuthorizationServerTest::config, ParameterSpec.LOGINAPP_CLASSPATH)
				.awaitUnlicensed("loginapp");
		server.storeUser("alice", "Alice-Secret-1");
		server.license(Loginapp.LOGINAPP_CONFIG_IDENTIFIER, Configuration.getInstance(),
				() -> Config.isActive() && Configuration.getInstance().isLicensed(),
				"AirlockIAM", "OAuthServer", "OAuthTokenExchange", "TechClientRegistration", "TechClients");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		partner.stop(0);
	}

	@Test
	void discoveryAndJwksDescribeTheServerAndItsSigningKey() throws Exception {
		Browser client = browser();
		HttpResponse<String> discovery = client.send(oauth2("/.well-known/openid-configuration"));
		assertEquals(200, discovery.statusCode(), discovery.body());
		String metadata = discovery.body().replace("\\/", "/");
		assertTrue(metadata.contains("\"issuer\":\"" + issuer() + "\""), metadata);
		assertTrue(metadata.contains("\"jwks_uri\":\"" + moduleUrl + "/rest/oauth2/authorization-servers/demo/jwks\""), metadata);

		HttpResponse<String> jwks = client.send(oauth2("/jwks"));
		assertEquals(200, jwks.statusCode(), jwks.body());
		assertTrue(jwks.body().contains("\"kty\":\"RSA\""), jwks.body());
	}

	@Test
	void authorizationCodeFlowWithPkceLogsAliceInAndGivesTokensForHerUserInfo() throws Exception {
		String accessToken = authorizationCodeFlowAccessToken();
		HttpResponse<String> userInfo = browser().send(oauth2("/userinfo").header("Authorization", "Bearer " + accessToken));
		assertEquals(200, userInfo.statusCode(), userInfo.body());
		assertTrue(userInfo.body().contains("\"sub\":\"alice\""), userInfo.body());
	}

	private static String authorizationCodeFlowAccessToken() throws Exception {
		return json(authorizationCodeFlow(browser()), "access_token");
	}

	/**
	 * The authorization code flow with PKCE as the browser and the client go through it: the
	 * authorization request, alice's login, the code at the redirect URI and its exchange at the
	 * token endpoint with the client secret in the header. Returns the token response.
	 */
	private static String authorizationCodeFlow(Browser browser) throws Exception {
		HttpResponse<String> authorize = browser.send(HttpRequest.newBuilder(URI.create(moduleUrl + "/oauth2/v3/" + AS + "/authorize?" + authorizationQuery)));
		assertEquals(302, authorize.statusCode(), authorize.body());
		return exchange(browser, login(browser, AS, authorizationQuery));
	}

	/**
	 * Starts the login flow of the authorization request and logs alice in; returns the code.
	 */
	private static String login(Browser browser, String as, String query) throws Exception {
		HttpResponse<String> flow = browser.post("/oauth2/authorization-servers/" + as + "/authorize", "{\"queryString\":\"" + query + "\"}");
		assertEquals(401, flow.statusCode(), flow.body());
		assertTrue(flow.body().contains("\"nextAuthStep\":\"PASSWORD_REQUIRED\""), flow.body());
		HttpResponse<String> login = browser.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		assertEquals(200, login.statusCode(), login.body());
		String callback = login.headers().firstValue("X-Forward-URL").orElseThrow(() -> new AssertionError(login.headers() + login.body()));
		assertTrue(callback.startsWith(redirectUri + "?") && callback.contains("state=state-1"), callback);
		return parameter(callback, "code");
	}

	private static String exchange(Browser browser, String code) throws Exception {
		String exchange = "grant_type=authorization_code&code=" + code + "&redirect_uri=" + encode(redirectUri) + "&code_verifier=" + VERIFIER;
		HttpResponse<String> token = browser.send(form("/token", basic(CLIENT_ID, CLIENT_SECRET), exchange));
		assertEquals(200, token.statusCode(), token.body());
		assertTrue(token.body().contains("\"id_token\""), token.body());
		return token.body();
	}

	private static String json(String body, String name) {
		return body.replaceAll(".*\"" + name + "\"\\s*:\\s*\"?([^\",}]+)\"?.*", "$1");
	}

	@Test
	void promptNoneGivesALoggedInBrowserACodeAndAnotherOneLoginRequired() throws Exception {
		Browser browser = browser();
		authorizationCodeFlow(browser);
		String query = authorizationQuery + "&prompt=none";
		HttpResponse<String> silent = browser.send(HttpRequest.newBuilder(URI.create(moduleUrl + "/oauth2/v3/" + AS + "/authorize?" + query)));
		assertEquals(302, silent.statusCode(), silent.body());
		String location = silent.headers().firstValue("Location").orElseThrow();
		assertTrue(location.startsWith(redirectUri + "?"), location);
		exchange(browser, parameter(location, "code"));

		HttpResponse<String> anonymous = browser().send(HttpRequest.newBuilder(URI.create(moduleUrl + "/oauth2/v3/" + AS + "/authorize?" + query)));
		assertEquals(302, anonymous.statusCode(), anonymous.body());
		assertTrue(anonymous.headers().firstValue("Location").orElseThrow().contains("error=login_required"), anonymous.headers().toString());
	}

	@Test
	void aRefreshTokenGivesNewTokensOnceOnly() throws Exception {
		Browser client = browser();
		String refreshToken = json(authorizationCodeFlow(client), "refresh_token");
		HttpResponse<String> refreshed = client.send(form("/token", basic(CLIENT_ID, CLIENT_SECRET), "grant_type=refresh_token&refresh_token=" + refreshToken));
		assertEquals(200, refreshed.statusCode(), refreshed.body());
		assertTrue(refreshed.body().contains("\"access_token\""), refreshed.body());
		HttpResponse<String> again = client.send(form("/token", basic(CLIENT_ID, CLIENT_SECRET), "grant_type=refresh_token&refresh_token=" + refreshToken));
		assertEquals(400, again.statusCode(), again.body());
		assertTrue(again.body().contains("invalid_grant"), again.body());
	}

	@Test
	void aPushedAuthorizationRequestIsStartedByItsRequestUriOnly() throws Exception {
		Browser browser = browser();
		HttpResponse<String> par = browser.send(form("/par", basic(CLIENT_ID, CLIENT_SECRET), authorizationQuery));
		assertEquals(201, par.statusCode(), par.body());
		String query = "client_id=" + CLIENT_ID + "&request_uri=" + encode(json(par.body(), "request_uri"));
		exchange(browser, login(browser, AS, query));

		HttpResponse<String> unknown = browser().post("/oauth2/authorization-servers/" + AS + "/authorize",
				"{\"queryString\":\"client_id=" + CLIENT_ID + "&request_uri=" + encode("urn:ietf:params:oauth:request_uri:unknown") + "\"}");
		assertEquals(403, unknown.statusCode(), unknown.body());
	}

	@Test
	void anUnregisteredRedirectUriIsRefusedWithoutARedirect() throws Exception {
		Browser browser = browser();
		String query = "response_type=code&client_id=" + CLIENT_ID + "&redirect_uri=" + encode(redirectUri + "/other")
				+ "&scope=openid&state=state-2&nonce=nonce-2";
		HttpResponse<String> flow = browser.post("/oauth2/authorization-servers/" + AS + "/authorize", "{\"queryString\":\"" + query + "\"}");
		assertEquals(403, flow.statusCode(), flow.body());
		assertTrue(flow.body().contains("\"code\":\"OAUTH2_AUTHORIZATION_SERVER_INVALID_AUTHORIZATION_REQUEST\""), flow.body());
		assertTrue(!flow.body().contains("clientRedirectUri"), flow.body());
	}

	@Test
	void aBadClientSecretIsRefusedAtTheTokenEndpoint() throws Exception {
		HttpResponse<String> token = browser().send(form("/token", basic(CLIENT_ID, "wrong-secret"), "grant_type=client_credentials&scope=profile"));
		assertEquals(401, token.statusCode(), token.body());
		assertTrue(token.body().contains("invalid_client"), token.body());
	}

	@Test
	void clientCredentialsGrantGivesTheClientASignedAccessToken() throws Exception {
		HttpResponse<String> token = browser().send(form("/token", basic(CLIENT_ID, CLIENT_SECRET), "grant_type=client_credentials&scope=profile"));
		assertEquals(200, token.statusCode(), token.body());
		String accessToken = token.body().replaceAll(".*\"access_token\"\\s*:\\s*\"([^\"]+)\".*", "$1");
		assertEquals(3, accessToken.split("\\.").length, token.body());
		assertTrue(new String(Base64.getUrlDecoder().decode(accessToken.split("\\.")[1]), StandardCharsets.UTF_8)
				.contains("\"sub\":\"" + CLIENT_ID + "\""), token.body());
	}

	@Test
	void introspectionShowsAlicesAccessTokenActiveUntilTheClientRevokesIt() throws Exception {
		Browser client = browser();
		String accessToken = authorizationCodeFlowAccessToken();

		HttpResponse<String> active = client.send(form("/introspect", basic("resource-server", "resource-server-secret"), "token=" + accessToken));
		assertEquals(200, active.statusCode(), active.body());
		assertTrue(active.body().contains("\"active\":true"), active.body());

		HttpResponse<String> revoked = client.send(form("/revoke", basic(CLIENT_ID, CLIENT_SECRET), "token=" + accessToken));
		assertEquals(200, revoked.statusCode(), revoked.body());
		HttpResponse<String> inactive = client.send(form("/introspect", basic("resource-server", "resource-server-secret"), "token=" + accessToken));
		assertEquals(200, inactive.statusCode(), inactive.body());
		assertTrue(inactive.body().contains("\"active\":false"), inactive.body());
	}

	@Test
	void privateKeyJwtAuthenticatesTheClientOnceForEachAssertion() throws Exception {
		String tokenEndpoint = moduleUrl + "/rest/oauth2/authorization-servers/jwt/token";
		String assertion = signed(clientKey, new JWTClaimsSet.Builder().issuer("jwt-client").subject("jwt-client").audience(tokenEndpoint)
				.jwtID(UUID.randomUUID().toString()).expirationTime(new Date(System.currentTimeMillis() + 60_000)).build());
		String body = "grant_type=client_credentials&scope=profile&client_assertion_type=" + encode("urn:ietf:params:oauth:client-assertion-type:jwt-bearer")
				+ "&client_assertion=" + assertion;
		HttpRequest.Builder request = token("jwt", body);
		HttpResponse<String> token = browser().send(request);
		assertEquals(200, token.statusCode(), token.body());
		HttpResponse<String> replayed = browser().send(request);
		assertEquals(401, replayed.statusCode(), replayed.body());
		assertTrue(replayed.body().contains("invalid_client"), replayed.body());
	}

	@Test
	void aPublicClientRedeemsItsCodeWithItsPkceVerifierAlone() throws Exception {
		String query = authorizationQuery.replace(CLIENT_ID, "public-client");
		String exchange = "grant_type=authorization_code&client_id=public-client&redirect_uri=" + encode(redirectUri) + "&code=";
		HttpResponse<String> refused = browser().send(token("public", exchange + login(browser(), "public", query) + "&code_verifier=" + VERIFIER + "x"));
		assertEquals(400, refused.statusCode(), refused.body());
		assertTrue(refused.body().contains("invalid_grant"), refused.body());

		HttpResponse<String> token = browser().send(token("public", exchange + login(browser(), "public", query) + "&code_verifier=" + VERIFIER));
		assertEquals(200, token.statusCode(), token.body());
		assertTrue(token.body().contains("\"id_token\""), token.body());
	}

	@Test
	void aTokenOfTheExternalIssuerIsExchangedOnlyWithItsSignature() throws Exception {
		JWTClaimsSet claims = new JWTClaimsSet.Builder().issuer(externalIssuer).subject("bob").audience("demo")
				.issueTime(new Date()).expirationTime(new Date(System.currentTimeMillis() + 60_000)).build();
		String exchange = "grant_type=" + encode("urn:ietf:params:oauth:grant-type:token-exchange") + "&audience=backend"
				+ "&subject_token_type=" + encode("urn:ietf:params:oauth:token-type:jwt") + "&subject_token=";
		HttpResponse<String> token = browser().send(form("/token", basic(CLIENT_ID, CLIENT_SECRET), exchange + signed(clientKey, claims)));
		assertEquals(200, token.statusCode(), token.body());
		String accessToken = json(token.body(), "access_token");
		assertTrue(new String(Base64.getUrlDecoder().decode(accessToken.split("\\.")[1]), StandardCharsets.UTF_8).contains("\"sub\":\"bob\""), token.body());

		RSAKey otherKey = new RSAKeyGenerator(2048).keyID(clientKey.getKeyID()).generate();
		HttpResponse<String> forged = browser().send(form("/token", basic(CLIENT_ID, CLIENT_SECRET), exchange + signed(otherKey, claims)));
		assertEquals(400, forged.statusCode(), forged.body());
		assertTrue(forged.body().contains("invalid_request"), forged.body());
	}

	@Test
	void aliceListsHerSessionsSetsAnAllowedAttributeAndEndsHerOtherSession() throws Exception {
		String first = json(authorizationCodeFlow(browser()), "access_token");
		String second = json(authorizationCodeFlow(browser()), "access_token");
		Browser client = browser();
		HttpResponse<String> current = client.send(oauth2("/session").header("Authorization", "Bearer " + second));
		assertEquals(200, current.statusCode(), current.body());
		String secondSession = json(current.body(), "id");
		HttpResponse<String> sessions = client.send(oauth2("/sessions").header("Authorization", "Bearer " + first));
		assertEquals(200, sessions.statusCode(), sessions.body());
		assertTrue(sessions.body().contains(secondSession), sessions.body());

		String update = "{\"data\":{\"type\":\"oauth2-session-custom-attributes\",\"id\":\"" + secondSession + "\",\"attributes\":{\"%s\":\"phone\"}}}";
		HttpResponse<String> updated = client.send(oauth2("/session/custom-attributes").header("Authorization", "Bearer " + second)
				.header("Content-Type", "application/json").method("PATCH", HttpRequest.BodyPublishers.ofString(update.formatted("device"))));
		assertEquals(200, updated.statusCode(), updated.body());
		assertTrue(updated.body().contains("\"device\":\"phone\""), updated.body());
		HttpResponse<String> unknown = client.send(oauth2("/session/custom-attributes").header("Authorization", "Bearer " + second)
				.header("Content-Type", "application/json").method("PATCH", HttpRequest.BodyPublishers.ofString(update.formatted("colour"))));
		assertEquals(400, unknown.statusCode(), unknown.body());

		HttpResponse<String> deleted = client.send(oauth2("/sessions/" + secondSession).header("Authorization", "Bearer " + first).DELETE());
		assertEquals(204, deleted.statusCode(), deleted.body());
		assertEquals(401, client.send(oauth2("/session").header("Authorization", "Bearer " + second)).statusCode());
	}

	@Test
	void theCheckSessionFrameIsServedAndOnlyTheClientsOriginPasses() throws Exception {
		Browser browser = browser();
		HttpResponse<String> frame = browser.send(HttpRequest.newBuilder(URI.create(moduleUrl + "/oauth2/v3/" + AS + "/check-session")));
		assertEquals(302, frame.statusCode(), frame.body());
		String origin = "{\"clientId\":\"" + CLIENT_ID + "\",\"origin\":\"%s\"}";
		HttpResponse<String> allowed = browser.send(oauth2("/check-origin").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(origin.formatted(redirectUri.replace("/cb", "")))));
		assertEquals(200, allowed.statusCode(), allowed.body());
		assertTrue(allowed.body().contains("\"allowed\":true"), allowed.body());
		HttpResponse<String> foreign = browser.send(oauth2("/check-origin").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(origin.formatted("http://attacker.example"))));
		assertTrue(foreign.body().contains("\"allowed\":false"), foreign.body());
	}

	@Test
	void aliceLogsOutAndTheClientHearsItOnItsBackChannel() throws Exception {
		Browser browser = browser();
		String accessToken = json(authorizationCodeFlow(browser), "access_token");
		LOGOUT_TOKENS.clear();
		HttpResponse<String> logout = browser.send(HttpRequest.newBuilder(URI.create(moduleUrl + "/rest/public/authentication/"))
				.header("X-Same-Domain", "1").DELETE());
		assertEquals(204, logout.statusCode(), logout.body());
		String body = LOGOUT_TOKENS.poll(10, TimeUnit.SECONDS);
		assertTrue(body != null && body.startsWith("logout_token="), String.valueOf(body));
		String claims = new String(Base64.getUrlDecoder().decode(body.substring("logout_token=".length()).split("\\.")[1]), StandardCharsets.UTF_8);
		assertTrue(claims.contains("\"sub\":\"alice\"") && claims.contains("http://schemas.openid.net/event/backchannel-logout"), claims);
		HttpResponse<String> inactive = browser.send(form("/introspect", basic("resource-server", "resource-server-secret"), "token=" + accessToken));
		assertTrue(inactive.body().contains("\"active\":false"), inactive.body());
	}

	@Test
	void aRegisteredClientIsStoredAndGetsTokensWithItsNewSecret() throws Exception {
		Browser client = browser();
		HttpRequest.Builder register = HttpRequest.newBuilder(URI.create(moduleUrl + "/rest/public/tech-client-registration/oauth2/" + AS + "/register"))
				.header("X-Same-Domain", "1").header("Content-Type", "application/json");
		HttpResponse<String> registered = client.send(register.POST(HttpRequest.BodyPublishers.ofString("{\"client_name\":\"Registered\","
				+ "\"grant_types\":[\"client_credentials\"],\"scope\":\"profile\",\"token_endpoint_auth_method\":\"client_secret_basic\"}")));
		assertEquals(201, registered.statusCode(), registered.body());
		String clientId = json(registered.body(), "client_id");
		HttpResponse<String> token = client.send(form("/token", basic(clientId, json(registered.body(), "client_secret")),
				"grant_type=client_credentials&scope=profile"));
		assertEquals(200, token.statusCode(), token.body());

		HttpResponse<String> refused = client.send(register.POST(HttpRequest.BodyPublishers.ofString(
				"{\"grant_types\":[\"authorization_code\"],\"token_endpoint_auth_method\":\"client_secret_basic\"}")));
		assertEquals(400, refused.statusCode(), refused.body());
		assertTrue(refused.body().contains("invalid_redirect_uri"), refused.body());
	}

	/**
	 * The client certificate comes, as behind the microgateway, in the request header that the
	 * gateway sets after its TLS handshake.
	 */
	@Test
	void aClientCertificateForwardedByTheGatewayAuthenticatesTheClient() throws Exception {
		KeyStore keystore = KeyStore.getInstance(configRoot.resolve("instances/test/oauth2-signing.p12").toFile(), "keystore-pw".toCharArray());
		String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(keystore.getCertificate("signing").getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
		HttpRequest.Builder request = token("mtls", "grant_type=client_credentials&scope=profile&client_id=mtls-client");
		HttpResponse<String> token = browser().send(request.copy().header("X-Forwarded-mTLS-Client-Cert", encode(pem)));
		assertEquals(200, token.statusCode(), token.body());
		HttpResponse<String> without = browser().send(request);
		assertEquals(401, without.statusCode(), without.body());
		assertTrue(without.body().contains("invalid_client"), without.body());
	}

	private static String signed(RSAKey key, JWTClaimsSet claims) throws Exception {
		SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), claims);
		jwt.sign(new RSASSASigner(key));
		return jwt.serialize();
	}

	private static void serve(String path, String json) {
		partner.createContext(path, exchange -> {
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	/**
	 * A token request to the given authorization server that carries no client secret.
	 */
	private static HttpRequest.Builder token(String as, String body) {
		return HttpRequest.newBuilder(URI.create(moduleUrl + "/rest/oauth2/authorization-servers/" + as + "/token"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body));
	}

	private static HttpRequest.Builder form(String path, String authorization, String body) {
		return oauth2(path).header("Authorization", authorization).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body));
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static String parameter(String uri, String name) {
		for (String pair : URI.create(uri).getRawQuery().split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		throw new AssertionError(name + " missing in " + uri);
	}

	private static String issuer() {
		return moduleUrl + "/" + AS;
	}

	private static HttpRequest.Builder oauth2(String path) {
		return HttpRequest.newBuilder(URI.create(moduleUrl + "/rest/oauth2/authorization-servers/" + AS + path)).header("X-Same-Domain", "1");
	}

	private static String basic(String clientId, String secret) {
		return TestServer.basic(clientId + ":" + secret);
	}

	/** A browser or client with its own cookies. */
	private static Browser browser() {
		return new Browser(moduleUrl + "/rest/public/authentication");
	}

	/**
	 * An RSA signing key of the test, made by the JDK's keytool.
	 */
	private static Path signingKeystore(Path instance) throws Exception {
		Path keystore = instance.resolve("oauth2-signing.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "signing", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=demo",
				"-validity", "30", "-storetype", "PKCS12", "-keystore", keystore.toString(),
				"-storepass", "keystore-pw", "-keypass", "keystore-pw").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		return keystore;
	}

	/**
	 * The Loginapp section of the example configuration on the test's database, with the
	 * authorization server "demo" added to it, for the Loginapp on the port of the instance.
	 */
	private static String config(String jdbcUrl) {
		Properties instance = new Properties();
		try (Reader properties = Files.newBufferedReader(configRoot.resolve("instances/test/instance.properties"))) {
			instance.load(properties);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		moduleUrl = "http://127.0.0.1:" + instance.getProperty("iam.web-server.http.port") + "/auth";
		String loginapp = TestServer.exampleSection("  - id: loginapp\n", "InMemoryStateRepositoryConfig\n");
		if (!loginapp.contains("oAuth2ASSettings:")) {
			loginapp = loginapp.replaceFirst("    properties:\n", "    properties:\n      oAuth2ASSettings:\n        ref: loginapp-oauth2-servers\n      rest:\n        ref: loginapp-rest\n"
					+ "      techClientRegistration:\n        ref: loginapp-tech-client-registration\n"
					+ "      gatewaySettings:\n        ref: loginapp-microgateway\n")
					+ authorizationServer();
			loginapp = loginapp.replaceFirst("(UsernamePasswordAuthenticationStepConfig\n    properties:\n)",
					"$1      skipCondition:\n        ref: loginapp-password-tag-present\n      tagsOnSuccess:\n        - pluginList:\n            - ref: loginapp-password-tag\n");
			loginapp = loginapp.replaceFirst("      defaultApplication:\n        ref: loginapp-default-application\n",
					"      defaultApplication:\n        ref: loginapp-default-application\n"
					+ "      applications:\n        - pluginList:\n            - ref: loginapp-oauth2-application\n");
		}
		return TestServer.H2_HEADER.formatted(jdbcUrl) + loginapp
				.replace("ISSUER", issuer()).replace("REDIRECT_URI", redirectUri).replace("KEYSTORE", keystore.toString())
				.replace("MODULE_URL", moduleUrl).replace("EXTERNAL", externalIssuer).replace("CLIENT_KEY", clientPublicKeyPem());
	}

	/**
	 * The authorization server "demo" with an OpenID Connect authorization code flow with PAR, the
	 * client credentials and token exchange grants, session management, dynamic client registration
	 * into the database, one static client and the test's signing key; the servers "jwt", "public"
	 * and "mtls" with one client each.
	 */
	private static String authorizationServer() {
		return """
				  - id: loginapp-rest
				    type: com.taldezo.iam.login.rest.application.configuration.LoginappRestConfig
				  - id: loginapp-oauth2-application
				    displayName: Loginapp OAuth 2.0 Authorization Server Application
				    type: com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationConfig
				    properties:
				      applicationId:
				        ref: loginapp-oauth2-application-id
				      authenticationFlow:
				        ref: loginapp-oauth2-authentication-flow
				      identityPropagation:
				        - pluginList:
				            - ref: loginapp-oauth2-identity-propagation
				  - id: loginapp-oauth2-identity-propagation
				    displayName: Loginapp OAuth 2.0 Identity Propagation
				    type: com.taldezo.iam.authentication.application.configuration.idpropagation.OAuth2IdentityPropagatorConfig
				  - id: loginapp-oauth2-application-id
				    displayName: Loginapp Application ID oauth2
				    type: com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig
				    properties:
				      applicationId: oauth2
				  - id: loginapp-oauth2-authentication-flow
				    displayName: Loginapp Username, Password and OAuth 2.0 Consent Flow
				    type: com.taldezo.iam.authentication.application.configuration.AuthenticationFlowConfig
				    properties:
				      steps:
				        - pluginList:
				            - ref: loginapp-password-step
				            - ref: loginapp-oauth2-consent-step
				  - id: loginapp-password-tag-present
				    displayName: Loginapp Password Tag Present
				    type: com.taldezo.iam.flow.application.configuration.selection.condition.TagConditionConfig
				    properties:
				      tag:
				        ref: loginapp-password-tag
				  - id: loginapp-password-tag
				    displayName: Loginapp Password Tag
				    type: com.taldezo.iam.flow.application.configuration.tag.TagConfigImpl
				    properties:
				      name: password
				  - id: loginapp-oauth2-consent-step
				    displayName: Loginapp OAuth 2.0 Consent
				    type: com.taldezo.iam.oauth2.application.configuration.OAuth2ConsentStepConfig
				    properties:
				      requiresActivation: false
				  - id: loginapp-oauth2-servers
				    type: com.taldezo.iam.login.app.misc.configuration.OAuth2AuthorizationServersConfig
				    properties:
				      authorizationServers:
				        - pluginList:
				            - ref: loginapp-oauth2-as-demo
				            - ref: loginapp-oauth2-as-jwt
				            - ref: loginapp-oauth2-as-public
				            - ref: loginapp-oauth2-as-mtls
				  - id: loginapp-oauth2-as-demo
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.OAuth2ASConfig
				    properties:
				      identifier:
				        ref: loginapp-oauth2-as-demo-identifier
				      issuerId:
				        ref: loginapp-oauth2-as-demo-issuer
				      oauth2Grants:
				        ref: loginapp-oauth2-as-demo-grants
				      staticClients:
				        ref: loginapp-oauth2-as-demo-clients
				      metadataEndpoint:
				        ref: loginapp-oauth2-as-demo-metadata
				      discoveryEndpoint:
				        ref: loginapp-oauth2-as-demo-discovery
				      tokenEndpoint:
				        ref: loginapp-oauth2-as-demo-token-endpoint
				      userInfoEndpoint:
				        ref: loginapp-oauth2-as-demo-userinfo
				      tokenIntrospectionEndpoint:
				        ref: loginapp-oauth2-as-demo-introspection
				      tokenRevocationEndpoint:
				        ref: loginapp-oauth2-as-demo-revocation
				      sessionManagementEndpoint:
				        ref: loginapp-oauth2-as-demo-session-management
				      dynamicClientRegistration:
				        ref: loginapp-oauth2-as-demo-registration
				      persistedClients:
				        ref: loginapp-oauth2-as-demo-persisted-clients
				      openIdConnectSessionManagement:
				        ref: loginapp-oauth2-as-demo-oidc-session-management
				      userStore:
				        ref: loginapp-user-store
				      tokenDataProvider:
				        ref: loginapp-oauth2-tokens
				      sessionRepository:
				        ref: loginapp-oauth2-sessions
				  - id: loginapp-oauth2-as-demo-identifier
				    type: com.taldezo.iam.common.application.configuration.oauth2.OAuth2ASIdentifierConfig
				    properties:
				      identifier: demo
				  - id: loginapp-oauth2-as-demo-issuer
				    type: com.taldezo.iam.oauth2.application.configuration.OAuth2IssuerIdConfig
				    properties:
				      issuerId: ISSUER
				  - id: loginapp-oauth2-as-demo-grants
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OAuth2GrantsAndEndpointsConfig
				    properties:
				      oidcAuthorizationCodeGrant:
				        ref: loginapp-oauth2-as-demo-oidc
				      clientCredentialsGrant:
				        ref: loginapp-oauth2-as-demo-client-credentials
				      tokenExchangeGrant:
				        ref: loginapp-oauth2-as-demo-token-exchange
				  - id: loginapp-oauth2-as-demo-token-exchange
				    type: com.taldezo.iam.oauth2.application.configuration.tokenexchange.OAuth2TokenExchangeGrantConfig
				    properties:
				      tokenExchangeRules:
				        - pluginList:
				            - ref: loginapp-oauth2-as-demo-token-exchange-rule
				  - id: loginapp-oauth2-as-demo-token-exchange-rule
				    type: com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2TokenExchangeJwtRuleConfig
				    properties:
				      condition:
				        ref: loginapp-oauth2-as-demo-token-exchange-audience
				      subjectTokenValidation:
				        ref: loginapp-oauth2-as-demo-token-exchange-validation
				      signature:
				        ref: loginapp-oauth2-as-demo-access-token-signer
				  - id: loginapp-oauth2-as-demo-token-exchange-audience
				    type: com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.condition.TargetOAuth2TokenExchangeRuleConditionConfig
				    properties:
				      requestedAudience: backend
				  - id: loginapp-oauth2-as-demo-token-exchange-validation
				    type: com.taldezo.iam.oauth2.application.configuration.tokenexchange.OAuth2OIDCDiscoverySubjectTokenValidationConfig
				    properties:
				      allowedTokenIssuers:
				        - pluginList:
				            - ref: loginapp-oauth2-external-issuer
				  - id: loginapp-oauth2-external-issuer
				    type: com.taldezo.iam.oauth2.application.configuration.OAuth2IssuerIdConfig
				    properties:
				      issuerId: EXTERNAL
				  - id: loginapp-oauth2-as-demo-oidc
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OpenIdConnectAuthorizationCodeGrantConfig
				    properties:
				      pkceCodeChallengeMethod: S256
				      pushedAuthorizationRequests:
				        ref: loginapp-oauth2-as-demo-par
				      flowApplicationId:
				        ref: loginapp-oauth2-application-id
				      idToken:
				        ref: loginapp-oauth2-as-demo-id-token
				  - id: loginapp-oauth2-as-demo-par
				    type: com.taldezo.iam.oauth2.application.configuration.par.OAuth2ParConfig
				    properties:
				      repository:
				        ref: loginapp-oauth2-as-demo-par-repository
				  - id: loginapp-oauth2-as-demo-par-repository
				    type: com.taldezo.iam.oauth2.application.configuration.par.OAuth2ParRequestRepositoryConfig
				    properties:
				      sqlDataSource:
				        ref: h2-database
				  - id: loginapp-oauth2-as-demo-id-token
				    type: com.taldezo.iam.oauth2.application.configuration.openid.OpenIdConnectIdTokenConfig
				    properties:
				      signer:
				        ref: loginapp-oauth2-as-demo-signer
				  - id: loginapp-oauth2-as-demo-signer
				    type: com.taldezo.iam.oauth2.application.configuration.openid.signature.OpenIDConnectIDTokenPrivateKeySignatureSigner
				    properties:
				      keystoreFile: KEYSTORE
				      keystorePassword: keystore-pw
				      signingKeyAlias: signing
				      signingKeyPassword: keystore-pw
				  - id: loginapp-oauth2-as-demo-client-credentials
				    type: com.taldezo.iam.oauth2.application.configuration.OAuth2ClientCredentialsGrantConfig
				    properties:
				      signature:
				        ref: loginapp-oauth2-as-demo-access-token-signer
				  - id: loginapp-oauth2-as-demo-access-token-signer
				    type: com.taldezo.iam.oauth2.application.configuration.signature.JwtAccessTokenPrivateKeySignature
				    properties:
				      keystoreFile: KEYSTORE
				      keystorePassword: keystore-pw
				      signingKeyAlias: signing
				      signingKeyPassword: keystore-pw
				  - id: loginapp-oauth2-as-demo-clients
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.client.OAuth2StaticClientsConfig
				    properties:
				      staticClients:
				        - pluginList:
				            - ref: loginapp-oauth2-as-demo-client
				  - id: loginapp-oauth2-as-demo-client
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.client.OAuth2StaticClientConfig
				    properties:
				      clientId: demo-client
				      clientSecret: demo-client-secret-0123456789abcdef
				      backChannelLogoutUri: EXTERNAL/logout
				      httpClient:
				        ref: loginapp-oauth2-as-demo-back-channel
				      redirectUris:
				        - valueList:
				            - REDIRECT_URI
				      allowedScopes:
				        - valueList:
				            - openid
				            - profile
				      alwaysGrantedScopes:
				        - valueList:
				            - profile
				  - id: loginapp-tech-client-registration
				    type: com.taldezo.iam.techclientreg.application.configuration.TechClientRegistrationRestConfig
				    properties:
				      defaultFlow:
				        ref: loginapp-tech-client-registration-flow
				  - id: loginapp-tech-client-registration-flow
				    type: com.taldezo.iam.techclientreg.application.configuration.TechClientRegFlowConfig
				    properties:
				      steps:
				        - pluginList:
				            - ref: loginapp-tech-client-registration-step
				            - ref: loginapp-tech-client-persisting-step
				  - id: loginapp-tech-client-registration-step
				    type: com.taldezo.iam.techclientreg.application.configuration.step.OAuth2ClientRegistrationStepConfig
				  - id: loginapp-tech-client-persisting-step
				    type: com.taldezo.iam.techclientreg.application.configuration.step.OAuth2ClientPersistingStepConfig
				  - id: loginapp-oauth2-as-demo-registration
				    type: com.taldezo.iam.techclientreg.application.configuration.oauth2dcr.DefaultOAuth2ClientRegistrationConfig
				    properties:
				      clientCredentialsGrant: true
				      clientSecretGenerator:
				        ref: loginapp-oauth2-as-demo-registration-secret
				      additionalProcessors:
				        - pluginList:
				            - ref: loginapp-oauth2-as-demo-registration-auth-method
				            - ref: loginapp-oauth2-as-demo-registration-scope
				  - id: loginapp-oauth2-as-demo-registration-secret
				    type: com.taldezo.iam.core.misc.impl.authen.ExtendedStringGenerator
				    properties:
				      pattern: "{distinct:40}"
				  - id: loginapp-oauth2-as-demo-registration-auth-method
				    type: com.taldezo.iam.techclientreg.application.configuration.registration.TokenEndpointAuthMethodProcessorConfig
				  - id: loginapp-oauth2-as-demo-registration-scope
				    type: com.taldezo.iam.techclientreg.application.configuration.registration.ScopeProcessorConfig
				  - id: loginapp-oauth2-as-demo-persisted-clients
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.client.OAuth2PersistedClientConfig
				    properties:
				      clientRepository:
				        ref: loginapp-tech-clients
				  - id: loginapp-tech-clients
				    type: com.taldezo.iam.techclient.application.configuration.TechClientRepositoryConfig
				    properties:
				      sqlDataSource:
				        ref: h2-database
				      storageEncryptionConfig:
				        ref: loginapp-tech-clients-encryption
				  - id: loginapp-tech-clients-encryption
				    type: com.taldezo.iam.common.application.configuration.security.StorageEncryptionConfig
				    properties:
				      secret: flSECL7R9KSjHqqyFpFTg3hlbB5aGKtCn/SYAfGHfFJiKC0LIgmpZ60/nXrB1vFxhmiPGGLgrlRu5GtOtmQz/xrtr4at+Mue9KdWJEy6xIvPIfSUog2eulOSEDIZ3cBI
				  - id: loginapp-oauth2-as-demo-session-management
				    type: com.taldezo.iam.oauth2.application.configuration.session.OAuth2SessionManagementEndpointConfig
				    properties:
				      customSessionAttributes:
				        - pluginList:
				            - ref: loginapp-oauth2-as-demo-session-device
				  - id: loginapp-oauth2-as-demo-session-device
				    type: com.taldezo.iam.oauth2.application.configuration.session.OAuth2CustomSessionAttributeConfig
				    properties:
				      name: device
				  - id: loginapp-oauth2-as-demo-oidc-session-management
				    type: com.taldezo.iam.oauth2.application.configuration.OpenIDConnectSessionManagementConfig
				  - id: loginapp-oauth2-as-demo-back-channel
				    type: com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig
				  - id: loginapp-oauth2-as-demo-metadata
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.OAuth2MetadataEndpointConfig
				  - id: loginapp-oauth2-as-demo-discovery
				    type: com.taldezo.iam.oauth2.application.configuration.openid.OpenIdConnectDiscoveryEndpointConfig
				  - id: loginapp-oauth2-as-demo-token-endpoint
				    type: com.taldezo.iam.oauth2.application.configuration.as.OAuth2TokenEndpointConfig
				  - id: loginapp-oauth2-as-demo-userinfo
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OpenIDConnectUserInfoEndpointConfig
				  - id: loginapp-oauth2-sessions
				    type: com.taldezo.iam.oauth2.application.configuration.session.OAuth2SessionRepositoryConfig
				    properties:
				      sqlDataSource:
				        ref: h2-database
				  - id: loginapp-oauth2-as-demo-introspection
				    type: com.taldezo.iam.oauth2.application.configuration.introspection.OAuth2TokenIntrospectionConfig
				    properties:
				      authenticationSettings:
				        ref: loginapp-oauth2-as-demo-introspection-users
				  - id: loginapp-oauth2-as-demo-introspection-users
				    type: com.taldezo.iam.login.app.misc.oauth2.introspection.config.BasicAuthTokenIntrospectionConfig
				    properties:
				      allowedUsers:
				        - pluginList:
				            - ref: loginapp-oauth2-as-demo-resource-server
				  - id: loginapp-oauth2-as-demo-resource-server
				    type: com.taldezo.iam.login.app.misc.oauth2.introspection.config.AllowedUsernamePasswordCombination
				    properties:
				      username: resource-server
				      password: resource-server-secret
				  - id: loginapp-oauth2-as-demo-revocation
				    type: com.taldezo.iam.oauth2.application.configuration.revocation.OAuth2TokenRevocationConfig
				  - id: loginapp-oauth2-as-jwt
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.OAuth2ASConfig
				    properties:
				      identifier:
				        ref: loginapp-oauth2-as-jwt-identifier
				      issuerId:
				        ref: loginapp-oauth2-as-jwt-issuer
				      oauth2Grants:
				        ref: loginapp-oauth2-as-jwt-grants
				      staticClients:
				        ref: loginapp-oauth2-as-jwt-clients
				      tokenEndpoint:
				        ref: loginapp-oauth2-as-jwt-token-endpoint
				      userStore:
				        ref: loginapp-user-store
				      tokenDataProvider:
				        ref: loginapp-oauth2-tokens
				      sessionRepository:
				        ref: loginapp-oauth2-sessions
				  - id: loginapp-oauth2-as-jwt-identifier
				    type: com.taldezo.iam.common.application.configuration.oauth2.OAuth2ASIdentifierConfig
				    properties:
				      identifier: jwt
				  - id: loginapp-oauth2-as-jwt-issuer
				    type: com.taldezo.iam.oauth2.application.configuration.OAuth2IssuerIdConfig
				    properties:
				      issuerId: MODULE_URL/jwt
				  - id: loginapp-oauth2-as-jwt-grants
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OAuth2GrantsAndEndpointsConfig
				    properties:
				      clientCredentialsGrant:
				        ref: loginapp-oauth2-as-demo-client-credentials
				  - id: loginapp-oauth2-as-jwt-clients
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.client.OAuth2StaticClientsConfig
				    properties:
				      staticClients:
				        - pluginList:
				            - ref: loginapp-oauth2-as-jwt-client
				  - id: loginapp-oauth2-as-jwt-client
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.client.OAuth2StaticClientConfig
				    properties:
				      clientId: jwt-client
				      allowedScopes:
				        - valueList:
				            - profile
				      publicKeys:
				        - pluginList:
				            - ref: loginapp-oauth2-as-jwt-client-key
				  - id: loginapp-oauth2-as-jwt-client-key
				    type: com.taldezo.iam.oauth2.application.configuration.clientauthentication.OAuth2ClientPublicKeyConfig
				    properties:
				      publicKey: CLIENT_KEY
				  - id: loginapp-oauth2-as-jwt-token-endpoint
				    type: com.taldezo.iam.oauth2.application.configuration.as.OAuth2TokenEndpointConfig
				    properties:
				      clientAuthentication:
				        ref: loginapp-oauth2-as-jwt-private-key-jwt
				  - id: loginapp-oauth2-as-jwt-private-key-jwt
				    type: com.taldezo.iam.oauth2.application.configuration.clientauthentication.OpenIdConnectPrivateKeyJwtAuthenticationConfig
				    properties:
				      sqlDataSource:
				        ref: h2-database
				  - id: loginapp-oauth2-as-public
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.OAuth2ASConfig
				    properties:
				      identifier:
				        ref: loginapp-oauth2-as-public-identifier
				      issuerId:
				        ref: loginapp-oauth2-as-public-issuer
				      oauth2Grants:
				        ref: loginapp-oauth2-as-public-grants
				      staticClients:
				        ref: loginapp-oauth2-as-public-clients
				      tokenEndpoint:
				        ref: loginapp-oauth2-as-public-token-endpoint
				      userStore:
				        ref: loginapp-user-store
				      tokenDataProvider:
				        ref: loginapp-oauth2-tokens
				      sessionRepository:
				        ref: loginapp-oauth2-sessions
				  - id: loginapp-oauth2-as-public-identifier
				    type: com.taldezo.iam.common.application.configuration.oauth2.OAuth2ASIdentifierConfig
				    properties:
				      identifier: public
				  - id: loginapp-oauth2-as-public-issuer
				    type: com.taldezo.iam.oauth2.application.configuration.OAuth2IssuerIdConfig
				    properties:
				      issuerId: MODULE_URL/public
				  - id: loginapp-oauth2-as-public-grants
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OAuth2GrantsAndEndpointsConfig
				    properties:
				      oidcAuthorizationCodeGrant:
				        ref: loginapp-oauth2-as-public-oidc
				  - id: loginapp-oauth2-as-public-oidc
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OpenIdConnectAuthorizationCodeGrantConfig
				    properties:
				      pkceCodeChallengeMethod: S256
				      flowApplicationId:
				        ref: loginapp-oauth2-application-id
				      idToken:
				        ref: loginapp-oauth2-as-demo-id-token
				  - id: loginapp-oauth2-as-public-clients
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.client.OAuth2StaticClientsConfig
				    properties:
				      staticClients:
				        - pluginList:
				            - ref: loginapp-oauth2-as-public-client
				  - id: loginapp-oauth2-as-public-client
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.client.OAuth2StaticClientConfig
				    properties:
				      clientId: public-client
				      redirectUris:
				        - valueList:
				            - REDIRECT_URI
				      allowedScopes:
				        - valueList:
				            - openid
				            - profile
				      alwaysGrantedScopes:
				        - valueList:
				            - profile
				  - id: loginapp-oauth2-as-public-token-endpoint
				    type: com.taldezo.iam.oauth2.application.configuration.as.OAuth2TokenEndpointConfig
				    properties:
				      clientAuthentication:
				        ref: loginapp-oauth2-as-public-no-client-authentication
				  - id: loginapp-oauth2-as-public-no-client-authentication
				    type: com.taldezo.iam.oauth2.application.configuration.clientauthentication.OAuth2NoClientAuthenticationConfig
				  - id: loginapp-microgateway
				    type: com.taldezo.iam.common.application.configuration.gateway.AirlockMicrogatewayConfig
				  - id: loginapp-oauth2-as-mtls
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.OAuth2ASConfig
				    properties:
				      identifier:
				        ref: loginapp-oauth2-as-mtls-identifier
				      issuerId:
				        ref: loginapp-oauth2-as-mtls-issuer
				      oauth2Grants:
				        ref: loginapp-oauth2-as-jwt-grants
				      staticClients:
				        ref: loginapp-oauth2-as-mtls-clients
				      tokenEndpoint:
				        ref: loginapp-oauth2-as-mtls-token-endpoint
				      userStore:
				        ref: loginapp-user-store
				      tokenDataProvider:
				        ref: loginapp-oauth2-tokens
				      sessionRepository:
				        ref: loginapp-oauth2-sessions
				  - id: loginapp-oauth2-as-mtls-identifier
				    type: com.taldezo.iam.common.application.configuration.oauth2.OAuth2ASIdentifierConfig
				    properties:
				      identifier: mtls
				  - id: loginapp-oauth2-as-mtls-issuer
				    type: com.taldezo.iam.oauth2.application.configuration.OAuth2IssuerIdConfig
				    properties:
				      issuerId: MODULE_URL/mtls
				  - id: loginapp-oauth2-as-mtls-clients
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.client.OAuth2StaticClientsConfig
				    properties:
				      staticClients:
				        - pluginList:
				            - ref: loginapp-oauth2-as-mtls-client
				  - id: loginapp-oauth2-as-mtls-client
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.client.OAuth2StaticClientConfig
				    properties:
				      clientId: mtls-client
				      allowedScopes:
				        - valueList:
				            - profile
				      clientCertificates:
				        - pluginList:
				            - ref: loginapp-oauth2-as-mtls-client-certificate
				  - id: loginapp-oauth2-as-mtls-client-certificate
				    type: com.taldezo.iam.oauth2.application.configuration.clientauthentication.OAuth2ClientCertificateConfig
				    properties:
				      subjectDN: CN=demo
				  - id: loginapp-oauth2-as-mtls-token-endpoint
				    type: com.taldezo.iam.oauth2.application.configuration.as.OAuth2TokenEndpointConfig
				    properties:
				      clientAuthentication:
				        ref: loginapp-oauth2-as-mtls-client-authentication
				  - id: loginapp-oauth2-as-mtls-client-authentication
				    type: com.taldezo.iam.oauth2.application.configuration.clientauthentication.OAuth2ClientMTLSAuthenticationConfig
				  - id: loginapp-oauth2-tokens
				    type: com.taldezo.iam.core.misc.impl.persistency.token.DefaultTokenDataProvider
				    properties:
				      tokenPersister:
				        ref: loginapp-oauth2-token-persister
				  - id: loginapp-oauth2-token-persister
				    type: com.taldezo.iam.core.misc.impl.persistency.token.DatabaseTokenPersister
				    properties:
				      sqlDataSource:
				        ref: h2-database
				""" + TestServer.TOKEN_TABLES + """
				      tokenColTrackingId: tracking_id
				      tokenAssignmentColOrderOptions: ta_order_options
				      tokenAssignmentColAdditionalInformation: ta_additional_information
				      tokenAssignmentColComment: ta_comment
				""";
	}

	private static String clientPublicKeyPem() {
		try {
			return "-----BEGIN PUBLIC KEY-----" + Base64.getEncoder().encodeToString(clientKey.toPublicKey().getEncoded()) + "-----END PUBLIC KEY-----";
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
