package com.taldezo.iam.oauth2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldezo.iam.application.parameters.domain.model.ParameterSpec;
import com.taldezo.iam.application.webserver.infrastructure.WebServerMain;
import com.taldezo.iam.core.misc.plugin.config.activation.ConfigActivator;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.core.misc.util.password.hash.SHA256HexPasswordHash;
import com.taldezo.iam.license.domain.model.verification.input.License;
import com.taldezo.iam.login.app.misc.config.Configuration;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.plugin.framework.application.service.license.DefaultPluginConfigLicenseManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The OAuth 2.0 / OpenID Connect authorization server "demo" of the Loginapp, started as
 * LoginappTest starts it, with the authorization server added to the Loginapp section of the
 * example configuration, and called through the Loginapp's own OAuth2 REST applications. The
 * tests enter past the licence check by the test's own activation of the module's configuration.
 */
class OAuth2AuthorizationServerTest {

	private static final String AS = "demo";
	private static final String CLIENT_ID = "demo-client";
	private static final String CLIENT_SECRET = "demo-client-secret-0123456789abcdef";

	@TempDir
	static Path configRoot;

	private static Properties systemProperties;
	private static String moduleUrl;
	private static String redirectUri;
	private static ConfigActivator testActivator;

	@BeforeAll
	static void start() throws Exception {
		systemProperties = (Properties) System.getProperties().clone();
		System.getProperties().keySet().removeIf(key -> key.toString().startsWith("iam."));
		System.setProperty(ParameterSpec.LOGINAPP_CLASSPATH.systemPropertyKey(), "");
		int port = freePort();
		String jdbcUrl = "jdbc:h2:tcp://localhost:" + freePort() + "/iamdb";
		moduleUrl = "http://127.0.0.1:" + port + "/auth";
		redirectUri = "http://127.0.0.1:" + freePort() + "/cb";
		Path instance = Files.createDirectories(configRoot.resolve("instances/test"));
		Path keystore = signingKeystore(instance);
		Files.writeString(instance.resolve("instance.properties"), "iam.modules = h2,loginapp\n"
				+ "iam.web-server.http.port = " + port + "\niam.h2.jdbc.url = " + jdbcUrl + "\niam.config.format = yaml\n");
		Files.writeString(instance.resolve("iam-config.yaml"), config(jdbcUrl, keystore));
		Thread server = new Thread(() -> {
			try {
				WebServerMain.main(new String[] {"--config-root", configRoot.toString()});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		server.setDaemon(true);
		server.start();

		Path activationState = instance.resolve(".activated-configs/MedusaConfigActivationState.loginapp");
		await(() -> Files.isRegularFile(activationState) && read(activationState).contains("FAILED"));
		storeUser(jdbcUrl);
		licensed();
	}

	@AfterAll
	static void stop() throws Exception {
		if (testActivator != null) {
			testActivator.close();
		}
		System.setProperties(systemProperties);
	}

	@Test
	void discoveryAndJwksDescribeTheServerAndItsSigningKey() throws Exception {
		Browser client = new Browser();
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
		HttpResponse<String> userInfo = new Browser().send(oauth2("/userinfo").header("Authorization", "Bearer " + accessToken));
		assertEquals(200, userInfo.statusCode(), userInfo.body());
		assertTrue(userInfo.body().contains("\"sub\":\"alice\""), userInfo.body());
	}

	/**
	 * The authorization code flow with PKCE as a browser and the client go through it: the
	 * authorization request, alice's login, the code at the redirect URI and its exchange at the
	 * token endpoint with the client secret in the header.
	 */
	private static String authorizationCodeFlowAccessToken() throws Exception {
		Browser browser = new Browser();
		String verifier = "verifier-0123456789-0123456789-0123456789-0123456789";
		String challenge = Base64.getUrlEncoder().withoutPadding()
				.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
		String query = "response_type=code&client_id=" + CLIENT_ID + "&redirect_uri=" + encode(redirectUri)
				+ "&scope=openid%20profile&state=state-1&nonce=nonce-1&code_challenge=" + challenge + "&code_challenge_method=S256";
		HttpResponse<String> authorize = browser.send(HttpRequest.newBuilder(URI.create(moduleUrl + "/oauth2/v3/" + AS + "/authorize?" + query)));
		assertEquals(302, authorize.statusCode(), authorize.body());

		HttpResponse<String> flow = browser.post("/oauth2/authorization-servers/" + AS + "/authorize", "{\"queryString\":\"" + query + "\"}");
		assertEquals(401, flow.statusCode(), flow.body());
		assertTrue(flow.body().contains("\"nextAuthStep\":\"PASSWORD_REQUIRED\""), flow.body());
		HttpResponse<String> login = browser.post("/password/check", "{\"username\":\"alice\",\"password\":\"Alice-Secret-1\"}");
		assertEquals(200, login.statusCode(), login.body());
		String callback = login.headers().firstValue("X-Forward-URL").orElseThrow(() -> new AssertionError(login.headers() + login.body()));
		assertTrue(callback.startsWith(redirectUri + "?") && callback.contains("state=state-1"), callback);
		String code = parameter(callback, "code");

		String exchange = "grant_type=authorization_code&code=" + code + "&redirect_uri=" + encode(redirectUri) + "&code_verifier=" + verifier;
		HttpResponse<String> token = browser.send(form("/token", basic(CLIENT_ID, CLIENT_SECRET), exchange));
		assertEquals(200, token.statusCode(), token.body());
		assertTrue(token.body().contains("\"id_token\""), token.body());
		return token.body().replaceAll(".*\"access_token\"\\s*:\\s*\"([^\"]+)\".*", "$1");
	}

	@Test
	void anUnregisteredRedirectUriIsRefusedWithoutARedirect() throws Exception {
		Browser browser = new Browser();
		String query = "response_type=code&client_id=" + CLIENT_ID + "&redirect_uri=" + encode(redirectUri + "/other")
				+ "&scope=openid&state=state-2&nonce=nonce-2";
		HttpResponse<String> flow = browser.post("/oauth2/authorization-servers/" + AS + "/authorize", "{\"queryString\":\"" + query + "\"}");
		assertEquals(403, flow.statusCode(), flow.body());
		assertTrue(flow.body().contains("\"code\":\"OAUTH2_AUTHORIZATION_SERVER_INVALID_AUTHORIZATION_REQUEST\""), flow.body());
		assertTrue(!flow.body().contains("clientRedirectUri"), flow.body());
	}

	@Test
	void aBadClientSecretIsRefusedAtTheTokenEndpoint() throws Exception {
		HttpResponse<String> token = new Browser().send(form("/token", basic(CLIENT_ID, "wrong-secret"), "grant_type=client_credentials&scope=profile"));
		assertEquals(401, token.statusCode(), token.body());
		assertTrue(token.body().contains("invalid_client"), token.body());
	}

	@Test
	void clientCredentialsGrantGivesTheClientASignedAccessToken() throws Exception {
		HttpResponse<String> token = new Browser().send(form("/token", basic(CLIENT_ID, CLIENT_SECRET), "grant_type=client_credentials&scope=profile"));
		assertEquals(200, token.statusCode(), token.body());
		String accessToken = token.body().replaceAll(".*\"access_token\"\\s*:\\s*\"([^\"]+)\".*", "$1");
		assertEquals(3, accessToken.split("\\.").length, token.body());
		assertTrue(new String(Base64.getUrlDecoder().decode(accessToken.split("\\.")[1]), StandardCharsets.UTF_8)
				.contains("\"sub\":\"" + CLIENT_ID + "\""), token.body());
	}

	@Test
	void introspectionShowsAlicesAccessTokenActiveUntilTheClientRevokesIt() throws Exception {
		Browser client = new Browser();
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
		return HttpRequest.newBuilder(URI.create(moduleUrl + "/rest/oauth2/authorization-servers/" + AS + path));
	}

	private static String basic(String clientId, String secret) {
		return "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + secret).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Activates the module's configuration through its own configuration container, with a licence
	 * of the test for the modules that the configuration uses.
	 */
	private static synchronized void licensed() throws Exception {
		if (testActivator == null) {
			License license = License.builder().licensedModules(Set.of("AirlockIAM", "OAuthServer")).build();
			testActivator = new ConfigActivator(Loginapp.LOGINAPP_CONFIG_IDENTIFIER,
					ConfigActivator.ContextHandling.ALL_CONTEXTS, Optional.empty(),
					new DefaultPluginConfigLicenseManager(() -> license, () -> Optional.of(1), message -> { }));
			testActivator.loadPluginTreeAsync(Configuration.getInstance());
			await(() -> Config.isActive() && Configuration.getInstance().isLicensed());
		}
	}

	/**
	 * A browser or client with its own cookies.
	 */
	private record Browser(HttpClient client) {

		Browser() {
			this(HttpClient.newBuilder().cookieHandler(new CookieManager()).build());
		}

		HttpResponse<String> post(String path, String json) throws Exception {
			return send(HttpRequest.newBuilder(URI.create(moduleUrl + "/rest/public/authentication" + path))
					.header("X-Same-Domain", "1").header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(json)));
		}

		HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
			return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
		}
	}

	private static void storeUser(String jdbcUrl) throws Exception {
		String hash = new String(new SHA256HexPasswordHash().getPasswordHash("Alice-Secret-1"), StandardCharsets.UTF_8);
		try (Connection connection = DriverManager.getConnection(jdbcUrl, "airlock", "password");
				PreparedStatement statement = connection.prepareStatement(
						"INSERT INTO medusa_user (username, pwd_hash) VALUES (?, ?)")) {
			statement.setString(1, "alice");
			statement.setString(2, hash);
			statement.executeUpdate();
		}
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
	 * authorization server "demo" added to it.
	 */
	private static String config(String jdbcUrl, Path keystore) throws IOException {
		String example = Files.readString(Path.of("example-config/instances/demo/iam-config.yaml"));
		String loginapp = example.substring(example.indexOf("  - id: loginapp\n"));
		loginapp = loginapp.substring(0, loginapp.indexOf("InMemoryStateRepositoryConfig\n") + "InMemoryStateRepositoryConfig\n".length());
		if (!loginapp.contains("oAuth2ASSettings:")) {
			loginapp = loginapp.replaceFirst("    properties:\n", "    properties:\n      oAuth2ASSettings:\n        ref: loginapp-oauth2-servers\n      rest:\n        ref: loginapp-rest\n")
					+ authorizationServer();
			loginapp = loginapp.replaceFirst("      defaultApplication:\n        ref: loginapp-default-application\n",
					"      defaultApplication:\n        ref: loginapp-default-application\n"
					+ "      applications:\n        - pluginList:\n            - ref: loginapp-oauth2-application\n");
		}
		return """
				schemaVersion: iam.taldezo.com/v1.1
				type: IamConfig
				metadata:
				  iamVersion: "8.6"
				spec:
				  - id: h2-database
				    displayName: H2 Database
				    type: com.taldezo.iam.core.misc.impl.persistency.db.JdbcConnectionPool
				    properties:
				      driverClass: org.h2.Driver
				      url: %s
				      user: airlock
				      password: password
				""".formatted(jdbcUrl) + loginapp
				.replace("ISSUER", issuer()).replace("REDIRECT_URI", redirectUri).replace("KEYSTORE", keystore.toString());
	}

	/**
	 * The authorization server "demo" with an OpenID Connect authorization code flow, the client
	 * credentials grant, one static client and the test's signing key.
	 */
	private static String authorizationServer() {
		return """
				  - id: loginapp-rest
				    displayName: loginapp-rest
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
				  - id: loginapp-oauth2-consent-step
				    displayName: Loginapp OAuth 2.0 Consent
				    type: com.taldezo.iam.oauth2.application.configuration.OAuth2ConsentStepConfig
				    properties:
				      requiresActivation: false
				  - id: loginapp-oauth2-servers
				    displayName: loginapp-oauth2-servers
				    type: com.taldezo.iam.login.app.misc.configuration.OAuth2AuthorizationServersConfig
				    properties:
				      authorizationServers:
				        - pluginList:
				            - ref: loginapp-oauth2-as-demo
				  - id: loginapp-oauth2-as-demo
				    displayName: loginapp-oauth2-as-demo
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
				      userStore:
				        ref: loginapp-user-store
				      tokenDataProvider:
				        ref: loginapp-oauth2-tokens
				      sessionRepository:
				        ref: loginapp-oauth2-sessions
				  - id: loginapp-oauth2-as-demo-identifier
				    displayName: loginapp-oauth2-as-demo-identifier
				    type: com.taldezo.iam.common.application.configuration.oauth2.OAuth2ASIdentifierConfig
				    properties:
				      identifier: demo
				  - id: loginapp-oauth2-as-demo-issuer
				    displayName: loginapp-oauth2-as-demo-issuer
				    type: com.taldezo.iam.oauth2.application.configuration.OAuth2IssuerIdConfig
				    properties:
				      issuerId: ISSUER
				  - id: loginapp-oauth2-as-demo-grants
				    displayName: loginapp-oauth2-as-demo-grants
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OAuth2GrantsAndEndpointsConfig
				    properties:
				      oidcAuthorizationCodeGrant:
				        ref: loginapp-oauth2-as-demo-oidc
				      clientCredentialsGrant:
				        ref: loginapp-oauth2-as-demo-client-credentials
				  - id: loginapp-oauth2-as-demo-oidc
				    displayName: loginapp-oauth2-as-demo-oidc
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OpenIdConnectAuthorizationCodeGrantConfig
				    properties:
				      pkceCodeChallengeMethod: S256
				      flowApplicationId:
				        ref: loginapp-oauth2-application-id
				      idToken:
				        ref: loginapp-oauth2-as-demo-id-token
				  - id: loginapp-oauth2-as-demo-id-token
				    displayName: loginapp-oauth2-as-demo-id-token
				    type: com.taldezo.iam.oauth2.application.configuration.openid.OpenIdConnectIdTokenConfig
				    properties:
				      signer:
				        ref: loginapp-oauth2-as-demo-signer
				  - id: loginapp-oauth2-as-demo-signer
				    displayName: loginapp-oauth2-as-demo-signer
				    type: com.taldezo.iam.oauth2.application.configuration.openid.signature.OpenIDConnectIDTokenPrivateKeySignatureSigner
				    properties:
				      keystoreFile: KEYSTORE
				      keystorePassword: keystore-pw
				      signingKeyAlias: signing
				      signingKeyPassword: keystore-pw
				  - id: loginapp-oauth2-as-demo-client-credentials
				    displayName: loginapp-oauth2-as-demo-client-credentials
				    type: com.taldezo.iam.oauth2.application.configuration.OAuth2ClientCredentialsGrantConfig
				    properties:
				      signature:
				        ref: loginapp-oauth2-as-demo-access-token-signer
				  - id: loginapp-oauth2-as-demo-access-token-signer
				    displayName: loginapp-oauth2-as-demo-access-token-signer
				    type: com.taldezo.iam.oauth2.application.configuration.signature.JwtAccessTokenPrivateKeySignature
				    properties:
				      keystoreFile: KEYSTORE
				      keystorePassword: keystore-pw
				      signingKeyAlias: signing
				      signingKeyPassword: keystore-pw
				  - id: loginapp-oauth2-as-demo-clients
				    displayName: loginapp-oauth2-as-demo-clients
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.client.OAuth2StaticClientsConfig
				    properties:
				      staticClients:
				        - pluginList:
				            - ref: loginapp-oauth2-as-demo-client
				  - id: loginapp-oauth2-as-demo-client
				    displayName: loginapp-oauth2-as-demo-client
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.client.OAuth2StaticClientConfig
				    properties:
				      clientId: demo-client
				      clientSecret: demo-client-secret-0123456789abcdef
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
				  - id: loginapp-oauth2-as-demo-metadata
				    displayName: loginapp-oauth2-as-demo-metadata
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.OAuth2MetadataEndpointConfig
				  - id: loginapp-oauth2-as-demo-discovery
				    displayName: loginapp-oauth2-as-demo-discovery
				    type: com.taldezo.iam.oauth2.application.configuration.openid.OpenIdConnectDiscoveryEndpointConfig
				  - id: loginapp-oauth2-as-demo-token-endpoint
				    displayName: loginapp-oauth2-as-demo-token-endpoint
				    type: com.taldezo.iam.oauth2.application.configuration.as.OAuth2TokenEndpointConfig
				  - id: loginapp-oauth2-as-demo-userinfo
				    displayName: loginapp-oauth2-as-demo-userinfo
				    type: com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OpenIDConnectUserInfoEndpointConfig
				  - id: loginapp-oauth2-sessions
				    displayName: loginapp-oauth2-sessions
				    type: com.taldezo.iam.oauth2.application.configuration.session.OAuth2SessionRepositoryConfig
				    properties:
				      sqlDataSource:
				        ref: h2-database
				  - id: loginapp-oauth2-as-demo-introspection
				    displayName: loginapp-oauth2-as-demo-introspection
				    type: com.taldezo.iam.oauth2.application.configuration.introspection.OAuth2TokenIntrospectionConfig
				    properties:
				      authenticationSettings:
				        ref: loginapp-oauth2-as-demo-introspection-users
				  - id: loginapp-oauth2-as-demo-introspection-users
				    displayName: loginapp-oauth2-as-demo-introspection-users
				    type: com.taldezo.iam.login.app.misc.oauth2.introspection.config.BasicAuthTokenIntrospectionConfig
				    properties:
				      allowedUsers:
				        - pluginList:
				            - ref: loginapp-oauth2-as-demo-resource-server
				  - id: loginapp-oauth2-as-demo-resource-server
				    displayName: loginapp-oauth2-as-demo-resource-server
				    type: com.taldezo.iam.login.app.misc.oauth2.introspection.config.AllowedUsernamePasswordCombination
				    properties:
				      username: resource-server
				      password: resource-server-secret
				  - id: loginapp-oauth2-as-demo-revocation
				    displayName: loginapp-oauth2-as-demo-revocation
				    type: com.taldezo.iam.oauth2.application.configuration.revocation.OAuth2TokenRevocationConfig
				  - id: loginapp-oauth2-tokens
				    displayName: loginapp-oauth2-tokens
				    type: com.taldezo.iam.core.misc.impl.persistency.token.DefaultTokenDataProvider
				    properties:
				      tokenPersister:
				        ref: loginapp-oauth2-token-persister
				  - id: loginapp-oauth2-token-persister
				    displayName: loginapp-oauth2-token-persister
				    type: com.taldezo.iam.core.misc.impl.persistency.token.DatabaseTokenPersister
				    properties:
				      sqlDataSource:
				        ref: h2-database
				      tokenTable: token
				      tokenColTokenId: token_id
				      tokenColType: type
				      tokenColSerialId: serial_id
				      tokenColActive: active
				      tokenColActivationDate: activation_date
				      tokenColObsoletesTokenId: obsoletes_token_id
				      tokenColValidityRangeLower: validity_range_lower
				      tokenColValidityRangeUpper: validity_range_upper
				      tokenColGenerationDate: generation_date
				      tokenColFirstUsageDate: first_usage_date
				      tokenColLatestUsageDate: latest_usage_date
				      tokenColTotalUsages: total_usages
				      tokenColTokenData: token_data
				      tokenColActivatesTokenId: activates_token_id
				      tokenColGenericDataElement1: generic_data_element_1
				      tokenColGenericDataElement2: generic_data_element_2
				      tokenColGenericDataElement3: generic_data_element_3
				      tokenColGenericDataElement4: generic_data_element_4
				      tokenColGenericDataElement5: generic_data_element_5
				      tokenColGenericDataElement6: generic_data_element_6
				      tokenColGenericDataElement7: generic_data_element_7
				      tokenColGenericDataElement8: generic_data_element_8
				      tokenColGenericDataElement9: generic_data_element_9
				      tokenColGenericDataElement10: generic_data_element_10
				      tokenColGenericDataElement11: generic_data_element_11
				      tokenColGenericDataElement12: generic_data_element_12
				      tokenColTrackingId: tracking_id
				      tokenAssignmentTable: token_assignment
				      tokenAssignmentColTokenId: ta_token_id
				      tokenAssignmentColUser: ta_user
				      tokenAssignmentColAssignmentDate: ta_assignment_date
				      tokenAssignmentColAssignmentUser: ta_assignment_user
				      tokenAssignmentColOrderNew: ta_order_new
				      tokenAssignmentColOrderNewUser: ta_order_new_user
				      tokenAssignmentColOrderNewDate: ta_order_new_date
				      tokenAssignmentColOrderOptions: ta_order_options
				      tokenAssignmentColAdditionalInformation: ta_additional_information
				      tokenAssignmentColComment: ta_comment
				""";
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int attempt = 0; attempt < 300 && !condition.getAsBoolean(); attempt++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), "timed out");
	}
}
