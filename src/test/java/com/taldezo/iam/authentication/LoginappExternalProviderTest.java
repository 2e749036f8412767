/*
 * Runs a Loginapp against a small OpenID provider served by a JDK HttpServer on loopback and
 * drives two applications through the authorization-code flow over REST. The provider must start
 * before the Loginapp, because config embeds its port in the discovery URL, and alice's account
 * link row is inserted before licensing. authorizationResponse plays the browser: it follows the
 * authorization request URI to the provider's /authorize, which issues a code at once, and passes
 * the returned query to the check endpoint. The ID token that /token issues is signed with
 * signingKey and checked against the key published at /jwks. signingKey and nonces are state
 * shared between the test thread and the provider's handlers.
 */
package com.taldezo.iam.authentication;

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
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Login through an external OpenID provider (the Loginapp as OAuth 2.0 client, the provider
 * found by discovery): a provider account linked to a local user, and an unknown one registered and
 * linked. The provider is a small server of the test on 127.0.0.1 that answers an authorization
 * request with a code straight away, as if the user had logged in there, and issues an ID token
 * signed with its key (or, when told, with another).
 */
class LoginappExternalProviderTest {

	/** The provider's clients of the Loginapp and the subject that each one's logins carry. */
	private static final String LINKED_CLIENT = "iam-linked";
	private static final String REGISTERING_CLIENT = "iam-registering";
	/**
	 * The token endpoint picks the subject by the client id of the Basic credentials: logins
	 * through extidp's client carry ext-alice-77, linked to alice in start, and logins through
	 * extreg's client carry ext-newcomer-5, which has no link.
	 */
	private static final Map<String, String> SUBJECTS = Map.of(LINKED_CLIENT, "ext-alice-77", REGISTERING_CLIENT, "ext-newcomer-5");

	@TempDir
	static Path configRoot;

	private static TestServer server;
	private static HttpServer provider;
	private static RSAKey providerKey;
	/**
	 * The key /token signs with; volatile because the test thread swaps it while provider handler
	 * threads read it, and since /jwks always publishes providerKey, any other value makes the ID
	 * token fail verification.
	 */
	private static volatile RSAKey signingKey;
	/**
	 * Maps each issued code to the nonce of its authorization request; /token removes the entry,
	 * so a code works once and an unknown code gets 400.
	 */
	private static final Map<String, String> nonces = new ConcurrentHashMap<>();

	@BeforeAll
	static void start() throws Exception {
		// Generated before the provider starts, since /jwks and /token read it.
		providerKey = new RSAKeyGenerator(2048).keyID("provider-key").generate();
		signingKey = providerKey;
		// Port zero lets the system pick a free port, read back later through getAddress.
		provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		provider.createContext("/", LoginappExternalProviderTest::serveProvider);
		provider.start();
		server = TestServer.start(configRoot, "loginapp", LoginappExternalProviderTest::config, ParameterSpec.LOGINAPP_CLASSPATH)
				.awaitUnlicensed("loginapp");
		server.storeUser("alice", "Alice-Secret-1");
		// Links subject ext-alice-77 under provider id extidp to alice, which the first test
		// expects to identify alice without registering anyone.
		server.update("INSERT INTO account_link (username, provider_id, account_sub, tenant_id) VALUES (?, ?, ?, ?)",
				"alice", "extidp", "ext-alice-77", "no_tenant");
		// Licenses the OAuth client, account linking and social registration features on top of
		// the base feature.
		server.license(Loginapp.LOGINAPP_CONFIG_IDENTIFIER, Configuration.getInstance(),
				() -> Config.isActive() && Configuration.getInstance().isLicensed(), "AirlockIAM", "OAuthClient", "OAuthAccountLinking",
				"OAuthSocialRegistration");
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		// Zero stops the provider without waiting for open exchanges.
		provider.stop(0);
	}

	@Test
	void identifiesTheLinkedUserThroughTheProviderAndRefusesAnIdTokenOfAnotherKey() throws Exception {
		Browser browser = browser();
		// Starting the extidp application answers 401 with the authorization request URI, since
		// the flow needs the provider first.
		HttpResponse<String> access = browser.post("/applications/extidp/access", "{}");
		assertEquals(401, access.statusCode(), access.body());
		assertTrue(access.body().contains("\"nextAuthStep\":\"OAUTH2_CLIENT_AUTHORIZATION_REQUIRED\""), access.body());
		// The check body carries code and state; on success no step is pending and the session
		// state names alice.
		HttpResponse<String> checked = browser.post("/oauth2/client/authorization/check", authorizationResponse(access.body()));
		assertEquals(200, checked.statusCode(), checked.body());
		assertTrue(!checked.body().contains("nextAuthStep"), checked.body());
		assertTrue(browser.get("/").body().contains("alice"));

		// A new key under the same key id: the header at /token always says provider-key and /jwks
		// still publishes providerKey, so the Loginapp verifies against the old public key, the
		// signature does not match, and the check answers 403.
		signingKey = new RSAKeyGenerator(2048).keyID("provider-key").generate();
		try {
			// A fresh browser, so the second attempt runs in a new session.
			Browser intruder = browser();
			HttpResponse<String> refused = intruder.post("/oauth2/client/authorization/check",
					authorizationResponse(intruder.post("/applications/extidp/access", "{}").body()));
			assertEquals(403, refused.statusCode(), refused.body());
			assertTrue(refused.body().contains("OAUTH2_CLIENT_AUTHORIZATION_FAILED"), refused.body());
		} finally {
			// Restored in finally because JUnit does not fix the test order, and a failed
			// assertion would otherwise leave the wrong key for the registration test.
			signingKey = providerKey;
		}
	}

	@Test
	void registersAndLinksAnUnknownProviderAccountOnceTheUserAcknowledges() throws Exception {
		Browser browser = browser();
		// The extreg client yields ext-newcomer-5, which has no link, so the flow takes the
		// registration path.
		HttpResponse<String> access = browser.post("/applications/extreg/access", "{}");
		HttpResponse<String> checked = browser.post("/oauth2/client/authorization/check", authorizationResponse(access.body()));
		assertEquals(200, checked.statusCode(), checked.body());
		assertTrue(checked.body().contains("\"nextAuthStep\":\"MESSAGE_ACKNOWLEDGMENT_REQUIRED\""), checked.body());
		assertTrue(checked.body().contains("\"messageId\":\"automated-account-registration-confirmation\""), checked.body());
		// Registration waits for the acknowledgment, and until then no link exists.
		assertEquals(null, linkedUser("extreg", "ext-newcomer-5"));

		// Acknowledging completes the registration; the new link names a generated username, which
		// the session state then shows.
		HttpResponse<String> acknowledged = browser.post("/message/acknowledge", "{}");
		assertEquals(200, acknowledged.statusCode(), acknowledged.body());
		String registered = linkedUser("extreg", "ext-newcomer-5");
		assertTrue(registered != null && browser.get("/").body().contains(registered), registered);
	}

	/** The local user that the account link of the provider's subject names, or null. */
	private static String linkedUser(String providerId, String subject) {
		return server.value("SELECT username FROM account_link WHERE provider_id = ? AND account_sub = ?", providerId, subject);
	}

	/**
	 * Follows the authorization request URI to the provider, as the browser does, and the provider's
	 * redirect to the Loginapp (with this server's address for the configured external one), through
	 * the legacy client endpoint's redirect where it points there; returns the query string of the
	 * authorization response as the check's body.
	 */
	private static String authorizationResponse(String retrieved) throws Exception {
		// Takes the URI out of the JSON step response with a regex that stops at the next double
		// quote.
		Matcher uri = Pattern.compile("\"authorizationRequestUri\":\"([^\"]+)\"").matcher(retrieved);
		assertTrue(uri.find(), retrieved);
		// The provider answers /authorize with a 302 to the configured redirect URI, carrying code
		// and state.
		URI location = redirect(URI.create(uri.group(1)));
		// Only the legacy redirect URI ends this way; its external host is not served, so the same
		// path and query go to the test server, whose legacy endpoint redirects once more to the
		// UI route.
		if (location.getPath().endsWith("/oauth2-client")) {
			location = redirect(URI.create(server.url(location.getRawPath() + "?" + location.getRawQuery())));
			assertEquals("/auth/ui/app/oauth2/client", location.getPath());
		}
		// The raw query is passed on as received, with any percent-encoding intact.
		return "{\"queryString\":\"" + location.getRawQuery() + "\"}";
	}

	private static URI redirect(URI uri) throws Exception {
		// A new default HttpClient does not follow redirects, so the 302 and its Location header
		// come back here.
		HttpResponse<Void> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.discarding());
		// On a missing redirect the failure message names the requested URI.
		assertEquals(302, response.statusCode(), uri.toString());
		return URI.create(response.headers().firstValue("Location").orElseThrow());
	}

	/**
	 * One context serves every provider path; the base is built from the bound port, so the
	 * discovery issuer and the iss claim of issued tokens agree.
	 */
	private static void serveProvider(HttpExchange exchange) throws IOException {
		String base = "http://127.0.0.1:" + provider.getAddress().getPort();
		String path = exchange.getRequestURI().getPath();
		// Closing the exchange ends each response, including those sent with length -1, which
		// means no body.
		try (exchange) {
			switch (path) {
				// The backslashes at line ends keep the discovery document on one line; %1$s fills
				// every endpoint with the same base.
				case "/.well-known/openid-configuration" -> json(exchange, """
						{"issuer":"%1$s","authorization_endpoint":"%1$s/authorize","token_endpoint":"%1$s/token",\
						"jwks_uri":"%1$s/jwks","response_types_supported":["code"],\
						"subject_types_supported":["public"],"id_token_signing_alg_values_supported":["RS256"],\
						"token_endpoint_auth_methods_supported":["client_secret_basic"]}""".formatted(base));
				// Publishes only providerKey's public part, whatever signingKey holds.
				case "/jwks" -> json(exchange, new JWKSet(providerKey.toPublicJWK()).toString());
				case "/authorize" -> {
					// There is no login page: a code is issued at once and state is echoed back
					// unchanged.
					Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
					String code = UUID.randomUUID().toString();
					// A missing nonce is stored as empty, and the ID token then carries an empty
					// nonce claim.
					nonces.put(code, query.getOrDefault("nonce", ""));
					exchange.getResponseHeaders().add("Location", query.get("redirect_uri") + "?code=" + code + "&state=" + query.get("state"));
					exchange.sendResponseHeaders(302, -1);
				}
				case "/token" -> {
					// The form body is decoded with the same parser as a query string.
					Map<String, String> form = parameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
					String basic = exchange.getRequestHeaders().getFirst("Authorization");
					// Client id and secret come from Basic credentials, the client_secret_basic
					// method that discovery advertises.
					String[] client = new String(Base64.getDecoder().decode(basic.substring("Basic ".length())), StandardCharsets.UTF_8).split(":");
					String clientId = client[0];
					// The code is removed before the client checks, so it is spent even when the
					// request is refused.
					String nonce = nonces.remove(form.get("code"));
					// Answers 400 for an unknown or already used code, an unknown client id or a
					// wrong secret.
					if (nonce == null || !SUBJECTS.containsKey(clientId) || !"provider-secret".equals(client[1])) {
						exchange.sendResponseHeaders(400, -1);
						return;
					}
					// Subject chosen by client id, audience set to the client id, expiry 300,000
					// ms, that is five minutes after issue, and the nonce stored for this code
					// copied into the token.
					JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().issuer(base).subject(SUBJECTS.get(clientId)).audience(clientId)
							.issueTime(new Date()).expirationTime(new Date(System.currentTimeMillis() + 300_000)).claim("nonce", nonce);
					// The key id in the header is fixed, independent of which key signs.
					SignedJWT idToken = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("provider-key").build(), claims.build());
					idToken.sign(new RSASSASigner(signingKey));
					json(exchange, "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\",\"expires_in\":300,\"id_token\":\""
							+ idToken.serialize() + "\"}");
				}
				// Any other path gets 404 with no body.
				default -> exchange.sendResponseHeaders(404, -1);
			}
		} catch (Exception e) {
			exchange.sendResponseHeaders(500, -1);
		}
	}

	private static void json(HttpExchange exchange, String body) throws IOException {
		// The length sent must be the UTF-8 byte count, not the character count.
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// Headers must be set before sendResponseHeaders, after which they are fixed.
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	/**
	 * Parses a form-encoded string: null gives an empty map, split with limit 2 keeps later equals
	 * signs in the value, a pair without one gets an empty value, and a repeated key keeps its
	 * last value; "a=b=c&d" yields a to b=c and d to empty.
	 */
	private static Map<String, String> parameters(String query) {
		Map<String, String> parameters = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] keyValue = pair.split("=", 2);
			parameters.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
					keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
		}
		return parameters;
	}

	/**
	 * Each call creates its own browser, and so its own session, against the authentication REST
	 * base.
	 */
	private static Browser browser() {
		return new Browser(server.url("/auth/rest/public/authentication"));
	}

	/**
	 * The Loginapp of the example with two OIDC client settings on the provider and an application for
	 * each: "extidp" identifies users by their account links, "extreg" registers unknown users.
	 */
	private static String config(String jdbcUrl) {
		// Splices the SSO settings reference after the state repository and the applications list
		// after the default application; both text blocks must match the example's lines exactly,
		// or String.replace leaves the section unchanged.
		String loginapp = TestServer.exampleSection("  - id: loginapp\n", "InMemoryStateRepositoryConfig\n").replace("""
				      stateRepository:
				        ref: loginapp-state-repository
				""", """
				      stateRepository:
				        ref: loginapp-state-repository
				      oAuth2SSOSettings:
				        ref: oauth2-sso-settings
				""").replace("""
				      defaultApplication:
				        ref: loginapp-default-application
				""", """
				      defaultApplication:
				        ref: loginapp-default-application
				      applications:
				        - pluginList:
				            - ref: extidp-app
				            - ref: extreg-app
				""");
		// Only the last text block goes through formatted, which fills both externalIamURL
		// entries; moreSettings starts with an indented property, so for extreg
		// accountRegistrationConfig attaches to the extreg-oidc item that ends the
		// providerApplication text, and the registration and username items follow as entries of
		// their own.
		return TestServer.H2_HEADER.formatted(jdbcUrl) + loginapp + providerApplication("extidp", LINKED_CLIENT, "legacy-endpoint-redirect", "")
				+ providerApplication("extreg", REGISTERING_CLIENT, "ui-redirect", """
				      accountRegistrationConfig:
				        ref: extreg-registration
				  - id: extreg-registration
				    displayName: Automated Account Registration
				    type: com.taldezo.iam.oauth2.application.configuration.accountregistration.AccountRegistrationConfig
				    properties:
				      usernameProvider:
				        ref: extreg-generated-username
				  - id: extreg-generated-username
				    displayName: Generated Username
				    type: com.taldezo.iam.oauth2.application.configuration.accountregistration.GeneratedUsernameConfig
				""") + """
				  - id: oauth2-sso-settings
				    displayName: OAuth 2.0 SSO Settings
				    type: com.taldezo.iam.login.app.misc.configuration.OAuth2SSOClientSettings
				    properties:
				      flowClientSettings:
				        - pluginList:
				            - ref: extidp-oidc
				            - ref: extreg-oidc
				      accountLinkPersister:
				        ref: account-links
				      legacyClientEndpointSupport:
				        ref: legacy-endpoint-ui
				  - id: legacy-endpoint-ui
				    displayName: Legacy Client Endpoint UI Redirect
				    type: com.taldezo.iam.oauth2.application.configuration.client.OAuth2LegacyClientEndpointRestUiSupport
				  - id: account-links
				    displayName: Account Links
				    type: com.taldezo.iam.common.application.configuration.accountlink.persistence.AccountLinkDatabasePersisterConfig
				    properties:
				      sqlDataSource:
				        ref: h2-database
				  - id: ui-redirect
				    displayName: UI Redirect URI
				    type: com.taldezo.iam.oauth2.application.configuration.client.OAuth2RestUiClientRedirectUriConfig
				    properties:
				      externalIamURL: %1$s
				  - id: legacy-endpoint-redirect
				    displayName: Legacy Client Endpoint Redirect URI
				    type: com.taldezo.iam.oauth2.application.configuration.client.OAuth2LegacyClientEndpointRedirectUriConfig
				    properties:
				      externalIamURL: %1$s
				  - id: provider-http
				    displayName: Provider HTTP Client
				    type: com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig
				  - id: provider-username
				    displayName: Provider Username
				    type: com.taldezo.iam.oauth2.application.configuration.client.OAuth2RemoteUsernameResource
				    properties:
				      resourceSelector:
				        ref: provider-sub
				  - id: provider-sub
				    displayName: Provider Subject
				    type: com.taldezo.iam.oauth2.application.configuration.client.OAuth2SimpleResourceSelector
				    properties:
				      key: sub
				""".formatted("https://login.example.test/auth/");
	}

	/** An application whose flow is the OAuth 2.0 SSO step for the provider's OIDC client settings (discovery) with the given client. */
	private static String providerApplication(String id, String clientId, String redirect, String moreSettings) {
		// Per id: application, application id, a flow with one SSO step, the provider id shared by
		// step and client settings, and OIDC client settings that discover the provider through
		// its port; redirect names one of the two redirect URI items defined in config.
		return """
				  - id: %1$s-app
				    displayName: Application %1$s
				    type: com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationConfig
				    properties:
				      applicationId:
				        ref: %1$s-app-id
				      authenticationFlow:
				        ref: %1$s-flow
				  - id: %1$s-app-id
				    displayName: Application ID %1$s
				    type: com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig
				    properties:
				      applicationId: %1$s
				  - id: %1$s-flow
				    displayName: Flow %1$s
				    type: com.taldezo.iam.authentication.application.configuration.AuthenticationFlowConfig
				    properties:
				      steps:
				        - pluginList:
				            - ref: %1$s-sso-step
				  - id: %1$s-sso-step
				    displayName: SSO Step %1$s
				    type: com.taldezo.iam.oauth2.application.configuration.OAuth2SsoStepConfig
				    properties:
				      providerId:
				        ref: %1$s-provider-id
				  - id: %1$s-provider-id
				    displayName: Provider ID %1$s
				    type: com.taldezo.iam.oauth2.application.configuration.OAuth2ProviderIdentifierConfig
				    properties:
				      providerId: %1$s
				  - id: %1$s-oidc
				    displayName: OIDC Client %1$s
				    type: com.taldezo.iam.oauth2.application.configuration.OpenIDConnectDiscoverySsoFlowClientSettings
				    properties:
				      clientId: %2$s
				      clientSecret: provider-secret
				      enableAccountLinking: true
				      providerId:
				        ref: %1$s-provider-id
				      clientRedirectURI:
				        ref: %4$s
				      httpClient:
				        ref: provider-http
				      discoveryEndpointURL: http://127.0.0.1:%3$d/.well-known/openid-configuration
				      idTokenResources:
				        - pluginList:
				            - ref: provider-username
				""".formatted(id, clientId, provider.getAddress().getPort(), redirect) + moreSettings;
	}
}
