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
 * The Loginapp's own OAuth 2.0 / OpenID Connect authorization servers of the tests, "demo" (client "demo-client") with
 * "jwt", "public" and "mtls" beside it, added to the Loginapp section of the example configuration. The text keeps
 * the placeholders ISSUER, REDIRECT_URI, KEYSTORE, MODULE_URL, EXTERNAL and CLIENT_KEY, which the test fills.
 */
public final class OAuth2Servers {

	private OAuth2Servers() {
	}

	/** The Loginapp's URL on the port of the test's instance, whose properties TestServer has written. */
	public static String moduleUrl(Path configRoot) {
		Properties instance = new Properties();
		try (Reader properties = Files.newBufferedReader(configRoot.resolve("instances/test/instance.properties"))) {
			instance.load(properties);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return "http://127.0.0.1:" + instance.getProperty("iam.web-server.http.port") + "/auth";
	}

	/**
	 * The Loginapp section given, with the authorization servers, the application "oauth2" of their login flow
	 * (password, then consent), the REST settings, the client registration and the Microgateway settings.
	 */
	public static String loginapp(String loginapp) {
		if (!loginapp.contains("oAuth2ASSettings:")) {
			loginapp = loginapp.replaceFirst("    properties:\n", "    properties:\n      oAuth2ASSettings:\n        ref: loginapp-oauth2-servers\n      rest:\n        ref: loginapp-rest\n"
					+ "      techClientRegistration:\n        ref: loginapp-tech-client-registration\n"
					+ "      gatewaySettings:\n        ref: loginapp-microgateway\n")
					+ authorizationServers();
			loginapp = loginapp.replaceFirst("(UsernamePasswordAuthenticationStepConfig\n    properties:\n)",
					"$1      skipCondition:\n        ref: loginapp-password-tag-present\n      tagsOnSuccess:\n        - pluginList:\n            - ref: loginapp-password-tag\n");
			loginapp = loginapp.replaceFirst("      defaultApplication:\n        ref: loginapp-default-application\n",
					"      defaultApplication:\n        ref: loginapp-default-application\n"
					+ "      applications:\n        - pluginList:\n            - ref: loginapp-oauth2-application\n");
		}
		return loginapp;
	}

	/**
	 * An RSA signing key "signing" of the test (keystore-pw), made by the JDK's keytool in the instance folder given.
	 */
	public static Path signingKeystore(Path instance) throws Exception {
		Path keystore = instance.resolve("oauth2-signing.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "signing", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=demo",
				"-validity", "30", "-storetype", "PKCS12", "-keystore", keystore.toString(),
				"-storepass", "keystore-pw", "-keypass", "keystore-pw").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		return keystore;
	}

	/** A public key as the configuration takes it: PEM without line breaks. */
	public static String publicKeyPem(PublicKey key) {
		return "-----BEGIN PUBLIC KEY-----" + Base64.getEncoder().encodeToString(key.getEncoded()) + "-----END PUBLIC KEY-----";
	}

	/**
	 * The authorization server "demo" with an OpenID Connect authorization code flow with PAR, the
	 * client credentials and token exchange grants, session management, dynamic client registration
	 * into the database, one static client and the test's signing key; the servers "jwt", "public"
	 * and "mtls" with one client each.
	 */
	private static String authorizationServers() {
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
}
