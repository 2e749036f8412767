/*
 * Builds the configuration text for the tests' authorization servers and the material they need.
 * loginapp takes the federation example's loginapp section, removes references to plugins outside
 * it and swaps its concrete URLs and keystore path for fixed tokens. It then wires in extra
 * servers and a token exchange grant and appends their definitions from authorizationServers; the
 * caller replaces the tokens afterwards. moduleUrl, signingKeystore and publicKeyPem produce a
 * module URL, a keystore file and a one-line PEM key of the kinds those tokens name.
 */
package com.taldezo.iam.testsupport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Properties;

/**
 * The Loginapp's own OAuth 2.0 / OpenID Connect authorization servers of the tests: "demo" (client "demo-client") of the
 * federation example, with "jwt", "public" and "mtls" beside it. The text keeps the placeholders ISSUER, REDIRECT_URI,
 * KEYSTORE, MODULE_URL, EXTERNAL and CLIENT_KEY, which the test fills.
 */
public final class OAuth2Servers {

	private OAuth2Servers() {
	}

	/** The Loginapp's URL on the port of the test's instance, whose properties TestServer has written. */
	public static String moduleUrl(Path configRoot) {
		// The port is read when this is called, so the URL follows the port chosen for this run;
		// an IOException, such as one for a file not yet written, is rethrown unchecked.
		Properties instance = new Properties();
		try (Reader properties = Files.newBufferedReader(configRoot.resolve("instances/test/instance.properties"))) {
			instance.load(properties);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// No trailing slash, so appending /jwt, /public or /mtls as the issuers below do gives one
		// clean path.
		return "http://127.0.0.1:" + instance.getProperty("iam.web-server.http.port") + "/auth";
	}

	/**
	 * The Loginapp section of the federation example (the authorization server "demo", the application "oauth2" of its
	 * login flow, the REST settings and the client registration; not the application "ssi" and the SAML IdP, whose
	 * plugins follow the section) with its values as placeholders, and with the token exchange grant of "demo", the
	 * servers "jwt", "public" and "mtls" and the Microgateway settings added.
	 */
	public static String loginapp() {
		return TestServer.exampleSection("federation", "  - id: loginapp\n", "ta_comment\n")
				.replace("            - ref: loginapp-ssi-application\n", "").replace("      samlSettings:\n        ref: loginapp-saml\n", "")
				.replace("      identityPropagation:\n        - pluginList:\n            - ref: loginapp-saml-propagation\n", "")
				.replace("http://127.0.0.1:8080/auth/demo", "ISSUER").replace("http://127.0.0.1:8000/cb", "REDIRECT_URI")
				.replace("http://127.0.0.1:8000", "EXTERNAL").replace("instances/federation/oauth2-signing.p12", "KEYSTORE")
				.replaceFirst("    properties:\n", "    properties:\n      gatewaySettings:\n        ref: loginapp-microgateway\n")
				.replace("            - ref: loginapp-oauth2-as-demo\n", "            - ref: loginapp-oauth2-as-demo\n            - ref: loginapp-oauth2-as-jwt\n"
						+ "            - ref: loginapp-oauth2-as-public\n            - ref: loginapp-oauth2-as-mtls\n")
				.replace("        ref: loginapp-oauth2-as-demo-client-credentials\n", "        ref: loginapp-oauth2-as-demo-client-credentials\n"
						+ "      tokenExchangeGrant:\n        ref: loginapp-oauth2-as-demo-token-exchange\n")
				+ authorizationServers();
	}

	/**
	 * An RSA signing key "signing" of the test (keystore-pw), made by the JDK's keytool in the instance folder given.
	 */
	public static Path signingKeystore(Path instance) throws Exception {
		Path keystore = instance.resolve("oauth2-signing.p12");
		// Uses keytool from the JDK running the tests. The 2048-bit RSA key gets a self-issued
		// certificate with subject CN=demo, the same subjectDN the mtls client is registered with
		// below, valid for 30 days. Store and key share one password, and inheritIO sends
		// keytool's messages to the test output.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "signing", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=demo",
				"-validity", "30", "-storetype", "PKCS12", "-keystore", keystore.toString(),
				"-storepass", "keystore-pw", "-keypass", "keystore-pw").inheritIO().start();
		// waitFor blocks until keytool exits and returns its exit status; anything but 0 fails the
		// test before the path is returned.
		assertEquals(0, keytool.waitFor());
		return keystore;
	}

	/** A public key as the configuration takes it: PEM without line breaks. */
	public static String publicKeyPem(PublicKey key) {
		// getEncoded gives the DER SubjectPublicKeyInfo of an X.509-encoded key, and the basic
		// encoder adds no line breaks, so the base64 sits directly between the two markers on one
		// line.
		return "-----BEGIN PUBLIC KEY-----" + Base64.getEncoder().encodeToString(key.getEncoded()) + "-----END PUBLIC KEY-----";
	}

	/**
	 * The token exchange grant of "demo", the servers "jwt", "public" and "mtls" with one client each, and the
	 * Microgateway settings.
	 */
	private static String authorizationServers() {
		// After the text block strips its common indentation, entries keep two leading spaces, so
		// they continue the plugin list they are appended to. Several refs name plugins not
		// defined here, such as loginapp-user-store, loginapp-oauth2-tokens,
		// loginapp-oauth2-sessions, loginapp-oauth2-as-demo-id-token and h2-database, so the text
		// resolves only together with the section. mtls reuses the jwt server's grants, so both
		// offer only the client credentials grant, while public offers only the authorization code
		// grant with S256 PKCE and no client authentication.
		return """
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
				""";
	}
}
