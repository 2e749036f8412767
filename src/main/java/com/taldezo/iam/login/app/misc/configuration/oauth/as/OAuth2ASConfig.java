/*
 * Holds the plugin properties of one OAuth 2.0 / OpenID Connect authorization server and turns
 * them into the settings and service objects that the rest of the server obtains, many of them
 * through the OAuth2AuthorizationServerConfigSpec interface implemented here. Every grant-related
 * result is derived from the nested oauth2Grants config, by choosing between its plain OAuth 2.0
 * grant, its OIDC grant and the accessor for their common config. Per-client overrides (flow
 * application, ACR mappings, role transformations, back-channel logout) are resolved by looking up
 * a static client by its ID. Derived methods call one another instead of caching, so
 * persistClaims, the logging settings and the token generator config reach several results by
 * separate paths. The static @ConfigurationValidator methods run on the raw plugin configuration
 * and read properties by name strings that must stay equal to the field names.
 */
package com.taldezo.iam.login.app.misc.configuration.oauth.as;

import com.taldezo.iam.common.api.application.configuration.role.RoleTransformationConfig;
import com.taldezo.iam.common.api.domain.model.role.RoleTransformation;
import com.taldezo.iam.common.application.configuration.oauth2.OAuth2ASIdentifierConfig;
import com.taldezo.iam.common.domain.model.role.CompositeRoleTransformation;
import com.taldezo.iam.core.application.configuration.store.user.UserStoreProvider;
import com.taldezo.iam.core.application.configuration.user.UserToPropagatedNameTransformerConfig;
import com.taldezo.iam.core.misc.persistency.token.TokenDataProvider;
import com.taldezo.iam.core.misc.util.password.hash.RawPasswordHash;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.log.IntegrationLogger;
import com.taldezo.iam.login.app.misc.configuration.CacheControlHeaderValidator;
import com.taldezo.iam.login.app.misc.configuration.OAuth2CustomClaimsPersistenceValidator;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.client.OAuth2PersistedClientConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.client.OAuth2StaticClientConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.client.OAuth2StaticClientsConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OAuth2GrantsAndEndpointsConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OAuth2OidcAuthorizationCodeGrantConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OAuth2ResponseModeConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OpenIDConnectUserInfoEndpointConfig;
import com.taldezo.iam.login.app.misc.configuration.oauth.as.oauth2.OpenIdConnectAuthorizationCodeGrantConfig;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.settings.OAuth2V3CodeGrantTokenManagerFactory;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.settings.OAuth2V3GrantSettingsFactory;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.settings.OAuth2V3TokenIntrospectionFactory;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.settings.OAuth2V3TokenRevocationFactory;
import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3.settings.OAuth2V3UserInfoServiceFactory;
import com.taldezo.iam.login.app.misc.oauth2.provider.settings.OAuth2AsCentricJWKSSettingsFactory;
import com.taldezo.iam.login.app.misc.oauth2.provider.settings.OAuth2AsCentricMetadataSettingsFactory;
import com.taldezo.iam.login.app.misc.oauth2.provider.settings.OpenIDConnectSessionManagementSettingsFactory;
import com.taldezo.iam.login.application.configuration.oauth2.OpenIdConnectAcrToApplicationIdConfig;
import com.taldezo.iam.login.application.configuration.targetapp.ApplicationIdConfig;
import com.taldezo.iam.oauth2.api.application.configuration.claims.OAuth2UsernameTransformer;
import com.taldezo.iam.oauth2.api.application.configuration.clientauthentication.OAuth2ClientAuthenticationConfig;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.OpenIdConnectSessionManagementSettings;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.api.domain.service.roles.RoleTransformationProvider;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ClientCredentialsGrantConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ClientRegistrationConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ConsentConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2IssuerIdConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ScopeTranslatorSpec;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ScopesSettingsConfig;
import com.taldezo.iam.oauth2.application.configuration.OAuth2TokenGeneratorConfig;
import com.taldezo.iam.oauth2.application.configuration.OpenIDConnectSessionManagementConfig;
import com.taldezo.iam.oauth2.application.configuration.OpenIdConnectLoginHintFlowConfig;
import com.taldezo.iam.oauth2.application.configuration.as.OAuth2TokenEndpointConfig;
import com.taldezo.iam.oauth2.application.configuration.claims.DistributedClaimConfig;
import com.taldezo.iam.oauth2.application.configuration.consentstorage.OAuth2ConsentStorageConfig;
import com.taldezo.iam.oauth2.application.configuration.introspection.OAuth2TokenIntrospectionConfig;
import com.taldezo.iam.oauth2.application.configuration.introspection.TokenIntrospectionSettings;
import com.taldezo.iam.oauth2.application.configuration.logging.OAuth2LoggingSettings;
import com.taldezo.iam.oauth2.application.configuration.openid.OpenIdConnectDiscoveryEndpointConfig;
import com.taldezo.iam.oauth2.application.configuration.openid.OpenIdConnectIdTokenConfig;
import com.taldezo.iam.oauth2.application.configuration.par.OAuth2ParConfig;
import com.taldezo.iam.oauth2.application.configuration.resource.OAuth2ResourceEndpointConfig;
import com.taldezo.iam.oauth2.application.configuration.revocation.OAuth2TokenRevocationConfig;
import com.taldezo.iam.oauth2.application.configuration.session.OAuth2SessionManagementEndpointConfig;
import com.taldezo.iam.oauth2.application.configuration.session.OAuth2SessionRepositoryConfig;
import com.taldezo.iam.oauth2.application.configuration.token.AccessTokenFormatConfig;
import com.taldezo.iam.oauth2.application.configuration.token.OAuth2TokenEndpointGrantedScopeProcessorConfig;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.OAuth2TokenExchangeGrantConfig;
import com.taldezo.iam.oauth2.application.configuration.ui.OAuth2ApplicationUiConfig;
import com.taldezo.iam.oauth2.application.configuration.ui.OAuth2DefaultSpaApplicationUiConfig;
import com.taldezo.iam.oauth2.application.service.OAuth2GrantsSessionServiceImpl;
import com.taldezo.iam.oauth2.application.service.OAuth2PersistentUserToUsernameTransformer;
import com.taldezo.iam.oauth2.application.service.revocation.OAuth2TokenRevocationService;
import com.taldezo.iam.oauth2.application.service.revocation.OAuth2TokenRevocationSettings;
import com.taldezo.iam.oauth2.application.service.userinfo.OpenIDConnectUserInfoService;
import com.taldezo.iam.oauth2.domain.model.Issuer;
import com.taldezo.iam.oauth2.domain.model.OAuth2ResponseMode;
import com.taldezo.iam.oauth2.domain.model.acr.AcrToApplicationId;
import com.taldezo.iam.oauth2.domain.model.acr.OpenIdConnectAcrValue;
import com.taldezo.iam.oauth2.domain.model.claims.DistributedClaim;
import com.taldezo.iam.oauth2.domain.model.claims.DistributedClaims;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.oauth2.domain.model.jwks.JWKSSettings;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentationFactory;
import com.taldezo.iam.oauth2.domain.model.logoutaction.BackchannelLogoutClientSettings;
import com.taldezo.iam.oauth2.domain.model.logoutaction.BackchannelLogoutSettings;
import com.taldezo.iam.oauth2.domain.model.metadata.OAuth2MetadataSettings;
import com.taldezo.iam.oauth2.domain.model.metadata.UILocale;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2ExtendedSessionRepository;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2GlobalSessionsRepository;
import com.taldezo.iam.oauth2.domain.model.settings.AcrToApplicationIdMappingsProvider;
import com.taldezo.iam.oauth2.domain.model.settings.ApplicationIdProvider;
import com.taldezo.iam.oauth2.domain.model.settings.HybridFlowSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2AccessTokenSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2ApplicationFlowSelectionSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2AuthorizationCodeGrantSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2SessionManagementSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2StaticClientSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2SupportedResponseModes;
import com.taldezo.iam.oauth2.domain.model.settings.OpenIdConnectAuthorizationCodeGrantSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OpenIdConnectIdTokenSettings;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2ClientAccessTokenExtensionProvider;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2StaticClientSettingsProvider;
import com.taldezo.iam.oauth2.domain.model.token.OpenIDConnectIDTokenSigner;
import com.taldezo.iam.oauth2.domain.service.OAuth2GrantsSessionService;
import com.taldezo.iam.oauth2.domain.service.clientauthentication.OAuth2TokenRevocationClientAuthenticationService;
import com.taldezo.iam.oauth2.domain.service.codegrant.OAuth2CodeGrantTokenManager;
import com.taldezo.iam.oauth2.domain.service.codegrant.OpenIDConnectCodeGrantTokenManager;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2UserLoader;
import com.taldezo.iam.oauth2.domain.service.reporting.OAuth2ReportingService;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2ClientCertificateTokenBindingVerifier;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2LoginTokenService;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2RandomTokenGenerator;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2TokenBindingVerifier;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2TokenDeletionStrategy;
import com.taldezo.iam.oauth2.domain.service.token.OAuth2TokenGenerator;
import com.taldezo.iam.oauth2.infrastructure.repository.OAuth2ExtendedSessionRepositoryImpl;
import com.taldezo.iam.oauth2.infrastructure.repository.OAuth2GlobalSessionsRepositoryImpl;
import com.taldezo.iam.oauth2.infrastructure.repository.OAuth2SessionRepositorySettings;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.license.PluginPropertyLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.techclient.domain.model.TechClientRepositorySettings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Plugin configuration for one authorization server. Optional properties are held as possibly null
 * fields and exposed as Optional. Most getters build new settings or service objects on each call
 * instead of caching them.
 */
@Plugin(displayName = OAuth2ASConfig.AS_CONFIG_DISPLAY_NAME,
        description = "OAuth 2.0 / OpenID Connect Authorization Server settings for all AS-centric endpoints under the " +
                      "paths\n" +
                      "<tt>/&lt;loginapp-uri&gt;/oauth2/v3/</tt> and <tt>/&lt;loginapp-uri&gt;/rest/oauth2/</tt>."
)
@Groups(groupSequence = {"Basic Settings", OAuth2ASConfig.CLIENTS, OAuth2ASConfig.STANDARD_ENDPOINTS, OAuth2ASConfig.CUSTOM_ENDPOINTS, OAuth2ASConfig.OIDC_FEATURES, OAuth2ASConfig.PERSISTENCY, "Advanced Settings"},
        openGroups = {"Basic Settings", OAuth2ASConfig.CLIENTS, OAuth2ASConfig.STANDARD_ENDPOINTS, OAuth2ASConfig.CUSTOM_ENDPOINTS, OAuth2ASConfig.OIDC_FEATURES, OAuth2ASConfig.PERSISTENCY}
)
@PluginLicenseRestriction(moduleAffiliation = "OAuthServer")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OAuth2ASConfig implements OAuth2AuthorizationServerConfigSpec {
    // Used as the display name in the @Plugin annotation on this class.
    public static final String AS_CONFIG_DISPLAY_NAME = "OAuth 2.0/OIDC Authorization Server";
    // These five group names, together with the literals Basic Settings and Advanced Settings,
    // make up the @Groups sequence. Every group except Advanced Settings is also listed in
    // openGroups. Each groupIdentifier on a property must match one of these strings exactly.
    protected static final String CLIENTS = "Clients";
    protected static final String STANDARD_ENDPOINTS = "Standard Endpoints";
    protected static final String CUSTOM_ENDPOINTS = "Custom Endpoints";
    protected static final String OIDC_FEATURES = "OpenID Connect Features";
    protected static final String PERSISTENCY = "Persistency";


    // Exposed as is through the Lombok getter. getOAuth2ASIdentifier wraps its identifier string
    // into an AuthorizationServerId, and the extended session repository receives that method as a
    // lazy supplier.
    @Getter
    @PluginProperty(description = "The unique identifier of this AS. This identifier is used in the endpoint URLs.",
                    optional = true,
                    defaultValue = OAuth2ASIdentifierConfig.class)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private OAuth2ASIdentifierConfig identifier;
    // Property-name string for the field above. It must stay identical to the field name, because
    // raw plugin configurations are looked up by name.
    static final String IDENTIFIER_PROPERTY = "identifier";

    // Only a Lombok getter is generated. None of the derived settings built in this class read the
    // application UI config.
    @Getter
    @PluginProperty(displayName = "Application UI",
                    description = "<p>Defines which application UI will handle the authorization requests or redirect to a custom application UI.</p>\n" +
                                  "<p>This allows clients to use the URL (<tt>/&lt;loginapp-uri&gt;/oauth2/v3/<i>&lt;as-identifier&gt;</i>/authorize</tt>)\n" +
                                  "from the OAuth 2.0 metadata to redirect to a custom application UI.</p>",
                    optional = true,
                    defaultValue = OAuth2DefaultSpaApplicationUiConfig.class)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private OAuth2ApplicationUiConfig applicationUi;

    // Has no Lombok getter. getIssuerId converts it into an Issuer, and back-channel logout
    // settings need that converted value. validateIssuerConfig passes the raw configuration to the
    // issuer validator.
    @PluginProperty(description = "<p>The issuer ID of this AS.</p>\n" +
                                  "<p>This is used both for the metadata endpoint and the OIDC authorization code flow, therefore it must be\n" +
                                  "configured when using either one.</p>\n" +
                                  "<p>It must end with a slash followed by the unique identifier of the AS.</p>\n" +
                                  "<p>Note that the issuer ID usually represents the front-facing URL of this authentication server and may be\n" +
                                  "used by clients to derive the URL of the OpenID Connect Discovery or the OAuth 2.0 Metadata endpoint.\n" +
                                  "See plugin documentation of those endpoints for more details about the logic and rules of this derivation.</p>",
                    displayName = "Issuer ID",
                    optional = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private OAuth2IssuerIdConfig issuerId;
    // Property-name string for issuerId. It must stay equal to the field name for lookups on the
    // raw configuration.
    static final String ISSUER_ID_PROPERTY = "issuerId";

    // Source of every grant-derived result in this class. Derived methods dereference it directly,
    // so an instance must have it set. The property declares a default config class for the case
    // where nothing is configured.
    @Getter
    @PluginProperty(description = "The supported OAuth 2.0 / OpenID Connect grants and related endpoints of this AS.", optional = true, displayName = "OAuth 2.0 Grants/OIDC Flows", defaultValue = OAuth2GrantsAndEndpointsConfig.class)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private OAuth2GrantsAndEndpointsConfig oauth2Grants;

    // Matches the field name above; the OIDC endpoint validator reads the grants plugin by this
    // string.
    public static final String OAUTH2_GRANTS_PROPERTY = "oauth2Grants";

    // Together with the matching mandatoryUnless on persistedClients, this requires at least one
    // client source. Per-client overrides in this class are looked up in static clients only.
    @PluginProperty(displayName = STATIC_CLIENTS_PROPERTY_DISPLAY_NAME,
            description = "<p>The statically configured clients of this AS.</p>\n" +
                          "<p>In contrast to the \"Persisted Clients\", these clients are only contained in the configuration and are not\n" +
                          "stored on the database. This is useful when the entire set of clients is known upfront at configuration time.</p>\n" +
                          "<p>Static clients can be combined with persisted clients. If both sources contain a client with the same\n" +
                          "name, the static client will take precedence without raising an error.</p>",
            optional = true,
            mandatoryUnless = "persistedClients")
    @GroupProperty(groupIdentifier = CLIENTS)
    private OAuth2StaticClientsConfig staticClients;
    // Must equal the field name above and the literal used in the mandatoryUnless of
    // persistedClients, or the either-or rule between the two client sources breaks.
    public static final String STATIC_CLIENTS_PROPERTY = "staticClients";
    // Same text as the displayName on staticClients, which reads this constant.
    public static final String STATIC_CLIENTS_PROPERTY_DISPLAY_NAME = "Static Clients";

    // Paired with staticClients through mandatoryUnless: either property can be left out, but not
    // both.
    @PluginProperty(description = "<p>The persisted clients on the database of this AS.<p>\n" +
                                  "<p>This plugin is required when Dynamic Client Registration is used. Persisted clients are stored on the\n" +
                                  "database and currently can only be inserted using Dynamic Client Registration.</p>\n" +
                                  "<p>Persisted clients can be combined with static clients. If both sources contain a client with the same\n" +
                                  "name, the static client will take precedence without raising an error.</p>",
                    optional = true,
                    mandatoryUnless = "staticClients")
    @GroupProperty(groupIdentifier = CLIENTS)
    private OAuth2PersistedClientConfig persistedClients;
    // Matches the field name above; validatePersistedClientsWithDCR reads the property by this
    // string.
    private static final String PERSISTED_CLIENTS_PROPERTY = "persistedClients";

    // Has no Lombok getter; getMetadataEndpointConfig wraps it in an Optional. The metadata
    // settings are built by the metadata settings factory from this whole config, not from this
    // field alone.
    @PluginProperty(description = "<p>Endpoint for OAuth 2.0 Authorization Server Metadata " +
                                  "(<a href=\"https://tools.ietf.org/html/rfc8414\" target=\"_blank\">RFC 8414</a>).</p>\n" +
                                  "<p>The Endpoint is located at\n" +
                                  "<tt>/&lt;loginapp-uri&gt;/rest/oauth2/authorization-servers/<i>&lt;as-identifier&gt;</i>/.well-known/oauth-authorization-server</tt>\n" +
                                  "and must be mapped by a WAF or proxy to the external URL <tt><i>&lt;issuer id&gt;</i>/.well-known/oauth-authorization-server</tt></p>",
                    optional = true)
    @GroupProperty(groupIdentifier = STANDARD_ENDPOINTS)
    private OAuth2MetadataEndpointConfig metadataEndpoint;
    // Property-name string for metadataEndpoint. It must stay equal to the field name.
    public static final String METADATA_ENDPOINT_PROPERTY = "metadataEndpoint";

    // Read directly by getTokenEndpointClientAuthentication and isBindAccessTokens, with no null
    // check, so both need a value here. The property declares a default config class.
    @Getter
    @PluginProperty(description = "<p>Configuration of the token endpoint.</p>\n" +
                                  "<p>This endpoint is called by the clients in order to exchange an " +
                                  "authorization code or to refresh a Refresh Token.</p>\n" +
                                  "<p>The token endpoint is located at <tt>/&lt;loginapp-uri&gt;/rest/oauth2/authorization-servers/<i>&lt;as-identifier&gt;</i>/token</tt></p>",
                    optional = true,
                    defaultValue = OAuth2TokenEndpointConfig.class)
    @GroupProperty(groupIdentifier = STANDARD_ENDPOINTS)
    private OAuth2TokenEndpointConfig tokenEndpoint;
    // Property-name string for tokenEndpoint. It must stay equal to the field name.
    static final String TOKEN_ENDPOINT_PROPERTY = "tokenEndpoint";

    // When null, getTokenIntrospectionSettings returns empty. Otherwise the endpoint's
    // authentication settings are paired with a new introspection service built from this whole
    // config.
    @PluginProperty(description = "<p>Endpoint for OAuth 2.0 Token Introspection (<a href=\"https://tools.ietf.org/html/rfc7662\" target=\"_blank\">RFC 7662</a>)\n" +
                                  "located at <tt>/&lt;loginapp-uri&gt;/rest/oauth2/authorization-servers/<i>&lt;as-identifier&gt;</i>/introspect</tt></p>",
                    optional = true)
    @GroupProperty(groupIdentifier = STANDARD_ENDPOINTS)
    private OAuth2TokenIntrospectionConfig tokenIntrospectionEndpoint;

    // Shared presence switch for three methods. getTokenRevocationSettings,
    // getTokenRevocationService and getTokenRevocationAuthenticationService all return empty while
    // it is null.
    @PluginProperty(description = "<p>Endpoint for OAuth 2.0 Token Revocation (<a href=\"https://tools.ietf.org/html/rfc7009\" target=\"_blank\">RFC 7009</a>)\n" +
                                  "located at <tt>/&lt;loginapp-uri&gt;/rest/oauth2/authorization-servers/<i>&lt;as-identifier&gt;</i>/revoke</tt></p>",
                    optional = true)
    @GroupProperty(groupIdentifier = STANDARD_ENDPOINTS)
    private OAuth2TokenRevocationConfig tokenRevocationEndpoint;

    // Carries a license restriction for the TechClientRegistration module on top of the
    // class-level one. Setting it makes validatePersistedClientsWithDCR require persistedClients.
    @PluginProperty(description = "<p>The OAuth 2.0 Dynamic Client Registration endpoint settings.</p>\n" +
                                  "<p>The registration endpoint must be configured in the Loginapp's settings for \"Technical Client Registration\",\n" +
                                  "where a flow containing an \"OAuth 2.0 Client Registration Step\" can be configured.</p>",
                    optional = true)
    @GroupProperty(groupIdentifier = STANDARD_ENDPOINTS)
    @PluginPropertyLicenseRestriction(moduleAffiliation = "TechClientRegistration")
    private OAuth2ClientRegistrationConfig dynamicClientRegistration;
    // Matches the field name above; validatePersistedClientsWithDCR reads the property by this
    // string.
    public static final String DYNAMIC_CLIENT_REGISTRATION_PROPERTY = "dynamicClientRegistration";

    // Exposed only as an Optional through getOAuth2ResourceEndpointConfig. No other method in this
    // class reads it.
    @PluginProperty(description = "<p>Configuration of all resource endpoints located at\n" +
                                  "<tt>/&lt;loginapp-uri&gt;/rest/oauth2/authorization-servers/<i>&lt;as-identifier&gt;</i>/resources/<i>&lt;resource-name&gt;</i></tt></p>\n" +
                                  "<p>For all resource endpoints, a valid access token must be provided.<p>",
                    optional = true)
    @GroupProperty(groupIdentifier = CUSTOM_ENDPOINTS)
    private OAuth2ResourceEndpointConfig resourceEndpoint;

    // Its presence alone decides whether getSessionManagementSettings returns a value.
    @PluginProperty(description = "<p>Endpoint for the custom OAuth 2.0 Session Management.</p>\n" +
                                  "<p>If not configured, the session management endpoint is disabled for this AS.</p>\n" +
                                  "<p>The session management endpoint is located under\n" +
                                  "<tt>/&lt;loginapp-uri&gt;/rest/oauth2/authorization-servers/<i>&lt;as-identifier&gt;</i>/sessions/</tt></p>",
                    optional = true)
    @GroupProperty(groupIdentifier = CUSTOM_ENDPOINTS)
    private OAuth2SessionManagementEndpointConfig sessionManagementEndpoint;
    // Property-name string for sessionManagementEndpoint. It must stay equal to the field name.
    public static final String SESSION_MANAGEMENT_ENDPOINT_PROPERTY = "sessionManagementEndpoint";

    // Must stay unset unless the grants config contains an OIDC authorization code grant;
    // validateOidcAuthCodeFlowConfiguredForOidcEndpoints rejects the configuration otherwise.
    @PluginProperty(description = "<p>Enables the <a href=\"https://openid.net/specs/openid-connect-discovery-1_0.html\" " +
                                  "target=\"_blank\">OpenID Connect Discovery Endpoint</a>.</p>\n" +
                                  "<p>The endpoint is available under\n" +
                                  "<tt>/&lt;loginapp-uri&gt;/rest/oauth2/authorization-servers/<i>&lt;as-identifier&gt;</i>/.well-known/openid-configuration</tt></p>\n" +
                                  "<p>This endpoint can only be configured when an OpenID Connect flow has been configured.</p>",
                    optional = true)
    @GroupProperty(groupIdentifier = OIDC_FEATURES)
    private OpenIdConnectDiscoveryEndpointConfig discoveryEndpoint;
    // Matches the field name above; the OIDC endpoint validator reads the property by this string.
    private static final String DISCOVERY_ENDPOINT_PROPERTY = "discoveryEndpoint";

    // Has the same OIDC grant prerequisite as discoveryEndpoint.
    // isOpenIdConnectUserInfoEndpointEnabled reports nothing more than whether this field is set.
    @PluginProperty(description = "<p>Enables the UserInfo Endpoint according to the <a href=\"https://openid.net/specs/openid-connect-core" +
                                  "-1_0.html#UserInfo\" target=\"_blank\">OpenID Connect Specification</a>.</p>\n" +
                                  "<p>The endpoint is available under\n" +
                                  "<tt>/&lt;loginapp-uri&gt;/rest/oauth2/authorization-servers/<i>&lt;as-identifier&gt;</i>/userinfo</tt></p>\n" +
                                  "<p>This endpoint can only be configured when an OpenID Connect flow has been configured.</p>",
                    optional = true,
                    displayName = "UserInfo Endpoint")
    @GroupProperty(groupIdentifier = OIDC_FEATURES)
    private OpenIDConnectUserInfoEndpointConfig userInfoEndpoint;
    // Matches the field name above; the OIDC endpoint validator reads the property by this string.
    private static final String USER_INFO_ENDPOINT_PROPERTY = "userInfoEndpoint";

    // Read only by getOpenIDConnectSessionManagement, which converts it through the OIDC session
    // management settings factory.
    @PluginProperty(description = "<p>Enables OpenID Connect Session Management 1.0 according to the\n" +
                                  "<a href=\"https://openid.net/specs/openid-connect-session-1_0.html\" " +
                                  "target=\"_blank\">OpenID Connect Session Management Specification</a>.</p>\n" +
                                  "<p>It allows a website relying on the user's authentication to monitor his login status at the OpenID Provider\n" +
                                  "on an ongoing basis so that the Relying Party can log out an End-User who has logged out of the OpenID Provider.</p>\n" +
                                  "<p>Enabling this will allows the client to embed the OP-Iframe using the url\n" +
                                  "<tt>/&lt;loginapp-uri&gt;/oauth2/v3/<i>&lt;as-identifier&gt;</i>/check-session</tt></p>",
                    optional = true,
                    displayName = "Session Management 1.0")
    @GroupProperty(groupIdentifier = OIDC_FEATURES)
    private OpenIDConnectSessionManagementConfig openIdConnectSessionManagement;

    // Mandatory and linked to a global plugin reference. Both user loaders and every access token
    // settings object built here take the store from it through getUserStore().getUserStore(), so
    // those methods require it to be set.
    @Getter
    @PluginProperty(description = "Data source to read and update user related data during OAuth 2.0 requests.", displayName = "User Data Source", optional = false, globalPluginReference = "globalUserStore")
    @GroupProperty(groupIdentifier = PERSISTENCY)
    private UserStoreProvider userStore;

    // Mandatory and tied to the global token data provider. This class only exposes it through the
    // getter.
    @Getter
    @PluginProperty(description = "Token Data Provider responsible for persisting OAuth 2.0 Tokens.", globalPluginReference = "globalTokenDataProvider", optional = false)
    @GroupProperty(groupIdentifier = PERSISTENCY)
    private TokenDataProvider tokenDataProvider;

    // Its presence controls both session repositories and the grants session service. Without it
    // getSessionService is empty, so the access token settings carry no session service.
    @PluginProperty(description = "OAuth 2.0 session repository config.", optional = true)
    @GroupProperty(groupIdentifier = PERSISTENCY)
    private OAuth2SessionRepositoryConfig sessionRepository;
    // Property-name string for sessionRepository. It must stay equal to the field name.
    public static final String SESSION_REPOSITORY_PROPERTY = "sessionRepository";

    // Exposed through getConsentStorageConfig.
    // validateIfStorageEnabledStorageConfigMustBeConfigured checks it against consent settings
    // that enable storage.
    @PluginProperty(description = "<p>If configured, enables storing user given consent in a database.</p>\n" +
                                  "<p>During an OAuth 2.0 flow, IAM can remember the scopes for which a user has given his consent and therefore skips the consent screen\n" +
                                  "if all requested scopes were granted/denied in a previous flow.</p>\n" +
                                  "<p>This setting is required when a Local Consent is used with enabled Consent Storage.</p>",
                    optional = true)
    @GroupProperty(groupIdentifier = PERSISTENCY)
    private OAuth2ConsentStorageConfig consentStorageRepository;
    // Property-name string for consentStorageRepository. It must stay equal to the field name.
    public static final String CONSENT_STORAGE_REPOSITORY_PROPERTY = "consentStorageRepository";

    // Not marked @Singular, so a builder that skips it leaves null, and getUsernameTransformer
    // treats null like an empty list. getUsernameTransformer reads only this AS-wide list.
    @PluginListProperty(
            description = "<p>Allows to convey a different username than the IAM user ID.<p>" +
                          "<p>This transformed username is used in the following locations:</p>" +
                          "<ul>" +
                          "<li>OpenID Connect ID Token: <tt>sub</tt> claim</li>" +
                          "<li>OpenID Connect ID Token: Custom username claim</li>" +
                          "<li>Access Token as JWT: <tt>sub</tt> claim</li>" +
                          "<li>UserInfo Endpoint: <tt>sub</tt> claim</li>" +
                          "<li>Token Introspection Endpoint: <tt>sub</tt> claim</li>" +
                          "<li>Username Resource</li>" +
                          "</ul>" +
                          "<p>The transformers are asked to provide an alternative name in the configured order. " +
                          "Every transformer may interrupt the transformation chain and provide a final result or pass it on to the next transformer to potentially apply further transformations.</p>" +
                          "<p>If left blank, the username of the authenticated user is used for all endpoints mentioned above.</p>" +
                          "<p>Note that this setting can be overridden for each \"OAuth 2.0 Static Client\".</p>",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<UserToPropagatedNameTransformerConfig> usernameTransformation;

    // With @Singular the builder also offers a per-element adder, and a built list is never null.
    @Singular
    @PluginListProperty(
            displayName = "Role Transformation",
            description = "<p>A list of role transformation rules used to modify the collection of roles to propagate.</p>\n" +
                          "<p>The role transformation rules are executed at the following locations in-order from top to bottom:</p>\n" +
                          "<ul>\n" +
                          "<li>OpenID Connect ID Token</li>\n" +
                          "<li>Access Token as JWT</li>\n" +
                          "<li>UserInfo Endpoint</li>\n" +
                          "<li>User Roles Resource</li>\n" +
                          "</ul>",
            optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private List<RoleTransformationConfig> roleTransformationConfigs;

    // Shared by every access token generator built here and by getRandomTokenGenerator and
    // getTokenHash. Some of these read the field through the getter and some read it directly, and
    // both ways reach the same object.
    @Getter
    @PluginProperty(description = "All tokens, e.g. Access Tokens, will be generated using these settings.",
            displayName = "Token Generator Settings",
            optional = true,
            defaultValue = OAuth2TokenGeneratorConfig.class)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private OAuth2TokenGeneratorConfig tokenGeneratorConfig;
    // Same text as the displayName literal on tokenGeneratorConfig.
    private static final String TOKEN_GENERATOR_PROPERTY_DISPLAY_NAME = "Token Generator Settings";

    // Null means that no logging settings exist. isIntegrationLogEnabled then yields false, and
    // tokenRepresentation passes an empty Optional to its factory.
    @PluginProperty(description = "Custom OAuth 2.0 server logging behaviour for integration or error diagnostics.", optional = true)
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private OAuth2LoggingSettings loggingSettings;

    // Defaults to SESSION. Back-channel logout is built only for strategies that delete some
    // tokens.
    @EnumProperty(description =
        "<p>Configures which OAuth 2.0 / OpenID Connect tokens and sessions of the user are deleted when the user logs out:" +
        "<ul>" +
        "<li><b>None</b>: No tokens are deleted. Note that OpenID Connect Back-Channel Logout 1.0 is not supported in this case even if there are clients that specify a \"Back-Channel Logout URI\".</li>" +
        "<li><b>Session</b>: All tokens from the current user's session are deleted.</li>" +
        "<li><b>All</b>: All tokens of this user are deleted.</li>" +
        "</ul>" +
        "</p>" +
        "<p><b>Note:</b> If \"Session\" or \"All\" is selected, OpenID Connect Back-Channel Logout 1.0 is only performed for (client) sessions which are based on the current user's session.</p>" +
        "<p><b>Security Warning:</b> Affects only actively triggered logouts, but not session timeouts. Therefore, the validity of each OAuth 2.0 token type should be configured and checked appropriately.</p>",
        displayName = "Delete Tokens on Logout",
        optional = true,
        defaultValue = "SESSION")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private OAuth2ASOnLogoutTokenDeletionStrategy deleteTokensOnLogout;
    // Property-name string for the logout deletion strategy. It must stay equal to the field name.
    public static final String DELETE_TOKENS_ON_LOGOUT_PROPERTY = "deleteTokensOnLogout";
    // Same text as the displayName on deleteTokensOnLogout.
    public static final String DELETE_TOKENS_ON_LOGOUT_DISPLAY_NAME = "Delete Tokens on Logout";

    // Primitive boolean, so it can never be null. isDeleteTokensOnPasswordChange returns it
    // unchanged.
    @BooleanProperty(
            description = "Indicates whether all persisted tokens and sessions of the user are deleted when the user changes a password.",
            optional = true,
            defaultValue = "false")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean deleteTokensOnPasswordChange;
    // Property-name string for deleteTokensOnPasswordChange. It must stay equal to the field name.
    public static final String DELETE_TOKENS_ON_PASSWORD_CHANGE_PROPERTY = "deleteTokensOnPasswordChange";

    // Primitive boolean, like the password change flag. isDeleteTokensOnUserLocked returns it
    // unchanged.
    @BooleanProperty(
            description = "Indicates whether all persisted tokens and sessions of the user are deleted when the user is locked.\n" +
                          "<p><b>Note:</b> This setting only applies to users locked in the Loginapp. To delete tokens for " +
                          "users locked by admins, configure the corresponding settings within the Adminapp.</p>",
            optional = true,
            defaultValue = "false")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean deleteTokensOnUserLocked;
    // Property-name string for deleteTokensOnUserLocked. It must stay equal to the field name.
    public static final String DELETE_TOKENS_ON_USER_LOCKED_PROPERTY = "deleteTokensOnUserLocked";

    // This flag reaches the code grant access token settings, both session repository settings
    // objects and isPersistClaimsInDatabase. Hybrid flow access token settings are given false
    // instead of this value.
    @BooleanProperty(
            description = "When enabled, custom claims in Access- and ID Tokens are generated and persisted on successful flow completion.\n" +
                          "On token generation, the claim values are loaded from the database. This allows deterministic claim values in\n" +
                          "tokens, i.e. claim values do not change when tokens are refreshed.\n" +
                          "<p>\n" +
                          "When not enabled, claim values are newly evaluated every time a new token is created. This may lead to\n" +
                          "different claim values every time a token is requested. This was the default behaviour in all IAM &lt;= version\n" +
                          "8.2 releases.</p>\n" +
                          "<p>\n" +
                          "However, regardless of this setting, the following claims are always freshly evaluated every time a token is\n" +
                          "requested:\n" +
                          "<ul>\n" +
                          "<li>iat - Issue Time</li>\n" +
                          "<li>nbf - Not Valid Before</li>\n" +
                          "<li>exp - Expiration Time (claim is not included if token has infinite validity)</li>\n" +
                          "<li>jti - JWT ID (random value)</li>\n" +
                          "<li>random - A random value for the token entropy</li>\n" +
                          "<li>scope - A JSON array defining the scope of the access token</li>\n" +
                          "<li>cnf - The token binding (if applicable)</li>\n" +
                          "</ul>\n" +
                          "<p>\n" +
                          "Note: The column 'claims' in the database table 'oauth2_session' is required to use this feature. A runtime error\n" +
                          "occurs if this feature is active and the database was not migrated.</p>",
            displayName = "Persist Claims",
            optional = true,
            defaultValue = "true")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private boolean persistClaims;
    // Property-name string for persistClaims. It must stay equal to the field name.
    public static final String PERSIST_CLAIMS_PROPERTY = "persistClaims";
    // Same text as the displayName on persistClaims.
    public static final String PERSIST_CLAIMS_PROPERTY_DISPLAY_NAME = "Persist Claims";


    // Checked by validateCacheControlHeader. When unset, the getter returns empty.
    @StringProperty(
            description =
                    "If left empty the 'Cache-Control' response header is set to 'no-store, no-cache, must-revalidate'.\n" +
                            "If configured, the 'Cache-Control' response header is set to the specified value for the following endpoints:\n" +
                            "<ul>\n" +
                            "<li>/auth-login/rest/oauth2/authorization-servers/authorizationServerId/jwks/</li>\n" +
                            "<li>/auth-login/rest/oauth2/authorization-servers/authorizationServerId/.well-known/openid-configuration/</li>\n" +
                            "<li>/auth-login/rest/oauth2/authorization-servers/authorizationServerId/.well-known/oauth-authorization-server/</li>\n" +
                            "</ul>\n",
            optional = true,
            displayName = "Cache-Control Response Header",
            exampleValues = "public, max-age=3600")
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String cacheControlResponseHeader;
    // Passed by name to the cache control validator, so it must match the field name.
    public static final String CACHE_CONTROL_RESPONSE_HEADER_PROPERTY = "cacheControlResponseHeader";

    // Reads the same enum field that hasNecessaryPropertiesForBackChannelLogout checks with
    // deleteAnyTokens, so logout deletion and back-channel logout depend on one setting.
    @Override
    public OAuth2TokenDeletionStrategy getTokenDeletionStrategyOnLogout() {
        // Delegates to the configured enum value. The property defaults to SESSION.
        return deleteTokensOnLogout.getStrategy();
    }

    // Interface accessor; it returns the stored flag unchanged.
    @Override
    public boolean isDeleteTokensOnPasswordChange() {
        return deleteTokensOnPasswordChange;
    }

    // Interface accessor; it returns the stored flag unchanged.
    @Override
    public boolean isDeleteTokensOnUserLocked() {
        return deleteTokensOnUserLocked;
    }

    // Wraps the nullable field. isIntegrationLogEnabled and tokenRepresentation both start from
    // this Optional, so they agree on whether logging settings exist.
    public Optional<OAuth2LoggingSettings> getLoggingSettings() {
        return Optional.ofNullable(loggingSettings);
    }

    public Optional<String> getCacheControlResponseHeader() {
        return Optional.ofNullable(cacheControlResponseHeader);
    }

    // Used by getRepositorySettings; empty means that no persisted client source is configured.
    public Optional<OAuth2PersistedClientConfig> getPersistedClients() {
        return Optional.ofNullable(persistedClients);
    }

    // Starting point of every per-client lookup in this class: getStaticClient and
    // getStaticClientSettingsProvider both begin here.
    public Optional<OAuth2StaticClientsConfig> getStaticClients() {
        return Optional.ofNullable(staticClients);
    }

    public Optional<OAuth2ResourceEndpointConfig> getOAuth2ResourceEndpointConfig() {
        return Optional.ofNullable(resourceEndpoint);
    }

    // Interface accessor. getSessionRepository and getExtendedSessionRepository both start from
    // this same Optional.
    @Override
    public Optional<OAuth2SessionRepositoryConfig> getSessionRepositoryConfig() {
        return Optional.ofNullable(sessionRepository);
    }

    // Wraps the same property that validatePersistedClientsWithDCR reads by name from the raw
    // configuration.
    public Optional<OAuth2ClientRegistrationConfig> getDynamicClientRegistration() {
        return Optional.ofNullable(dynamicClientRegistration);
    }

    // Empty without persisted clients. Otherwise the client repository fields are copied
    // one-to-one, with the raw tenant ID wrapped into a TenantId.
    public Optional<TechClientRepositorySettings> getRepositorySettings() {
        // getClientRepository is mapped before the builder runs, so a null repository from the
        // persisted clients config also ends in empty. A new settings object is built on every
        // call.
        return getPersistedClients()
                .map(OAuth2PersistedClientConfig::getClientRepository)
                .map(repository -> TechClientRepositorySettings.builder()
                        .dataSource(repository.getSqlDataSource())
                        .logQueries(repository.isLogQueries())
                        .tenantId(TenantId.tenantId(repository.getTenantId()))
                        .cipher(repository.getCipher())
                        .storageEncryption(repository.getStorageEncryptionConfig())
                        .build());
    }

    public Optional<OAuth2ConsentStorageConfig> getConsentStorageConfig() {
        return Optional.ofNullable(consentStorageRepository);
    }

    public Optional<OAuth2SessionManagementEndpointConfig> getOAuth2SessionManagementEndpointConfig() {
        return Optional.ofNullable(sessionManagementEndpoint);
    }

    // Empty when the session management endpoint is not configured. Only its access token config
    // is carried over.
    public Optional<OAuth2SessionManagementSettings> getSessionManagementSettings() {
        // A new OAuth2SessionManagementSettings is created on every call.
        return getOAuth2SessionManagementEndpointConfig()
                .map(config -> new OAuth2SessionManagementSettings(config.getAccessTokenConfig()));
    }

    @Override
    public OAuth2ClientLoader getClientLoader() {
        // Built by the grant settings factory from this whole config. getBackchannelLogoutSettings
        // calls it only inside its client supplier.
        return OAuth2V3GrantSettingsFactory.clientLoader(this);
    }

    // Converts the identifier string again on every call. getExtendedSessionRepository passes this
    // method as a reference, so the identifier is read when the repository asks for it.
    @Override
    public AuthorizationServerId getOAuth2ASIdentifier() {
        // Wraps the identifier from the identifier config. That property falls back to a default
        // config class when not set.
        return AuthorizationServerId.authorizationServerId(getIdentifier().getIdentifier());
    }

    // Empty when the introspection endpoint is not configured. The introspection service is
    // created anew on every call.
    public Optional<TokenIntrospectionSettings> getTokenIntrospectionSettings() {
        // Checked up front so that no introspection service is constructed when the endpoint is
        // absent.
        if (tokenIntrospectionEndpoint == null) {
            return Optional.empty();
        }

        // The service comes from the introspection factory, which receives this whole config. The
        // authentication settings come from the endpoint config alone.
        return Optional.of(
                new TokenIntrospectionSettings(
                        OAuth2V3TokenIntrospectionFactory.tokenIntrospectionService(this),
                        tokenIntrospectionEndpoint.getAuthenticationSettings()
                )
        );
    }

    // Empty when the revocation endpoint is not configured. Only the endpoint's client
    // authentication method is carried over.
    public Optional<OAuth2TokenRevocationSettings> getTokenRevocationSettings(OAuth2ReportingService reportingService) {
        return Optional.ofNullable(tokenRevocationEndpoint)
                .map(endpoint -> OAuth2TokenRevocationSettings.oAuth2TokenRevocationSettings(
                        endpoint.getClientAuthenticationMethod()
                ));
    }


    @Override
    public OAuth2UserLoader getUserLoader() {
        // Store from the user store provider, plus an integration logger whose level follows
        // isIntegrationLogEnabled at the moment of the call.
        return new OAuth2UserLoader(
                getUserStore().getUserStore(),
                IntegrationLogger.getLogger(OAuth2UserLoader.class, isIntegrationLogEnabled())
        );
    }

    // Integration logging is off when no logging settings are configured.
    public boolean isIntegrationLogEnabled() {
        // Example: logging settings present with logOnInfo true give true; present with logOnInfo
        // false, or absent, give false.
        return getLoggingSettings().map(OAuth2LoggingSettings::isLogOnInfo).orElse(false);
    }

    public Optional<OAuth2MetadataEndpointConfig> getMetadataEndpointConfig() {
        return Optional.ofNullable(metadataEndpoint);
    }

    // Empty when no issuer ID is configured. Back-channel logout depends on this being present.
    public Optional<Issuer> getIssuerId() {
        // Two map steps: if the issuer ID config returns null, Optional.map yields empty instead
        // of passing null into Issuer.issuer.
        return Optional.ofNullable(issuerId)
                .map(OAuth2IssuerIdConfig::getIssuerId)
                .map(Issuer::issuer);
    }

    @Override
    public OAuth2TokenRepresentation tokenRepresentation() {
        // The factory receives the Optional itself, so the factory decides the representation when
        // no settings are configured.
        return OAuth2TokenRepresentationFactory.tokenRepresentation(getLoggingSettings());
    }

    public Optional<OpenIdConnectDiscoveryEndpointConfig> getDiscoveryEndpointConfig() {
        return Optional.ofNullable(discoveryEndpoint);
    }

    public Optional<OpenIDConnectUserInfoService> openIdConnectUserInfoService(OAuth2ReportingService reporting) {
        // The userinfo service factory decides whether a service exists; it receives this whole
        // config and the caller's reporting service.
        return OAuth2V3UserInfoServiceFactory.userInfoService(this, reporting);
    }

    public Optional<OpenIDConnectUserInfoEndpointConfig> getUserInfoEndpointConfig() {
        return Optional.ofNullable(userInfoEndpoint);
    }

    public boolean isOpenIdConnectUserInfoEndpointEnabled() {
        // Reflects only whether the endpoint property is set. The OIDC grant prerequisite is
        // enforced by the configuration validator, not here.
        return getUserInfoEndpointConfig().isPresent();
    }

    public JWKSSettings jwksSettings() {
        // Each call asks the JWKS settings factory to derive the settings from this config.
        return OAuth2AsCentricJWKSSettingsFactory.jwksSettings(this);
    }

    public Optional<OAuth2MetadataSettings> getMetadataEndpointSettings(
            OAuth2ReportingService reportingService,
            List<UILocale> locales,
            List<ClientAuthenticationMethod> supportedAuthenticationMethods) {
        // Takes the same inputs as openIdConnectDiscoverySettings. Only the factory method
        // differs: one serves the OAuth 2.0 metadata endpoint, the other the OIDC discovery
        // endpoint.
        return OAuth2AsCentricMetadataSettingsFactory.metadataSettingsForMetadataEndpoint(this, reportingService, locales, supportedAuthenticationMethods);
    }

    public Optional<OAuth2MetadataSettings> openIdConnectDiscoverySettings(
            OAuth2ReportingService reportingService,
            List<UILocale> locales,
            List<ClientAuthenticationMethod> supportedAuthenticationMethods) {
        // Discovery counterpart of getMetadataEndpointSettings, with the same arguments passed
        // through.
        return OAuth2AsCentricMetadataSettingsFactory.metadataSettingsForDiscoveryEndpoint(this, reportingService, locales, supportedAuthenticationMethods);
    }

    // Single-use access tokens are off when neither authorization code grant is configured. A new
    // token service is built on every call.
    @Override
    public OAuth2LoginTokenService loginTokenService() {
        // Example: a common code grant config with single-use access tokens enabled passes true to
        // the factory; when that accessor returns empty, false is passed.
        return OAuth2V3CodeGrantTokenManagerFactory.tokenService(this, oauth2Grants
                .getOAuth2OrOidcCommonAuthorizationCodeGrantConfig()
                .map(OAuth2OidcAuthorizationCodeGrantConfig::isSingleUseAccessTokens)
                .orElse(false)
        );
    }

    // Transformers keep their configured order. A new transformer chain is built on every call.
    @Override
    public OAuth2UsernameTransformer getUsernameTransformer() {
        // Example: transformers A then B become a chain of A's logic followed by B's; a null list
        // gives a transformer with an empty chain.
        return new OAuth2PersistentUserToUsernameTransformer(Optional.ofNullable(this.usernameTransformation).orElse(List.of())
                .stream()
                .map(UserToPropagatedNameTransformerConfig::getTransformerLogic)
                .collect(Collectors.toList()));
    }

    // A static client whose role transformation list is empty does not count as an override and
    // gets the AS-wide chain. The AS-wide composite is built on every call, even when the client
    // override wins, because orElse evaluates its argument eagerly.
    @Override
    public RoleTransformationProvider getRoleTransformationProvider() {
        // client-specific role transformations take precedence over the AS-wide ones
        return clientId -> getRoleTransformationForClient(clientId).orElse(toComposite(roleTransformationConfigs));
    }

    // Returns a method reference, so ACR overrides are looked up per client when the flow
    // selection asks for them, not when the grant settings are built.
    private AcrToApplicationIdMappingsProvider getAcrToApplicationIdMappingsOverrideProvider() {
        return this::getAcrToApplicationIdMappingsOverride;
    }

    // An unknown client, a persisted client, and a static client without its own flow application
    // ID all yield empty, meaning no override.
    private ApplicationIdProvider getApplicationIdProviderOverride() {
        // The lambda searches the static clients each time it is invoked, so it always uses the
        // static clients config held by this instance.
        return clientId -> {
            Optional<OAuth2StaticClientConfig> clientConfig = getStaticClient(clientId);
            if (clientConfig.isPresent()) {
                // getFlowApplicationId is already an Optional, so only the ID string is pulled out
                // of it.
                return clientConfig.get().getFlowApplicationId().map(ApplicationIdConfig::getId);
            }
            return Optional.empty();
        };
    }

    // Only static clients are searched. Every per-client override built on this (application ID,
    // ACR mappings, role transformations) therefore never applies to persisted clients. When two
    // static entries share a client ID, the first in configured order wins. Without a static
    // clients config the stream is empty and so is the result.
    private Optional<OAuth2StaticClientConfig> getStaticClient(OAuth2ClientId clientId) {
        // Optional.stream turns an absent config into an empty stream and a present one into one
        // element, whose client list is then flattened and searched.
        return getStaticClients()
                .stream()
                .map(OAuth2StaticClientsConfig::getStaticClients)
                .flatMap(Collection::stream)
                .filter(c -> c.getClientId().equals(clientId))
                .findFirst();
    }

    // Unknown and persisted clients get an empty list. The mapped list keeps the static client's
    // configured order.
    private List<AcrToApplicationId> getAcrToApplicationIdMappingsOverride(OAuth2ClientId clientId) {
        // The provider backed by this method returns a list, so a missing client is expressed as
        // an empty list.
        Optional<OAuth2StaticClientConfig> staticClient = getStaticClient(clientId);
        if (staticClient.isEmpty()) {
            return List.of();
        }
        // Stream.toList returns an unmodifiable list.
        return staticClient.get().getAcrToFlowAppId().stream().map(this::acrToApplicationId).toList();
    }

    // Converts one ACR mapping into the flow application ID string plus the ACR value wrapped by
    // OpenIdConnectAcrValue.of. mapAcrSettingsToCodeGrantSettings does the same conversion inline.
    private AcrToApplicationId acrToApplicationId(OpenIdConnectAcrToApplicationIdConfig c) {
        return new AcrToApplicationId(c.getFlowApplicationId().getId(), OpenIdConnectAcrValue.of(c.getAcrValue()));
    }

    // Keeps list order, which becomes the execution order of the rules. An empty list still
    // produces a composite, which is what the AS-wide chain is when no rules are configured.
    private static RoleTransformation toComposite(List<RoleTransformationConfig> configs) {
        return new CompositeRoleTransformation(
                configs.stream().map(RoleTransformationConfig::toRoleTransformation).toList());
    }

    // Empty when the client is not a static client or its list is empty. The filter turns an empty
    // list into absence so that the caller falls back to the AS-wide rules.
    private Optional<RoleTransformation> getRoleTransformationForClient(OAuth2ClientId clientId) {
        // Example: a static client with rules R1 and R2 yields a composite of R1 then R2. The same
        // client with an empty list is filtered out here, and the AS-wide composite is used.
        Optional<List<RoleTransformationConfig>> list = getStaticClient(clientId)
                .map(OAuth2StaticClientConfig::getRoleTransformations)
                .filter(Predicate.not(List::isEmpty));
        return list.map(OAuth2ASConfig::toComposite);
    }

    @Override
    public Optional<OpenIdConnectSessionManagementSettings> getOpenIDConnectSessionManagement() {
        // Empty when Session Management 1.0 is not configured.
        return Optional.ofNullable(openIdConnectSessionManagement).map(
                OpenIDConnectSessionManagementSettingsFactory::oidcSessionManagementSettings);
    }

    // Plain OAuth 2.0 gets no ACR handling here: both the ACR mappings and their per-client
    // override provider are empty. The application ID override from static clients still applies.
    // PAR counts as enabled whenever its config is present, and "required" falls back to false
    // when PAR is absent.
    @Override
    public Optional<OAuth2AuthorizationCodeGrantSettings> getOAuth2CodeGrantSettings() {
        // isIntegrationLogEnabled is evaluated while the settings are built, so they capture the
        // logging flag at that moment. Example: always-granted scopes openid and email become a
        // set of two OAuth2Scope values, and a duplicate entry collapses into one.
        return oauth2Grants
                .getOAuth2AuthorizationCodeGrant()
                .map(g -> new OAuth2AuthorizationCodeGrantSettings(
                        g.isRequireRedirectURI(),
                        g.getScopePolicy(),
                        g.getAlwaysGrantedScopes().stream().map(OAuth2Scope::of).collect(Collectors.toSet()),
                        g.getPkceCodeChallengeMethod(),
                        isIntegrationLogEnabled(),
                        g.isAllowEmptyScope(),
                        g.getAuthorizationCodeExpiresIn(),
                        g.getAccessTokenExpiresIn(),
                        flowSelectionSettings(
                                List.of(),
                                g.getFlowApplicationId(),
                                clientId -> List.of(),
                                getApplicationIdProviderOverride()
                        ),
                        g.getPushedAuthorizationRequests().isPresent(),
                        g.getPushedAuthorizationRequests().map(OAuth2ParConfig::isParRequired).orElse(false)
                ));
    }


    // Unlike the plain OAuth 2.0 grant, ACR-to-flow mappings come from the grant config and can be
    // overridden per static client. Hybrid flow and response mode settings are included. Both are
    // derived again from oauth2Grants, so they always describe the same OIDC grant as g.
    @Override
    public Optional<OpenIdConnectAuthorizationCodeGrantSettings> getOidcCodeGrantSettings() {
        // Unlike the plain grant it passes no requireRedirectURI flag, uses the OIDC token
        // lifetime instead of the access token lifetime, and adds the ID token's ACR claim
        // setting.
        return oauth2Grants
                .getOIDCAuthorizationCodeGrant()
                .map(g -> new OpenIdConnectAuthorizationCodeGrantSettings(
                        g.getScopePolicy(),
                        g.getAlwaysGrantedScopes().stream().map(OAuth2Scope::of).collect(Collectors.toSet()),
                        g.getPkceCodeChallengeMethod(),
                        isIntegrationLogEnabled(),
                        g.isAllowEmptyScope(),
                        g.getAuthorizationCodeExpiresIn(),
                        g.getOpenIdConnectTokenExpiresIn(),
                        flowSelectionSettings(
                                mapAcrSettingsToCodeGrantSettings(g.getAcrToFlowAppId()),
                                g.getFlowApplicationId(),
                                getAcrToApplicationIdMappingsOverrideProvider(),
                                getApplicationIdProviderOverride()
                        ),
                        g.getIdToken().getAcrClaim(),
                        getHybridFlowSettings(),
                        getResponseModeSettings(),
                        g.getPushedAuthorizationRequests().isPresent(),
                        g.getPushedAuthorizationRequests().map(OAuth2ParConfig::isParRequired).orElse(false)
                ));
    }

    @Override
    public Optional<OpenIdConnectIdTokenSettings> getIdTokenSettings() {
        // The lifetime comes from the OIDC grant. Distributed claims, custom claims, signer and
        // ACR claim all come from its ID token config.
        return oauth2Grants
                .getOIDCAuthorizationCodeGrant()
                .map(oidcAuthorizationCodeGrant -> {
                    OpenIdConnectIdTokenConfig idToken = oidcAuthorizationCodeGrant.getIdToken();
                    return new OpenIdConnectIdTokenSettings(
                            oidcAuthorizationCodeGrant.getOpenIdConnectTokenExpiresIn(),
                            getIdTokenDistributedClaims(idToken),
                            idToken.getClaims().getCustomClaims(),
                            idToken.getSigner(),
                            idToken.getAcrClaim()
                    );
                });
    }

    @Override
    public Optional<OAuth2AccessTokenSettings> getAccessTokenSettings() {
        // Every call builds a new generator, username transformer, role transformation provider
        // and session service. The lifetime is passed twice: once as the setting and once into the
        // generator.
        return oauth2Grants.getOAuth2OrOidcCommonAuthorizationCodeGrantConfig()
                .map(authorizationCodeGrant -> new OAuth2AccessTokenSettings(
                        authorizationCodeGrant.getAccessTokenExpiresIn(),
                        getAccessTokenGenerator(
                                authorizationCodeGrant.getAccessTokenFormat(),
                                authorizationCodeGrant.getAccessTokenExpiresIn()
                        ),
                        authorizationCodeGrant.getAccessTokenFormat().settings(),
                        persistClaims,
                        getUserStore().getUserStore(),
                        getUsernameTransformer(),
                        getRoleTransformationProvider(),
                        getSessionService()));
    }

    // Present only when the OIDC grant has the hybrid flow enabled. Inside, the access token and
    // ID token settings are each optional on their own, so an enabled hybrid flow may carry
    // neither.
    public Optional<HybridFlowSettings> getHybridFlowSettings() {
        // The filtered grant value only decides presence. Both parts of the built settings read
        // oauth2Grants again through their own methods.
        return oauth2Grants
                .getOIDCAuthorizationCodeGrant()
                .filter(OpenIdConnectAuthorizationCodeGrantConfig::isEnableHybridFlow)
                .map(oidcAuthorizationCodeGrant -> HybridFlowSettings.builder()
                        .accessTokenSettings(getHybridFlowAccessTokenSettings())
                        .idTokenSettings(getHybridFlowIdTokenSettings())
                        .build()
                );
    }

    @Override
    public OAuth2StaticClientSettingsProvider getStaticClientSettingsProvider() {
        // Matches like getStaticClient, where the first entry wins on duplicate IDs, but returns
        // the client's static settings instead of its config.
        return clientId -> getStaticClients()
                .map(OAuth2StaticClientsConfig::getStaticClients)
                .stream()
                .flatMap(Collection::stream)
                .filter(staticClientConfig -> staticClientConfig.getClientId().equals(clientId))
                .findFirst()
                .map(OAuth2StaticClientConfig::getStaticClientSettings);
    }

    // When both grants are configured, the OIDC grant alone decides the modes. A plain OAuth 2.0
    // grant supports only the query string response mode for the code flow. With neither grant,
    // the builder's defaults apply.
    public OAuth2SupportedResponseModes getResponseModeSettings() {
        // Example: an OIDC grant with only form post enabled for the code flow yields code flow
        // modes {FORM_POST}, plus hybrid modes from its own flags, whatever the plain OAuth 2.0
        // grant says.
        if (oauth2Grants.getOIDCAuthorizationCodeGrant().isPresent()) {
            return getResponseModeSettings(oauth2Grants.getOIDCAuthorizationCodeGrant().get());
        } else if (oauth2Grants.getOAuth2AuthorizationCodeGrant().isPresent()) {
            // This uses authCodeFlowResponseMode, the singular builder method, whereas the OIDC
            // path sets the plural authCodeFlowResponseModes.
            return OAuth2SupportedResponseModes.builder()
                    .authCodeFlowResponseMode(OAuth2ResponseMode.QUERY_STRING)
                    .build();
        } else {
            return OAuth2SupportedResponseModes.builder().build();
        }
    }

    // Code flow modes come from the response mode config alone. Hybrid modes also depend on
    // whether the hybrid flow is enabled.
    private static OAuth2SupportedResponseModes getResponseModeSettings(OpenIdConnectAuthorizationCodeGrantConfig oidcConfig) {
        return OAuth2SupportedResponseModes.builder()
                .authCodeFlowResponseModes(extractAuthorizationCodeFlowResponseModes(oidcConfig.getResponseModes()))
                .hybridFlowResponseModes(extractHybridFlowResponseModes(oidcConfig))
                .build();
    }

    // A disabled hybrid flow yields an empty set even when hybrid response mode flags are set. The
    // three flags are independent: for example, query and form post enabled gives {QUERY_STRING,
    // FORM_POST}.
    private static Set<OAuth2ResponseMode> extractHybridFlowResponseModes(OpenIdConnectAuthorizationCodeGrantConfig oidcConfig) {
        // A HashSet, so the returned set has no defined iteration order.
        Set<OAuth2ResponseMode> responseModes = new HashSet<>();
        // Returns the still empty set before any hybrid flag is read.
        if (!oidcConfig.isEnableHybridFlow()) {
            return responseModes;
        }

        if (oidcConfig.getResponseModes().isHybridFlowQueryResponseMode()) {
            responseModes.add(OAuth2ResponseMode.QUERY_STRING);
        }
        if (oidcConfig.getResponseModes().isHybridFlowFragmentResponseMode()) {
            responseModes.add(OAuth2ResponseMode.FRAGMENT);
        }
        if (oidcConfig.getResponseModes().isHybridFlowFormPostResponseMode()) {
            responseModes.add(OAuth2ResponseMode.FORM_POST);
        }

        return responseModes;
    }

    // Any combination of the three flags is possible. With none enabled the set is empty.
    private static Set<OAuth2ResponseMode> extractAuthorizationCodeFlowResponseModes(OAuth2ResponseModeConfig oAuth2ResponseModeConfig) {
        // Example: query and fragment enabled with form post disabled gives {QUERY_STRING,
        // FRAGMENT}.
        Set<OAuth2ResponseMode> responseModes = new HashSet<>();
        if (oAuth2ResponseModeConfig.isAuthorizationCodeFlowQueryResponseMode()) {
            responseModes.add(OAuth2ResponseMode.QUERY_STRING);
        }
        if (oAuth2ResponseModeConfig.isAuthorizationCodeFlowFragmentResponseMode()) {
            responseModes.add(OAuth2ResponseMode.FRAGMENT);
        }
        if (oAuth2ResponseModeConfig.isAuthorizationCodeFlowFormPostResponseMode()) {
            responseModes.add(OAuth2ResponseMode.FORM_POST);
        }

        return responseModes;
    }

    // Passes false where getAccessTokenSettings passes persistClaims, so hybrid flow access tokens
    // never take the persisted-claims setting. Empty unless the OIDC grant is configured and
    // defines a hybrid flow access token format. Both the lifetime and the generator use the
    // hybrid-specific expiry, not the code grant's.
    private Optional<OAuth2AccessTokenSettings> getHybridFlowAccessTokenSettings() {
        // flatMap rather than map, because the hybrid access token format is itself optional
        // inside the OIDC grant.
        return oauth2Grants.getOIDCAuthorizationCodeGrant()
                .flatMap(oidcAuthorizationCodeGrant -> oidcAuthorizationCodeGrant
                        .getHybridFlowAccessTokenFormat()
                        .map(accessTokenFormat -> new OAuth2AccessTokenSettings(
                                oidcAuthorizationCodeGrant.getHybridFlowAccessTokenExpiresIn(),
                                getAccessTokenGenerator(
                                        accessTokenFormat,
                                        oidcAuthorizationCodeGrant.getHybridFlowAccessTokenExpiresIn()
                                ),
                                accessTokenFormat.settings(),
                                false,
                                getUserStore().getUserStore(),
                                getUsernameTransformer(),
                                getRoleTransformationProvider(),
                                getSessionService())
                        ));
    }

    // Mirrors getIdTokenSettings, but reads the hybrid ID token config and the hybrid OIDC token
    // lifetime. The result is empty when the OIDC grant has no hybrid ID token config.
    private Optional<OpenIdConnectIdTokenSettings> getHybridFlowIdTokenSettings() {
        return oauth2Grants
                .getOIDCAuthorizationCodeGrant()
                .flatMap(oidcAuthorizationCodeGrant -> oidcAuthorizationCodeGrant
                        .getHybridFlowIdToken()
                        .map(idToken -> new OpenIdConnectIdTokenSettings(
                                oidcAuthorizationCodeGrant.getHybridFlowOpenIdConnectTokenExpiresIn(),
                                getIdTokenDistributedClaims(idToken),
                                idToken.getClaims().getCustomClaims(),
                                idToken.getSigner(),
                                idToken.getAcrClaim()
                        )));
    }

    // Present only when a session repository is configured. The supplier builds a new extended
    // repository on each invocation. Its orElseThrow depends on the same sessionRepository field
    // that made this Optional present, and no shown code reassigns that field after construction.
    private Optional<OAuth2GrantsSessionService> getSessionService() {
        // The cast widens the implementation type to the interface, so that the Optional has the
        // declared element type; Optional's type parameter would otherwise be the implementation
        // class.
        return getSessionRepository()
                .map(sessionRepository -> (OAuth2GrantsSessionService) new OAuth2GrantsSessionServiceImpl(
                        () -> getExtendedSessionRepository().orElseThrow()
                ));
    }

    // Empty without session repository config. The settings are computed once here, and the
    // supplier returns that same instance.
    private Optional<OAuth2GlobalSessionsRepository> getSessionRepository() {
        // The settings are computed once per call and captured by the supplier.
        return getSessionRepositoryConfig()
                .map(this::sessionRepositorySettings)
                .map(settings -> new OAuth2GlobalSessionsRepositoryImpl(() -> settings));
    }

    // Uses the same settings derivation as the global repository, plus the AS identifier, which is
    // resolved lazily through the method reference.
    private Optional<OAuth2ExtendedSessionRepository> getExtendedSessionRepository() {
        // A second, separate settings object is built here from the same repository config.
        return getSessionRepositoryConfig()
                .map(this::sessionRepositorySettings)
                .map(settings -> new OAuth2ExtendedSessionRepositoryImpl(() -> settings, this::getOAuth2ASIdentifier));
    }

    // Both session repositories receive the AS-wide persistClaims flag, the same value given to
    // the code grant access token settings.
    private OAuth2SessionRepositorySettings sessionRepositorySettings(OAuth2SessionRepositoryConfig config) {
        // jooqConfig is requested once for each settings object built.
        JooqConfig jooqConfig = config.jooqConfig();
        return new OAuth2SessionRepositorySettings(jooqConfig, persistClaims);
    }

    // Random part length and random generator always come from tokenGeneratorConfig. Only format
    // and expiry differ between code grant and hybrid flow access tokens.
    private OAuth2TokenGenerator getAccessTokenGenerator(
            AccessTokenFormatConfig accessTokenFormat,
            int accessTokenExpiresIn) {
        // Example: format F with lifetime 3600 gives F's generator, built with the configured
        // random part length, the configured random generator and 3600.
        return accessTokenFormat.accessTokenGenerator(
                getTokenGeneratorConfig().getTokenRandomPartLength(),
                getTokenGeneratorConfig().randomTokenGenerator(),
                accessTokenExpiresIn);
    }

    // An empty distributed claims list maps to Optional.empty rather than to an empty
    // DistributedClaims. Claim order is kept.
    private static Optional<DistributedClaims> getIdTokenDistributedClaims(OpenIdConnectIdTokenConfig idToken) {
        // Example: two distributed claim configs yield DistributedClaims with two entries, each
        // holding claim names and an endpoint URL; an empty list yields empty.
        List<DistributedClaimConfig> distributedClaims = idToken.getClaims().getDistributedClaims();
        if (distributedClaims.isEmpty()) {
            return Optional.empty();
        }
        List<DistributedClaim> claims = distributedClaims
                .stream()
                .map(c -> new DistributedClaim(c.getClaimNames(), c.getEndpointUrl()))
                .toList();
        return Optional.of(new DistributedClaims(claims));
    }


    @Override
    public Optional<OAuth2TokenExchangeGrantConfig> getTokenExchangeGrantConfig() {
        // Taken unchanged from the grants config.
        return oauth2Grants.getTokenExchangeGrant();
    }

    private OAuth2ApplicationFlowSelectionSettings flowSelectionSettings(
            List<AcrToApplicationId> acrToAppIdMappings,
            Optional<ApplicationIdConfig> appIdConfig,
            AcrToApplicationIdMappingsProvider acrToAppIdMappingsOverrideProvider,
            ApplicationIdProvider targetFlowIdOverrideProvider) {
        // targetFlowId is empty when the grant has no flow application ID. The override providers
        // are stored as given and consulted per client.
        return OAuth2ApplicationFlowSelectionSettings.builder()
                .acrToAppIdMappings(acrToAppIdMappings)
                .targetFlowId(appIdConfig.map(ApplicationIdConfig::getId))
                .acrToAppIdMappingsOverrideProvider(acrToAppIdMappingsOverrideProvider)
                .targetFlowIdOverrideProvider(targetFlowIdOverrideProvider)
                .build();
    }

    // Mapping order follows the configured order and uses the same conversion as
    // acrToApplicationId.
    private List<AcrToApplicationId> mapAcrSettingsToCodeGrantSettings(List<OpenIdConnectAcrToApplicationIdConfig> openIdConnectAcrToApplicationIdConfigs) {
        return openIdConnectAcrToApplicationIdConfigs
                .stream()
                .map(acrToAppIdMap -> new AcrToApplicationId(
                        acrToAppIdMap.getFlowApplicationId().getId(),
                        OpenIdConnectAcrValue.of(acrToAppIdMap.getAcrValue())))
                .collect(Collectors.toList());
    }

    public Optional<OpenIdConnectLoginHintFlowConfig> getLoginHintFlowConfig() {
        // flatMap because the login hint flow settings are optional inside the OIDC grant. With
        // only a plain OAuth 2.0 grant the result is empty.
        return oauth2Grants.getOIDCAuthorizationCodeGrant().flatMap(OpenIdConnectAuthorizationCodeGrantConfig::getLoginHintFlowSettings);
    }

    public Optional<OAuth2ScopesSettingsConfig> getScopesSettingsConfig() {
        // map rather than flatMap, because scope filtering is a plain value of the common grant
        // config.
        return oauth2Grants.getOAuth2OrOidcCommonAuthorizationCodeGrantConfig().map(OAuth2OidcAuthorizationCodeGrantConfig::getScopeFiltering);
    }

    @Override
    public Optional<OAuth2ConsentConfig> getConsentConfig() {
        // Empty when there is no code grant config or when that config has no consent config.
        return oauth2Grants.getOAuth2OrOidcCommonAuthorizationCodeGrantConfig().flatMap(OAuth2OidcAuthorizationCodeGrantConfig::getConsent);
    }

    public Optional<OAuth2ScopeTranslatorSpec> getScopeTranslator() {
        // Empty when there is no code grant config or when that config has no scope translator.
        return oauth2Grants.getOAuth2OrOidcCommonAuthorizationCodeGrantConfig().flatMap(OAuth2OidcAuthorizationCodeGrantConfig::getScopeTranslator);
    }

    public OAuth2RandomTokenGenerator getRandomTokenGenerator() {
        // Reads the field directly, while getAccessTokenGenerator reaches the same config through
        // the getter.
        return tokenGeneratorConfig.randomTokenGenerator();
    }

    public RawPasswordHash getTokenHash() {
        // The token hash comes from the same token generator config as the random generator.
        return tokenGeneratorConfig.getPasswordHash();
    }

    @Override
    public ELogger getIntegrationLogger(Class<?> targetClass) {
        // The enabled flag is read on every call, so each logger reflects the logging settings of
        // this instance.
        return IntegrationLogger.getLogger(targetClass, isIntegrationLogEnabled());
    }

    // Read straight from tokenEndpoint, which falls back to a default config class.
    public OAuth2ClientAuthenticationConfig getTokenEndpointClientAuthentication() {
        return tokenEndpoint.getClientAuthentication();
    }

    @Override
    public Optional<OAuth2CodeGrantTokenManager> getOAuth2CodeGrantTokenManager(
            List<UserClaimExtractor<?>> accessTokenUserClaimExtractors,
            OAuth2ClientAccessTokenExtensionProvider staticClientAccessTokenExtensionProvider) {
        // The factory receives the common grant config, this whole config, the caller's claim
        // extractors and the client extension provider.
        return oauth2Grants.getOAuth2OrOidcCommonAuthorizationCodeGrantConfig().map(grantConfig -> OAuth2V3CodeGrantTokenManagerFactory.oauth2CodeGrantTokenManager(grantConfig, this, accessTokenUserClaimExtractors, staticClientAccessTokenExtensionProvider));
    }

    @Override
    public Optional<OpenIDConnectCodeGrantTokenManager> getOidcCodeGrantTokenManager(
            List<UserClaimExtractor<?>> accessTokenUserClaimExtractors,
            OAuth2ClientAccessTokenExtensionProvider staticClientAccessTokenExtensionProvider) {
        // Only the OIDC grant produces this manager. A plain OAuth 2.0 grant alone gives empty.
        return oauth2Grants.getOIDCAuthorizationCodeGrant().map(grantConfig -> OAuth2V3CodeGrantTokenManagerFactory.oidcCodeGrantTokenManager(grantConfig, this, accessTokenUserClaimExtractors, staticClientAccessTokenExtensionProvider));
    }

    public Optional<List<OAuth2TokenEndpointGrantedScopeProcessorConfig>> getGrantedScopeProcessors() {
        // The processor list is taken unchanged from the common code grant config.
        return oauth2Grants.getOAuth2OrOidcCommonAuthorizationCodeGrantConfig().map(OAuth2OidcAuthorizationCodeGrantConfig::getGrantedScopeProcessors);
    }

    @Override
    public Optional<OAuth2ClientCredentialsGrantConfig> getOAuth2ClientCredentialsGrantConfig() {
        // Taken unchanged from the grants config.
        return oauth2Grants.getClientCredentialsGrant();
    }

    @Override
    public boolean isBindAccessTokens() {
        // Token binding is an option of the token endpoint config.
        return tokenEndpoint.isBindAccessTokens();
    }

    // Empty when the revocation endpoint is not configured. A new service is built per call.
    public Optional<OAuth2TokenRevocationService> getTokenRevocationService() {
        // The revocation factory receives both this whole config and the endpoint config.
        return Optional.ofNullable(tokenRevocationEndpoint)
                .map(endpoint -> OAuth2V3TokenRevocationFactory.tokenRevocationService(this, endpoint));
    }

    // Empty when the revocation endpoint is not configured. Otherwise an authentication service is
    // created for that endpoint on every call.
    public Optional<OAuth2TokenRevocationClientAuthenticationService<OAuth2ClientAuthenticationPayload>> getTokenRevocationAuthenticationService(OAuth2ReportingService reportingService) {
        // The caller's reporting service is handed to the factory for each service created.
        return Optional.ofNullable(tokenRevocationEndpoint)
                .map(endpoint -> OAuth2V3TokenRevocationFactory.authenticationService(
                        this,
                        endpoint,
                        reportingService
                ));
    }

    // The verifier logs through the integration logger, so its verbosity follows the logging
    // settings.
    public OAuth2TokenBindingVerifier getTokenBindingVerifier() {
        // A new verifier is built on every call.
        return OAuth2ClientCertificateTokenBindingVerifier.builder()
                .logger(getIntegrationLogger(OAuth2ClientCertificateTokenBindingVerifier.class))
                .build();
    }

    // Returns empty when any prerequisite for back-channel logout is missing, or when the client
    // has no back-channel logout settings. The two orElseThrow calls below cannot throw, because
    // hasNecessaryPropertiesForBackChannelLogout has just checked the same two optionals. The
    // client is loaded only when the supplier is invoked, not when these settings are built.
    public Optional<BackchannelLogoutSettings> getBackchannelLogoutSettings(OAuth2ClientId rpId) {
        // Checked first, so the orElseThrow calls below run only when both optionals are present.
        if (!hasNecessaryPropertiesForBackChannelLogout()) {
            return Optional.empty();
        }

        OpenIDConnectIDTokenSigner signer = getIdTokenSigner().orElseThrow();
        Issuer issuer = getIssuerId().orElseThrow();

        // Signer, issuer and token representation are resolved now; only the client is loaded
        // later, through the supplier.
        return getClientBackchannelLogoutSettings(rpId).map(clientSettings -> new BackchannelLogoutSettings(
                signer,
                issuer,
                clientSettings,
                () -> getClientLoader().tryLoadClient(rpId),
                tokenRepresentation()));
    }

    // All three conditions must hold. An ID token signer exists only when the OIDC authorization
    // code grant is configured, and an issuer ID must be set. The logout strategy must also delete
    // some tokens, so with a strategy that deletes nothing, back-channel logout settings are never
    // produced.
    private boolean hasNecessaryPropertiesForBackChannelLogout() {
        // The strategy check runs last and only when signer and issuer exist, because && stops at
        // the first false.
        return getIdTokenSigner().isPresent()
               && getIssuerId().isPresent()
               && deleteTokensOnLogout.getStrategy().deleteAnyTokens();
    }

    // Empty without the OIDC authorization code grant. The hybrid flow ID token signer is not
    // considered here.
    private Optional<OpenIDConnectIDTokenSigner> getIdTokenSigner() {
        // Reads the signer of the code flow's ID token config.
        return oauth2Grants.getOIDCAuthorizationCodeGrant().map(grant -> grant.getIdToken().getSigner());
    }

    // Client settings come only from static clients. A persisted client, or a static client
    // without back-channel logout settings, yields empty.
    private Optional<BackchannelLogoutClientSettings> getClientBackchannelLogoutSettings(OAuth2ClientId rpId) {
        return getStaticClientSettingsProvider().clientSettings(rpId).flatMap(OAuth2StaticClientSettings::backChannelLogoutSettings);
    }

    @Override
    public boolean isPersistClaimsInDatabase() {
        // The same flag that is given to the code grant access token settings and to the session
        // repository settings.
        return persistClaims;
    }

    // Builds a loader the same way as getUserLoader, as a new instance on each call.
    public OAuth2UserLoader userLoader() {
        return new OAuth2UserLoader(
                getUserStore().getUserStore(),
                IntegrationLogger.getLogger(OAuth2UserLoader.class, isIntegrationLogEnabled())
        );
    }

    // Each validator receives the raw plugin configuration, not an instance of this class, so
    // properties must be read by their name strings.
    @ConfigurationValidator
    public static void validateIssuerConfig(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment valEnv) throws ConfigurationException {
        // Issuer rules are checked by a separate validator class, on the raw configuration.
        OAuth2AsConfigIssuerValidator.validateIssuer(config, env, context);
    }

    @ConfigurationValidator
    public static void validateClientAuthenticationConfigured(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment valEnv) throws ConfigurationException {
        // Delegates the check that client authentication is configured for the client credentials
        // grant.
        OAuth2ClientCredentialsGrantValidator.validateClientAuthenticationConfigured(config, env, context);
    }

    @ConfigurationValidator
    public static void validateSessionRepositoryConfigured(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment valEnv) throws ConfigurationException {
        // Delegates the check for the cases in which a session repository is mandatory.
        OAuth2AsConfigSessionRepositoryConfigValidator.validateSessionRepositoryMandatory(config, env, context);
    }

    @ConfigurationValidator
    public static void validateIfStorageEnabledStorageConfigMustBeConfigured(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment valEnv) throws ConfigurationException {
        // Delegates the check that consent storage is configured when a consent setting enables
        // storage.
        OAuth2LocalConsentStorageValidator.validateConsentStorageIsConfiguredIfEnabled(config, env, context);
    }

    // Dynamic Client Registration stores clients only as persisted clients, so it requires that
    // property. Without DCR there is nothing to check. The error is attached to the persisted
    // clients property.
    @ConfigurationValidator
    static void validatePersistedClientsWithDCR(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment valEnv) throws ConfigurationException {
        // A null result is treated as the DCR property being absent, which ends the check.
        PluginConfiguration dcrPlugin = PluginPropertyValueReader.effectivePluginPropertyValue(config, DYNAMIC_CLIENT_REGISTRATION_PROPERTY, env, context);
        if (dcrPlugin == null) {
            return;
        }
        // Read only when DCR is present.
        PluginConfiguration persistedClientsPlugin = PluginPropertyValueReader.effectivePluginPropertyValue(config, PERSISTED_CLIENTS_PROPERTY, env, context);
        if (persistedClientsPlugin == null) {
            // The error names the persisted clients property, so it is reported on that property
            // rather than on DCR.
            throw new PropertyConstraintViolationException(PERSISTED_CLIENTS_PROPERTY, config, env, context,
                    "For OAuth 2.0 Dynamic Client Registration, 'Persisted Clients' must be configured.");
        }
    }

    // Without a grants plugin, oidcPlugin stays null and both endpoints are rejected. The nested
    // property name is a literal and must match the OIDC grant's property name in the grants
    // config. Discovery is checked first, so when both endpoints are misconfigured only the
    // discovery error is raised.
    @ConfigurationValidator
    static void validateOidcAuthCodeFlowConfiguredForOidcEndpoints(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment valEnv) throws ConfigurationException {
        // All three properties are read before any check runs.
        PluginConfiguration discoveryEndpointPlugin = PluginPropertyValueReader.effectivePluginPropertyValue(config, DISCOVERY_ENDPOINT_PROPERTY, env, context);
        PluginConfiguration userInfoEndpointPlugin = PluginPropertyValueReader.effectivePluginPropertyValue(config, USER_INFO_ENDPOINT_PROPERTY, env, context);
        PluginConfiguration oauthSettingsPlugin = PluginPropertyValueReader.effectivePluginPropertyValue(config, OAUTH2_GRANTS_PROPERTY, env, context);
        PluginConfiguration oidcPlugin = null;
        if (oauthSettingsPlugin != null) {
            // Reads the OIDC grant from inside the grants plugin, not from this config.
            oidcPlugin = PluginPropertyValueReader.effectivePluginPropertyValue(oauthSettingsPlugin, "oidcAuthorizationCodeGrant", env, context);
        }
        // Example: discovery is set and the grants plugin has only a plain OAuth 2.0 grant, so
        // oidcPlugin is null and the discovery error is thrown.
        if (discoveryEndpointPlugin != null && oidcPlugin == null) {
            throw new PropertyConstraintViolationException(DISCOVERY_ENDPOINT_PROPERTY, config, env, context,
                    "For the Discovery Endpoint, an OpenID Connect flow must be configured.");
        }
        if (userInfoEndpointPlugin != null && oidcPlugin == null) {
            throw new PropertyConstraintViolationException(USER_INFO_ENDPOINT_PROPERTY, config, env, context,
                    "For the UserInfo Endpoint, an OpenID Connect flow must be configured.");
        }
    }

    @ConfigurationValidator
    static void validateClientSecretLengthForAllHSSignatures(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment valEnv) throws ConfigurationException {
        // Unlike most validators here, this one also passes the validation environment on.
        OAuth2ASConfigClientSecretLengthValidator.validate(config, env, context, valEnv);
    }

    @ConfigurationValidator
    static void assertThatPersistedCustomClaimsAreOnlyUsedWhenClaimPersistenceIsActive(
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment validationEnvironment) throws ConfigurationException {
        // Delegates the check that persisted custom claims are configured only when claim
        // persistence is on.
        OAuth2CustomClaimsPersistenceValidator.checkWhetherPersistedCustomClaimsAreConfiguredInOAuth2AndOidcFlows(config, env, context);
    }

    @ConfigurationValidator
    public static void validateCacheControlHeader(PluginConfiguration config, ConfigurationEnvironment env, ConfigurationContext context, Environment valEnv) throws ConfigurationException {
        // The property name is passed in, so the validator reads and reports on this field.
        CacheControlHeaderValidator.checkIfAllowedHeaderValue(config, env, context, CACHE_CONTROL_RESPONSE_HEADER_PROPERTY);
    }
}
