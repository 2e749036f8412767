/*
 * Describes what one OAuth 2.0 / OpenID Connect authorization server provides: its identifier,
 * optional endpoints, grants and session features, loaders for clients and users, token
 * generation, hashing and deletion policy, and logging. Features that may be absent come back as
 * Optional, so callers must check them before use. Mandatory collaborators are returned directly.
 * Several accessors take a reporting service, client id or locale lists, so their results depend
 * on those arguments. A spec is reached through OAuth2AsConfigsSpec by the identifier returned
 * from getOAuth2ASIdentifier.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.util.password.hash.RawPasswordHash;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.application.configuration.claims.OAuth2UsernameTransformer;
import com.taldezo.iam.oauth2.api.application.configuration.clientauthentication.OAuth2ClientAuthenticationConfig;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OpenIdConnectSessionManagementSettings;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.api.domain.service.roles.RoleTransformationProvider;
import com.taldezo.iam.oauth2.application.configuration.consentstorage.OAuth2ConsentStorageConfig;
import com.taldezo.iam.oauth2.application.configuration.introspection.TokenIntrospectionSettings;
import com.taldezo.iam.oauth2.application.configuration.resource.OAuth2ResourceEndpointConfig;
import com.taldezo.iam.oauth2.application.configuration.session.OAuth2SessionManagementEndpointConfig;
import com.taldezo.iam.oauth2.application.configuration.session.OAuth2SessionRepositoryConfig;
import com.taldezo.iam.oauth2.application.configuration.token.OAuth2TokenEndpointGrantedScopeProcessorConfig;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.OAuth2TokenExchangeGrantConfig;
import com.taldezo.iam.oauth2.application.service.revocation.OAuth2TokenRevocationService;
import com.taldezo.iam.oauth2.application.service.revocation.OAuth2TokenRevocationSettings;
import com.taldezo.iam.oauth2.application.service.userinfo.OpenIDConnectUserInfoService;
import com.taldezo.iam.oauth2.domain.model.Issuer;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.oauth2.domain.model.jwks.JWKSSettings;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.logoutaction.BackchannelLogoutSettings;
import com.taldezo.iam.oauth2.domain.model.metadata.OAuth2MetadataSettings;
import com.taldezo.iam.oauth2.domain.model.metadata.UILocale;
import com.taldezo.iam.oauth2.domain.model.settings.HybridFlowSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2AccessTokenSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2AuthorizationCodeGrantSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2SessionManagementSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OpenIdConnectAuthorizationCodeGrantSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OpenIdConnectIdTokenSettings;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientAccessTokenExtensionProvider;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2StaticClientSettingsProvider;
import com.taldezo.iam.oauth2.domain.service.clientauthentication.OAuth2TokenRevocationClientAuthenticationService;
import com.taldezo.iam.oauth2.domain.service.codegrant.OAuth2CodeGrantTokenManager;
import com.taldezo.iam.oauth2.domain.service.codegrant.OpenIDConnectCodeGrantTokenManager;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2UserLoader;
import com.taldezo.iam.oauth2.domain.service.reporting.OAuth2ReportingService;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2LoginTokenService;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2RandomTokenGenerator;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2TokenBindingVerifier;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2TokenDeletionStrategy;
import com.taldezo.iam.techclient.domain.model.TechClientRepositorySettings;

import java.util.List;
import java.util.Optional;

/** Configuration of an OAuth 2.0 authorization server. */
public interface OAuth2AuthorizationServerConfigSpec {

	/**
	 * The same identifier type is the lookup key in
	 * OAuth2AsConfigsSpec.findOAuth2AuthorizationServerConfigSpec.
	 */
	AuthorizationServerId getOAuth2ASIdentifier();

	/**
	 * This and the other Optional getters may return empty, and callers must handle that before
	 * use.
	 */
	Optional<OAuth2ResourceEndpointConfig> getOAuth2ResourceEndpointConfig();

	Optional<OAuth2SessionRepositoryConfig> getSessionRepositoryConfig();

	Optional<OAuth2ConsentStorageConfig> getConsentStorageConfig();

	Optional<OAuth2ClientRegistrationConfig> getDynamicClientRegistration();

	Optional<TechClientRepositorySettings> getRepositorySettings();

	Optional<OAuth2SessionManagementEndpointConfig> getOAuth2SessionManagementEndpointConfig();

	Optional<OAuth2SessionManagementSettings> getSessionManagementSettings();

	/**
	 * The client loader, and the user loader below, are not wrapped in Optional, unlike most of
	 * the features around them.
	 */
	OAuth2ClientLoader getClientLoader();

	Optional<TokenIntrospectionSettings> getTokenIntrospectionSettings();

	/**
	 * Needs the caller's OAuth2ReportingService to produce its result. The user info service,
	 * metadata, discovery and revocation authentication accessors follow the same pattern.
	 */
	Optional<OAuth2TokenRevocationSettings> getTokenRevocationSettings(OAuth2ReportingService reportingService);

	OAuth2UserLoader getUserLoader();

	Optional<Issuer> getIssuerId();

	OAuth2TokenRepresentation tokenRepresentation();

	Optional<OpenIDConnectUserInfoService> openIdConnectUserInfoService(OAuth2ReportingService reportingService);

	/**
	 * A plain boolean switch, kept apart from openIdConnectUserInfoService, which returns an
	 * Optional service.
	 */
	boolean isOpenIdConnectUserInfoEndpointEnabled();

	JWKSSettings jwksSettings();

	/**
	 * Takes the UI locales and client authentication methods the server supports as inputs to the
	 * metadata it returns.
	 */
	Optional<OAuth2MetadataSettings> getMetadataEndpointSettings(OAuth2ReportingService reportingService, List<UILocale> supportedUILocales, List<ClientAuthenticationMethod> clientAuthenticationMethodsOfAs);

	/**
	 * Takes the same inputs as getMetadataEndpointSettings, but returns the settings for OpenID
	 * Connect discovery.
	 */
	Optional<OAuth2MetadataSettings> openIdConnectDiscoverySettings(OAuth2ReportingService reportingService, List<UILocale> supportedUILocales, List<ClientAuthenticationMethod> clientAuthenticationMethodsOfAs);

	OAuth2LoginTokenService loginTokenService();


	OAuth2UsernameTransformer getUsernameTransformer();

	RoleTransformationProvider getRoleTransformationProvider();

	Optional<OpenIdConnectSessionManagementSettings> getOpenIDConnectSessionManagement();

	/**
	 * The OAuth 2.0 and OpenID Connect code grant settings are exposed separately, and each may be
	 * absent on its own.
	 */
	Optional<OAuth2AuthorizationCodeGrantSettings> getOAuth2CodeGrantSettings();

	Optional<OpenIdConnectAuthorizationCodeGrantSettings> getOidcCodeGrantSettings();

	Optional<OAuth2TokenExchangeGrantConfig> getTokenExchangeGrantConfig();

	Optional<OpenIdConnectLoginHintFlowConfig> getLoginHintFlowConfig();

	Optional<OAuth2ScopesSettingsConfig> getScopesSettingsConfig();

	Optional<OAuth2ConsentConfig> getConsentConfig();

	Optional<OAuth2ScopeTranslatorSpec> getScopeTranslator();

	OAuth2RandomTokenGenerator getRandomTokenGenerator();

	RawPasswordHash getTokenHash();


	TokenDataProvider getTokenDataProvider();

	OAuth2TokenBindingVerifier getTokenBindingVerifier();

	/**
	 * Returns an ELogger for the given class. isIntegrationLogEnabled reports separately whether
	 * integration logging is switched on.
	 */
	ELogger getIntegrationLogger(Class<?> loggerClass);

	boolean isIntegrationLogEnabled();

	/**
	 * The strategy used for tokens on logout. The two flags below decide whether tokens are
	 * deleted on a password change and when a user is locked.
	 */
	OAuth2TokenDeletionStrategy getTokenDeletionStrategyOnLogout();

	boolean isDeleteTokensOnPasswordChange();

	boolean isDeleteTokensOnUserLocked();
	/**
	 * Client authentication for the token endpoint. It is not optional, unlike most endpoint
	 * settings.
	 */
	OAuth2ClientAuthenticationConfig getTokenEndpointClientAuthentication();

	Optional<OpenIdConnectIdTokenSettings> getIdTokenSettings();

	Optional<OAuth2AccessTokenSettings> getAccessTokenSettings();

	Optional<HybridFlowSettings> getHybridFlowSettings();

	//-- code grant
	Optional<OAuth2CodeGrantTokenManager> getOAuth2CodeGrantTokenManager(
		List<UserClaimExtractor<?>> userClaimExtractors,
		OAuth2ClientAccessTokenExtensionProvider accessTokenExtensionProvider);

	/**
	 * Both code grant token managers are built from the same user claim extractors and access
	 * token extension provider. Each is returned as an Optional, so either may be absent.
	 */
	Optional<OpenIDConnectCodeGrantTokenManager> getOidcCodeGrantTokenManager(
		List<UserClaimExtractor<?>> userClaimExtractors,
		OAuth2ClientAccessTokenExtensionProvider accessTokenExtensionProvider);

	/**
	 * Wrapping the list in Optional keeps two cases apart: no processors configured (an empty
	 * Optional) and a configured list that happens to be empty.
	 */
	Optional<List<OAuth2TokenEndpointGrantedScopeProcessorConfig>> getGrantedScopeProcessors();

	Optional<OAuth2ClientCredentialsGrantConfig> getOAuth2ClientCredentialsGrantConfig();

	boolean isBindAccessTokens();

	Optional<OAuth2TokenRevocationService> getTokenRevocationService();
	/**
	 * Typed to authenticate clients with an OAuth2ClientAuthenticationPayload during token
	 * revocation. Like the other reporting-aware accessors, it needs the reporting service.
	 */
	Optional<OAuth2TokenRevocationClientAuthenticationService<OAuth2ClientAuthenticationPayload>> getTokenRevocationAuthenticationService(OAuth2ReportingService reportingService);

	/**
	 * Resolved per OAuth2ClientId, so clients of the same server can get different backchannel
	 * logout settings or none.
	 */
	Optional<BackchannelLogoutSettings> getBackchannelLogoutSettings(OAuth2ClientId clientId);

	boolean isPersistClaimsInDatabase();

	/**
	 * Static client settings come from a provider that is always returned directly rather than as
	 * an Optional.
	 */
	OAuth2StaticClientSettingsProvider getStaticClientSettingsProvider();

	/**
	 * An empty Optional means no Cache-Control header value is configured for responses.
	 */
	Optional<String> getCacheControlResponseHeader();

}
