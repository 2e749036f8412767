/*
 * Drives an OAuth 2.0 and OpenID Connect authorization server end to end over HTTP: authorization
 * code with PKCE, prompt=none, refresh, pushed requests, client credentials, introspection and
 * revocation, private_key_jwt, public and certificate clients, token exchange, session management,
 * check-session, back-channel logout and client registration. start() prepares the PKCE query, the
 * signing keystore, one RSA key and a local partner HttpServer, then starts and licenses the
 * Loginapp, whose configuration comes from config(). All tests read the static state set once
 * there (moduleUrl, redirectUri, keystore, clientKey, externalIssuer, LOGOUT_TOKENS). They build
 * requests with oauth2, form and token, send them through Browser instances that each keep their
 * own cookies, and pull values from the replies with json and parameter.
 */
package com.taldezo.iam.oauth2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.login.app.misc.config.Configuration;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.testsupport.OAuth2Servers;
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

	/**
	 * Name of the server that oauth2(), issuer() and the authorize URIs address; the servers
	 * "jwt", "public" and "mtls" are reached by name through token() or login() instead.
	 */
	private static final String AS = "demo";
	private static final String CLIENT_ID = "demo-client";
	private static final String CLIENT_SECRET = "demo-client-secret-0123456789abcdef";
	/**
	 * PKCE code verifier, 52 characters long, which is within PKCE's 43 to 128 range; start()
	 * derives the S256 challenge from it and exchange() sends it back, so both always use this one
	 * value.
	 */
	private static final String VERIFIER = "verifier-0123456789-0123456789-0123456789-0123456789";
	/**
	 * Raw bodies posted to the partner's /logout context; the partner's handler thread adds them
	 * and the test thread polls, which is why the queue blocks. The queue is shared by all tests,
	 * so the logout test clears it first.
	 */
	private static final LinkedBlockingQueue<String> LOGOUT_TOKENS = new LinkedBlockingQueue<>();

	/**
	 * Static, so one directory serves the whole class; it holds instances/test with the signing
	 * keystore that the mTLS test reopens.
	 */
	@TempDir
	static Path configRoot;

	private static TestServer server;
	private static String moduleUrl;
	/**
	 * Points at a free port where nothing listens; the tests only read the code out of the
	 * redirect URL from a header, never follow it.
	 */
	private static String redirectUri;
	private static Path keystore;
	/**
	 * Built once in start(); reused unchanged for every code flow, so state-1, nonce-1 and the
	 * challenge are the same in every test.
	 */
	private static String authorizationQuery;
	/** The key of the private_key_jwt client, and the external issuer's signing key. */
	private static RSAKey clientKey;
	private static HttpServer partner;
	private static String externalIssuer;

	@BeforeAll
	static void start() throws Exception {
		// Set first, because authorizationQuery and config() both embed it.
		redirectUri = "http://127.0.0.1:" + TestServer.freePort() + "/cb";
		// S256 challenge: SHA-256 of the ASCII verifier, base64url without padding, as PKCE
		// requires for code_challenge_method=S256.
		String challenge = Base64.getUrlEncoder().withoutPadding()
				.encodeToString(MessageDigest.getInstance("SHA-256").digest(VERIFIER.getBytes(StandardCharsets.US_ASCII)));
		authorizationQuery = "response_type=code&client_id=" + CLIENT_ID + "&redirect_uri=" + encode(redirectUri)
				+ "&scope=openid%20profile&state=state-1&nonce=nonce-1&code_challenge=" + challenge + "&code_challenge_method=S256";
		// Creates instances/test under the temp root and writes the signing keystore there; its
		// path replaces KEYSTORE in config().
		keystore = OAuth2Servers.signingKeystore(Files.createDirectories(configRoot.resolve("instances/test")));
		// The same key signs private_key_jwt assertions and the external issuer's tokens; its
		// public half is served at /jwks and put into the configuration as CLIENT_KEY.
		clientKey = new RSAKeyGenerator(2048).keyID("client-key").generate();
		// Port 0 makes the system pick a free port, which is then read back from the bound address
		// to form externalIssuer.
		partner = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		externalIssuer = "http://127.0.0.1:" + partner.getAddress().getPort();
		// Discovery document whose issuer and jwks_uri point back at this same partner server.
		serve("/.well-known/openid-configuration", "{\"issuer\":\"" + externalIssuer + "\",\"jwks_uri\":\"" + externalIssuer + "/jwks\","
				+ "\"authorization_endpoint\":\"" + externalIssuer + "/authorize\",\"response_types_supported\":[\"code\"],"
				+ "\"subject_types_supported\":[\"public\"],\"id_token_signing_alg_values_supported\":[\"RS256\"]}");
		serve("/jwks", new JWKSet(clientKey.toPublicJWK()).toString());
		// Records each back-channel logout body, answers 200 with no body (length -1) and closes
		// the exchange.
		partner.createContext("/logout", exchange -> {
			LOGOUT_TOKENS.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		partner.start();
		// Starts the Loginapp and waits until it reports itself unlicensed; config() runs as part
		// of this start and sets moduleUrl.
		server = TestServer.start(configRoot, "loginapp", OAuth2AuthorizationServerTest::config, ParameterSpec.LOGINAPP_CLASSPATH)
				.awaitUnlicensed("loginapp");
		// The user and password that login() sends to /password/check.
		server.storeUser("alice", "Alice-Secret-1");
		// Activates the module's configuration for the listed features; the supplier tells when
		// the Loginapp config is active and licensed.
		server.license(Loginapp.LOGINAPP_CONFIG_IDENTIFIER, Configuration.getInstance(),
				() -> Config.isActive() && Configuration.getInstance().isLicensed(),
				"AirlockIAM", "OAuthServer", "OAuthTokenExchange", "TechClientRegistration", "TechClients");
	}

	@AfterAll
	static void stop() throws Exception {
		// Stops the Loginapp first, then the partner, which shuts down at once because the delay
		// is 0.
		server.stop();
		partner.stop(0);
	}

	@Test
	void discoveryAndJwksDescribeTheServerAndItsSigningKey() throws Exception {
		Browser client = browser();
		HttpResponse<String> discovery = client.send(oauth2("/.well-known/openid-configuration"));
		assertEquals(200, discovery.statusCode(), discovery.body());
		// Unescapes "\/" so that URLs can be compared whether or not the server escapes slashes in
		// JSON.
		String metadata = discovery.body().replace("\\/", "/");
		// The issuer must be moduleUrl + "/demo", exactly what issuer() builds.
		assertTrue(metadata.contains("\"issuer\":\"" + issuer() + "\""), metadata);
		assertTrue(metadata.contains("\"jwks_uri\":\"" + moduleUrl + "/rest/oauth2/authorization-servers/demo/jwks\""), metadata);

		HttpResponse<String> jwks = client.send(oauth2("/jwks"));
		assertEquals(200, jwks.statusCode(), jwks.body());
		assertTrue(jwks.body().contains("\"kty\":\"RSA\""), jwks.body());
	}

	@Test
	void authorizationCodeFlowWithPkceLogsAliceInAndGivesTokensForHerUserInfo() throws Exception {
		String accessToken = authorizationCodeFlowAccessToken();
		// A bearer token from the code flow must open userinfo and name alice as the subject.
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
		// The browser entry point must answer 302 toward the login; the redirect is not followed,
		// and the flow goes on through the REST login with the same query.
		HttpResponse<String> authorize = browser.send(HttpRequest.newBuilder(URI.create(moduleUrl + "/oauth2/v3/" + AS + "/authorize?" + authorizationQuery)));
		assertEquals(302, authorize.statusCode(), authorize.body());
		// Order matters: the code exists only after login succeeds, and exchange() then redeems it
		// on the same browser.
		return exchange(browser, login(browser, AS, authorizationQuery));
	}

	/**
	 * Starts the login flow of the authorization request and logs alice in; returns the code.
	 */
	private static String login(Browser browser, String as, String query) throws Exception {
		// Posting the query string starts the flow; 401 with PASSWORD_REQUIRED means the flow now
		// waits for credentials.
		HttpResponse<String> flow = browser.post("/oauth2/authorization-servers/" + as + "/authorize", "{\"queryString\":\"" + query + "\"}");
		assertEquals(401, flow.statusCode(), flow.body());
		assertTrue(flow.body().contains("\"nextAuthStep\":\"PASSWORD_REQUIRED\""), flow.body());
		// Must go through the same Browser, because its cookies carry the flow that the previous
		// call started.
		HttpResponse<String> login = browser.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		assertEquals(200, login.statusCode(), login.body());
		// The way back to the client comes in the X-Forward-URL header, not as a 302; if it is
		// missing, the assertion shows all headers and the body.
		String callback = login.headers().firstValue("X-Forward-URL").orElseThrow(() -> new AssertionError(login.headers() + login.body()));
		// The state sent in the query must come back unchanged.
		assertTrue(callback.startsWith(redirectUri + "?") && callback.contains("state=state-1"), callback);
		// The code is returned still URL-encoded and is put into the token request as it is.
		return parameter(callback, "code");
	}

	private static String exchange(Browser browser, String code) throws Exception {
		// redirect_uri must equal the one in the authorization request, and the verifier must hash
		// to its challenge, or the code is refused.
		String exchange = "grant_type=authorization_code&code=" + code + "&redirect_uri=" + encode(redirectUri) + "&code_verifier=" + VERIFIER;
		// Confidential client: the secret goes in a Basic Authorization header, not in the body.
		HttpResponse<String> token = browser.send(form("/token", basic(CLIENT_ID, CLIENT_SECRET), exchange));
		assertEquals(200, token.statusCode(), token.body());
		// An id_token is expected because the scope includes openid.
		assertTrue(token.body().contains("\"id_token\""), token.body());
		return token.body();
	}

	private static String json(String body, String name) {
		// Regex extraction with no JSON parser: the greedy leading .* makes the last occurrence of
		// the name win, and the value ends before the first quote, comma or brace. For example,
		// {"access_token":"a.b","expires_in":300} gives "a.b" for access_token and "300" for
		// expires_in. If the name is missing or the body spans lines, nothing matches and the
		// whole body comes back.
		return body.replaceAll(".*\"" + name + "\"\\s*:\\s*\"?([^\",}]+)\"?.*", "$1");
	}

	@Test
	void promptNoneGivesALoggedInBrowserACodeAndAnotherOneLoginRequired() throws Exception {
		Browser browser = browser();
		// Logs alice in on this browser, so its session cookie exists before the silent request.
		authorizationCodeFlow(browser);
		String query = authorizationQuery + "&prompt=none";
		// With prompt=none and a live session, the server must redirect straight to the client
		// with a new code.
		HttpResponse<String> silent = browser.send(HttpRequest.newBuilder(URI.create(moduleUrl + "/oauth2/v3/" + AS + "/authorize?" + query)));
		assertEquals(302, silent.statusCode(), silent.body());
		String location = silent.headers().firstValue("Location").orElseThrow();
		assertTrue(location.startsWith(redirectUri + "?"), location);
		exchange(browser, parameter(location, "code"));

		// A fresh Browser has no session, so the same silent request must redirect with
		// error=login_required instead of showing a login.
		HttpResponse<String> anonymous = browser().send(HttpRequest.newBuilder(URI.create(moduleUrl + "/oauth2/v3/" + AS + "/authorize?" + query)));
		assertEquals(302, anonymous.statusCode(), anonymous.body());
		assertTrue(anonymous.headers().firstValue("Location").orElseThrow().contains("error=login_required"), anonymous.headers().toString());
	}

	@Test
	void aRefreshTokenGivesNewTokensOnceOnly() throws Exception {
		Browser client = browser();
		String refreshToken = json(authorizationCodeFlow(client), "refresh_token");
		// The first use of the refresh token gives new tokens; the second use of the same token
		// must fail with invalid_grant.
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
		// The pushed request carries the whole authorization query, authenticated by the client
		// secret, and answers 201 with a request_uri.
		HttpResponse<String> par = browser.send(form("/par", basic(CLIENT_ID, CLIENT_SECRET), authorizationQuery));
		assertEquals(201, par.statusCode(), par.body());
		// The flow is then started by client_id and request_uri alone; login() still expects the
		// password step and the code at the redirect URI.
		String query = "client_id=" + CLIENT_ID + "&request_uri=" + encode(json(par.body(), "request_uri"));
		exchange(browser, login(browser, AS, query));

		// A request_uri that was never pushed must be refused with 403.
		HttpResponse<String> unknown = browser().post("/oauth2/authorization-servers/" + AS + "/authorize",
				"{\"queryString\":\"client_id=" + CLIENT_ID + "&request_uri=" + encode("urn:ietf:params:oauth:request_uri:unknown") + "\"}");
		assertEquals(403, unknown.statusCode(), unknown.body());
	}

	@Test
	void anUnregisteredRedirectUriIsRefusedWithoutARedirect() throws Exception {
		Browser browser = browser();
		// Same client with a redirect URI that is not registered (redirectUri + "/other").
		String query = "response_type=code&client_id=" + CLIENT_ID + "&redirect_uri=" + encode(redirectUri + "/other")
				+ "&scope=openid&state=state-2&nonce=nonce-2";
		HttpResponse<String> flow = browser.post("/oauth2/authorization-servers/" + AS + "/authorize", "{\"queryString\":\"" + query + "\"}");
		assertEquals(403, flow.statusCode(), flow.body());
		assertTrue(flow.body().contains("\"code\":\"OAUTH2_AUTHORIZATION_SERVER_INVALID_AUTHORIZATION_REQUEST\""), flow.body());
		// The error must not carry a redirect target, so the refusal is shown instead of being
		// sent to the unregistered URI.
		assertTrue(!flow.body().contains("clientRedirectUri"), flow.body());
	}

	@Test
	void aBadClientSecretIsRefusedAtTheTokenEndpoint() throws Exception {
		// A wrong secret for a known client must give 401 invalid_client.
		HttpResponse<String> token = browser().send(form("/token", basic(CLIENT_ID, "wrong-secret"), "grant_type=client_credentials&scope=profile"));
		assertEquals(401, token.statusCode(), token.body());
		assertTrue(token.body().contains("invalid_client"), token.body());
	}

	@Test
	void clientCredentialsGrantGivesTheClientASignedAccessToken() throws Exception {
		HttpResponse<String> token = browser().send(form("/token", basic(CLIENT_ID, CLIENT_SECRET), "grant_type=client_credentials&scope=profile"));
		assertEquals(200, token.statusCode(), token.body());
		// Extracts the token with its own regex, then checks it is a three-part JWS and that its
		// base64url payload names the client as subject.
		String accessToken = token.body().replaceAll(".*\"access_token\"\\s*:\\s*\"([^\"]+)\".*", "$1");
		assertEquals(3, accessToken.split("\\.").length, token.body());
		assertTrue(new String(Base64.getUrlDecoder().decode(accessToken.split("\\.")[1]), StandardCharsets.UTF_8)
				.contains("\"sub\":\"" + CLIENT_ID + "\""), token.body());
	}

	@Test
	void introspectionShowsAlicesAccessTokenActiveUntilTheClientRevokesIt() throws Exception {
		Browser client = browser();
		String accessToken = authorizationCodeFlowAccessToken();

		// Introspection authenticates as the resource-server client, not as the client that holds
		// the token.
		HttpResponse<String> active = client.send(form("/introspect", basic("resource-server", "resource-server-secret"), "token=" + accessToken));
		assertEquals(200, active.statusCode(), active.body());
		assertTrue(active.body().contains("\"active\":true"), active.body());

		// After the client revokes the token, the same introspection must report it inactive.
		HttpResponse<String> revoked = client.send(form("/revoke", basic(CLIENT_ID, CLIENT_SECRET), "token=" + accessToken));
		assertEquals(200, revoked.statusCode(), revoked.body());
		HttpResponse<String> inactive = client.send(form("/introspect", basic("resource-server", "resource-server-secret"), "token=" + accessToken));
		assertEquals(200, inactive.statusCode(), inactive.body());
		assertTrue(inactive.body().contains("\"active\":false"), inactive.body());
	}

	@Test
	void privateKeyJwtAuthenticatesTheClientOnceForEachAssertion() throws Exception {
		// The assertion's audience must be exactly this token endpoint URL of the "jwt" server.
		String tokenEndpoint = moduleUrl + "/rest/oauth2/authorization-servers/jwt/token";
		// Issuer and subject are both the client id, the expiry is one minute ahead, and a random
		// jti makes each run's assertion new.
		String assertion = signed(clientKey, new JWTClaimsSet.Builder().issuer("jwt-client").subject("jwt-client").audience(tokenEndpoint)
				.jwtID(UUID.randomUUID().toString()).expirationTime(new Date(System.currentTimeMillis() + 60_000)).build());
		String body = "grant_type=client_credentials&scope=profile&client_assertion_type=" + encode("urn:ietf:params:oauth:client-assertion-type:jwt-bearer")
				+ "&client_assertion=" + assertion;
		HttpRequest.Builder request = token("jwt", body);
		HttpResponse<String> token = browser().send(request);
		assertEquals(200, token.statusCode(), token.body());
		// The same builder, and so the same assertion with the same jti, is sent again; it must be
		// refused as invalid_client.
		HttpResponse<String> replayed = browser().send(request);
		assertEquals(401, replayed.statusCode(), replayed.body());
		assertTrue(replayed.body().contains("invalid_client"), replayed.body());
	}

	@Test
	void aPublicClientRedeemsItsCodeWithItsPkceVerifierAlone() throws Exception {
		// Swaps the client id in the shared query; everything else, the challenge included, stays
		// the same.
		String query = authorizationQuery.replace(CLIENT_ID, "public-client");
		String exchange = "grant_type=authorization_code&client_id=public-client&redirect_uri=" + encode(redirectUri) + "&code=";
		// A fresh login gives a fresh code; a wrong verifier (VERIFIER + "x") must make the
		// exchange fail with invalid_grant, and no Authorization header is sent.
		HttpResponse<String> refused = browser().send(token("public", exchange + login(browser(), "public", query) + "&code_verifier=" + VERIFIER + "x"));
		assertEquals(400, refused.statusCode(), refused.body());
		assertTrue(refused.body().contains("invalid_grant"), refused.body());

		// A second login gives another code, which the right verifier alone redeems.
		HttpResponse<String> token = browser().send(token("public", exchange + login(browser(), "public", query) + "&code_verifier=" + VERIFIER));
		assertEquals(200, token.statusCode(), token.body());
		assertTrue(token.body().contains("\"id_token\""), token.body());
	}

	@Test
	void aTokenOfTheExternalIssuerIsExchangedOnlyWithItsSignature() throws Exception {
		// A token as the external issuer would issue it, for bob with audience demo, signed by
		// clientKey, whose public key the partner serves at /jwks.
		JWTClaimsSet claims = new JWTClaimsSet.Builder().issuer(externalIssuer).subject("bob").audience("demo")
				.issueTime(new Date()).expirationTime(new Date(System.currentTimeMillis() + 60_000)).build();
		String exchange = "grant_type=" + encode("urn:ietf:params:oauth:grant-type:token-exchange") + "&audience=backend"
				+ "&subject_token_type=" + encode("urn:ietf:params:oauth:token-type:jwt") + "&subject_token=";
		// The exchange is authenticated as demo-client, and the new access token must carry bob as
		// subject.
		HttpResponse<String> token = browser().send(form("/token", basic(CLIENT_ID, CLIENT_SECRET), exchange + signed(clientKey, claims)));
		assertEquals(200, token.statusCode(), token.body());
		String accessToken = json(token.body(), "access_token");
		assertTrue(new String(Base64.getUrlDecoder().decode(accessToken.split("\\.")[1]), StandardCharsets.UTF_8).contains("\"sub\":\"bob\""), token.body());

		// A new key with the same key ID, so a lookup by kid finds the published key but the
		// signature does not verify; this must give 400 invalid_request.
		RSAKey otherKey = new RSAKeyGenerator(2048).keyID(clientKey.getKeyID()).generate();
		HttpResponse<String> forged = browser().send(form("/token", basic(CLIENT_ID, CLIENT_SECRET), exchange + signed(otherKey, claims)));
		assertEquals(400, forged.statusCode(), forged.body());
		assertTrue(forged.body().contains("invalid_request"), forged.body());
	}

	@Test
	void aliceListsHerSessionsSetsAnAllowedAttributeAndEndsHerOtherSession() throws Exception {
		// Two separate browsers log alice in twice, which gives two sessions.
		String first = json(authorizationCodeFlow(browser()), "access_token");
		String second = json(authorizationCodeFlow(browser()), "access_token");
		Browser client = browser();
		HttpResponse<String> current = client.send(oauth2("/session").header("Authorization", "Bearer " + second));
		assertEquals(200, current.statusCode(), current.body());
		// The id of the second session; json() takes the last "id" in the body.
		String secondSession = json(current.body(), "id");
		// The first session's token can list alice's sessions, and that list must include the
		// second session.
		HttpResponse<String> sessions = client.send(oauth2("/sessions").header("Authorization", "Bearer " + first));
		assertEquals(200, sessions.statusCode(), sessions.body());
		assertTrue(sessions.body().contains(secondSession), sessions.body());

		// JSON:API body for the second session; %s is filled with the attribute name by
		// formatted().
		String update = "{\"data\":{\"type\":\"oauth2-session-custom-attributes\",\"id\":\"" + secondSession + "\",\"attributes\":{\"%s\":\"phone\"}}}";
		HttpResponse<String> updated = client.send(oauth2("/session/custom-attributes").header("Authorization", "Bearer " + second)
				.header("Content-Type", "application/json").method("PATCH", HttpRequest.BodyPublishers.ofString(update.formatted("device"))));
		assertEquals(200, updated.statusCode(), updated.body());
		assertTrue(updated.body().contains("\"device\":\"phone\""), updated.body());
		HttpResponse<String> unknown = client.send(oauth2("/session/custom-attributes").header("Authorization", "Bearer " + second)
				.header("Content-Type", "application/json").method("PATCH", HttpRequest.BodyPublishers.ofString(update.formatted("colour"))));
		assertEquals(400, unknown.statusCode(), unknown.body());

		// The first session ends the second one; after that, the second session's token must get
		// 401 at /session.
		HttpResponse<String> deleted = client.send(oauth2("/sessions/" + secondSession).header("Authorization", "Bearer " + first).DELETE());
		assertEquals(204, deleted.statusCode(), deleted.body());
		assertEquals(401, client.send(oauth2("/session").header("Authorization", "Bearer " + second)).statusCode());
	}

	@Test
	void theCheckSessionFrameIsServedAndOnlyTheClientsOriginPasses() throws Exception {
		Browser browser = browser();
		HttpResponse<String> frame = browser.send(HttpRequest.newBuilder(URI.create(moduleUrl + "/oauth2/v3/" + AS + "/check-session")));
		// The check-session frame is answered with a redirect.
		assertEquals(302, frame.statusCode(), frame.body());
		String origin = "{\"clientId\":\"" + CLIENT_ID + "\",\"origin\":\"%s\"}";
		HttpResponse<String> allowed = browser.send(oauth2("/check-origin").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(origin.formatted(redirectUri.replace("/cb", "")))));
		assertEquals(200, allowed.statusCode(), allowed.body());
		assertTrue(allowed.body().contains("\"allowed\":true"), allowed.body());
		// Any other origin must be reported as not allowed; no status is asserted here.
		HttpResponse<String> foreign = browser.send(oauth2("/check-origin").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(origin.formatted("http://attacker.example"))));
		assertTrue(foreign.body().contains("\"allowed\":false"), foreign.body());
	}

	@Test
	void aliceLogsOutAndTheClientHearsItOnItsBackChannel() throws Exception {
		Browser browser = browser();
		String accessToken = json(authorizationCodeFlow(browser), "access_token");
		// Drops logout bodies left over from earlier tests, so the poll below reads only this
		// logout.
		LOGOUT_TOKENS.clear();
		// Ends alice's login session on this browser; the server then notifies the client's
		// back-channel URI on the partner.
		HttpResponse<String> logout = browser.send(HttpRequest.newBuilder(URI.create(moduleUrl + "/rest/public/authentication/"))
				.header("X-Same-Domain", "1").DELETE());
		assertEquals(204, logout.statusCode(), logout.body());
		// Waits up to 10 seconds; poll returns null on timeout, which the assertion reports.
		String body = LOGOUT_TOKENS.poll(10, TimeUnit.SECONDS);
		assertTrue(body != null && body.startsWith("logout_token="), String.valueOf(body));
		// Takes the value after "logout_token=" as a JWT and decodes its middle segment to read
		// the claims.
		String claims = new String(Base64.getUrlDecoder().decode(body.substring("logout_token=".length()).split("\\.")[1]), StandardCharsets.UTF_8);
		assertTrue(claims.contains("\"sub\":\"alice\"") && claims.contains("http://schemas.openid.net/event/backchannel-logout"), claims);
		// After logout, the access token from the same session must be inactive.
		HttpResponse<String> inactive = browser.send(form("/introspect", basic("resource-server", "resource-server-secret"), "token=" + accessToken));
		assertTrue(inactive.body().contains("\"active\":false"), inactive.body());
	}

	@Test
	void aRegisteredClientIsStoredAndGetsTokensWithItsNewSecret() throws Exception {
		Browser client = browser();
		// One builder serves both registrations; the second POST call replaces the body.
		HttpRequest.Builder register = HttpRequest.newBuilder(URI.create(moduleUrl + "/rest/public/tech-client-registration/oauth2/" + AS + "/register"))
				.header("X-Same-Domain", "1").header("Content-Type", "application/json");
		// Registers a client_credentials client; the 201 reply carries the new client_id and
		// client_secret, which then obtain a token.
		HttpResponse<String> registered = client.send(register.POST(HttpRequest.BodyPublishers.ofString("{\"client_name\":\"Registered\","
				+ "\"grant_types\":[\"client_credentials\"],\"scope\":\"profile\",\"token_endpoint_auth_method\":\"client_secret_basic\"}")));
		assertEquals(201, registered.statusCode(), registered.body());
		String clientId = json(registered.body(), "client_id");
		HttpResponse<String> token = client.send(form("/token", basic(clientId, json(registered.body(), "client_secret")),
				"grant_type=client_credentials&scope=profile"));
		assertEquals(200, token.statusCode(), token.body());

		// An authorization_code registration without redirect URIs must be refused with
		// invalid_redirect_uri.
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
		// Reopens the keystore that start() wrote, so the signing certificate doubles as the
		// client certificate that the mtls client expects.
		KeyStore keystore = KeyStore.getInstance(configRoot.resolve("instances/test/oauth2-signing.p12").toFile(), "keystore-pw".toCharArray());
		// PEM built from the certificate's DER encoding with the MIME encoder, which wraps lines
		// at 76 characters.
		String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(keystore.getCertificate("signing").getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
		HttpRequest.Builder request = token("mtls", "grant_type=client_credentials&scope=profile&client_id=mtls-client");
		// copy() keeps the header off the shared builder, so the second send goes without a
		// certificate and must get 401 invalid_client.
		HttpResponse<String> token = browser().send(request.copy().header("X-Forwarded-mTLS-Client-Cert", encode(pem)));
		assertEquals(200, token.statusCode(), token.body());
		HttpResponse<String> without = browser().send(request);
		assertEquals(401, without.statusCode(), without.body());
		assertTrue(without.body().contains("invalid_client"), without.body());
	}

	private static String signed(RSAKey key, JWTClaimsSet claims) throws Exception {
		// RS256 with the key's kid in the header, so the verifier can pick the matching key from a
		// JWKS.
		SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), claims);
		jwt.sign(new RSASSASigner(key));
		return jwt.serialize();
	}

	/**
	 * Registers a context that always answers 200 with the given JSON and an exact Content-Length.
	 */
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
		// Unlike form(), it sends neither an Authorization nor an X-Same-Domain header, and the
		// server is chosen by the as argument rather than by AS.
		return HttpRequest.newBuilder(URI.create(moduleUrl + "/rest/oauth2/authorization-servers/" + as + "/token"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body));
	}

	private static HttpRequest.Builder form(String path, String authorization, String body) {
		// Adds the given Authorization header to a form-encoded POST on the AS server.
		return oauth2(path).header("Authorization", authorization).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body));
	}

	private static String encode(String value) {
		// Form encoding: reserved characters become %XX and spaces become "+".
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	/**
	 * Scans the raw query and returns the value still encoded; for example,
	 * "...cb?code=ab%2F&state=state-1" with "code" gives "ab%2F". Matching name + "=" keeps a name
	 * like code_x from matching. If the parameter is missing, an AssertionError fails the test and
	 * shows the URI.
	 */
	private static String parameter(String uri, String name) {
		for (String pair : URI.create(uri).getRawQuery().split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		throw new AssertionError(name + " missing in " + uri);
	}

	private static String issuer() {
		// Depends on moduleUrl, so it works only after config() has set it.
		return moduleUrl + "/" + AS;
	}

	private static HttpRequest.Builder oauth2(String path) {
		// Every REST call to the AS server carries X-Same-Domain: 1.
		return HttpRequest.newBuilder(URI.create(moduleUrl + "/rest/oauth2/authorization-servers/" + AS + path)).header("X-Same-Domain", "1");
	}

	private static String basic(String clientId, String secret) {
		// Joins id and secret with a colon before TestServer.basic builds the header.
		return TestServer.basic(clientId + ":" + secret);
	}

	/** A browser or client with its own cookies. */
	private static Browser browser() {
		// Each call gives new, empty cookies, so a fresh browser never shares a login session with
		// another.
		return new Browser(moduleUrl + "/rest/public/authentication");
	}

	/**
	 * The Loginapp section of the federation example on the test's database, with the
	 * authorization servers of the tests, for the Loginapp on the port of the instance.
	 */
	private static String config(String jdbcUrl) {
		// Must come first, because issuer() and the MODULE_URL replacement both read moduleUrl.
		moduleUrl = OAuth2Servers.moduleUrl(configRoot);
		String loginapp = OAuth2Servers.loginapp();
		// Puts the H2 header for the given JDBC URL in front of the Loginapp template and replaces
		// its placeholders with this run's values.
		return TestServer.H2_HEADER.formatted(jdbcUrl) + loginapp
				.replace("ISSUER", issuer()).replace("REDIRECT_URI", redirectUri).replace("KEYSTORE", keystore.toString())
				.replace("MODULE_URL", moduleUrl).replace("EXTERNAL", externalIssuer).replace("CLIENT_KEY", clientPublicKeyPem());
	}

	private static String clientPublicKeyPem() {
		// config() declares no checked exceptions, so a failure while encoding the key is rethrown
		// as IllegalStateException.
		try {
			return OAuth2Servers.publicKeyPem(clientKey.toPublicKey());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
