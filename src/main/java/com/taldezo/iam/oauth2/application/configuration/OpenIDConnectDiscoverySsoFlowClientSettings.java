/*
 * Supplies OpenID Connect client settings whose endpoints, PKCE support, client authentication and
 * ID token signature checks come from a provider's discovery document rather than from fixed
 * configuration. The plugin framework fills the annotated fields. initializePlugin() then builds
 * an OpenIDConnectProviderMetadataCache and an HttpClientRemoteJWKSetLoader from them. Every
 * endpoint getter and fallback reads the discovery metadata through metadata(), so
 * initializePlugin() must run before any of them is called. The static validator works on raw
 * plugin configuration before any instance exists, and rejects an SPA post-logout redirect while
 * the end session endpoint call is off.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.common.api.application.configuration.claims.ClaimsValidatorConfig;
import com.taldezo.iam.common.domain.service.jwt.jwks.JwksSignatureValidator;
import com.taldezo.iam.common.domain.service.jwt.signature.HttpClientRemoteJWKSetLoader;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig;
import com.taldezo.iam.flow.api.application.configuration.redflag.RedFlagConfig;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.application.configuration.accountlinking.AccountLinkingSelfServiceConfig;
import com.taldezo.iam.oauth2.application.configuration.accountregistration.AccountRegistrationConfig;
import com.taldezo.iam.oauth2.application.configuration.client.AbstractOAuth2RemoteResourceConfig;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2ClientResourceRequest;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2PostLogoutRedirectUriConfig;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2RedirectUriConfig;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2RequestBuilderConfig;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2SpaPostLogoutRedirectUriConfig;
import com.taldezo.iam.oauth2.application.configuration.client.OpenIDConnectDiscoverySignatureValidator;
import com.taldezo.iam.oauth2.application.configuration.logging.OAuth2LoggingSettings;
import com.taldezo.iam.oauth2.domain.model.PkceCodeVerifierMethodClientConfig;
import com.taldezo.iam.oauth2.domain.model.client.AudienceClaimValidationMethod;
import com.taldezo.iam.oauth2.domain.model.client.communication.OAuth2TokenRequestClientSecretProcessor;
import com.taldezo.iam.oauth2.domain.model.client.communication.OpenIDConnectIdTokenSignatureValidator;
import com.taldezo.iam.oauth2.infrastructure.discovery.OpenIDConnectProviderMetadataCache;
import com.taldezo.iam.oauth2.infrastructure.discovery.OpenIDConnectProviderMetadataRequestClient;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.annotation.property.TestletProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.BooleanPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.nimbusds.oauth2.sdk.id.Identifier;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Instances come either from the builder constructor or from the no-args constructor with fields
 * set by the framework; neither sets metadataCache or jwkSetLoader, which exist only after
 * initializePlugin().
 */
@Plugin(
        description =
                "OIDC Discovery Flow Client Settings."
                        + "<p>The information from the discovery and JWKs requests will be lazy loaded and then cached for the configured time "
                        + "(see property 'Cache Refresh Time [minutes]').</p>"
                        + "The settings define the OIDC handshake and can be referenced in flows through the provider id. "
                        + "When the OpenID Connect authorization was successful, the OAuth 2.0 Access Token and OpenID Connect ID Token is stored "
                        + "in the user session and can be used by the plugin OAuth 2.0 Tokens Map in the ID Propagation to provide the tokens to the backends.",
        displayName = "OIDC Discovery Flow Client"
)
@Groups(
        groupSequence = {
                "Basic Settings",
                "Communication and Discovery",
                "Authorization Request",
                "Access Token Request",
                "ID Token",
                "Resource Mappings",
                "Authentication and Authorization",
                "Account Linking and Registration",
                "Logout",
                "Integration"
        },
        openGroups = {
                "Basic Settings",
                "Communication and Discovery",
                "Resource Mappings",
        }
)
@PluginLicenseRestriction(
        moduleAffiliation = "OAuthClient"
)
@NoArgsConstructor
public class OpenIDConnectDiscoverySsoFlowClientSettings extends OpenIDConnectSsoFlowClientSettingsBase {

    // Has the same text as the "Communication and Discovery" entry in groupSequence, so the four
    // properties tagged with it fall into that group.
    static final String COMMUNICATION_AND_DISCOVERY = "Communication and Discovery";

    // Non-optional connection settings; initializePlugin() calls initializeHttpClient() and then
    // uses getHttpClientInstance() for both the discovery client and the JWKS loader.
    @PluginProperty(
            description = "HTTP client used for discovery, JWKs, token and pushed authorization request endpoint requests.",
            displayName = "HTTP Client",
            optional = false
    )
    @GroupProperty(groupIdentifier = COMMUNICATION_AND_DISCOVERY)
    @Getter
    private HttpClientConfig httpClient;

    /**
     * Field name of {@link #httpClient}.
     */
    public static final String HTTP_CLIENT_FIELD = "httpClient";

    // Parsed with URI.create only in initializePlugin(), so a malformed value fails with
    // IllegalArgumentException at initialization, not at the first login.
    @StringProperty(description = "Discovery endpoint URL to obtain the configuration from. The data will be lazy loaded when the first login " +
            "with this provider is initiated.",
            displayName = DISCOVERY_ENDPOINT_URL, optional = false, exampleValues = {
            "https://sso.example/auth/oauth2/clientId/.well-known/openid-configuration",
            "https://sso.example/auth/rest/oauth2/authorization-servers/asId/.well-known/openid-configuration",
            "https://accounts.google.com/.well-known/openid-configuration"
    })
    @GroupProperty(groupIdentifier = COMMUNICATION_AND_DISCOVERY)
    @TestletProperty(testletClass = OpenIDConnectDiscoveryTestlet.class, buttonToolTip = "Test the configuration using OpenID Connect Discovery.")
    @Getter
    private String discoveryEndpointURL;

    /**
     * Field name of {@link #discoveryEndpointURL}.
     */
    public static final String DISCOVERY_URL_FIELD = "discoveryEndpointURL";

    // Referenced by the displayName of discoveryEndpointURL above; a compile-time constant may be
    // used in an annotation before its declaration.
    public static final String DISCOVERY_ENDPOINT_URL = "Discovery Endpoint URL";

    /**
     * Cache refresh time in minutes. When cached data is older than this time, one request will attempt to reload the cache after which the cache
     * will return the newly loaded data. Cache elements that have not been accessed for twice this time will expire. They will be reloaded
     * synchronously during the next access. That way, the served data is never older than twice this time
     *
     * <p>In addition to this, the JWKS data will be reloaded if any key is unknown, or signature checks fail with any known key. This way, new keys
     * added to the JWKS URL will be picked up even if the data has not expired.
     *
     * <p>If an automatic reload fails for any reason, the previously fetched data will be kept as long as the cache element is being used.
     */
    @IntegerProperty(description = "Time in minutes after which cached data from the discovery endpoint URL and the JWKS URL is refreshed.\n"
            + "<p>The refresh is asynchronous: the first request after this time still receives the previously cached data and"
            + " triggers a reload in the background.</p>\n"
            + "<p>Subsequent requests receive the refreshed data.</p>\n"
            + "<p>Data not requested for twice this time expires and is reloaded synchronously on the next request, so served data is never older "
            + "than twice this time.</p>\n"
            + "<p>The JWKS data is additionally reloaded if a key is not yet known, or if a signature check with a known key fails.</p>\n"
            + "<p>If a refresh fails because of an error, the previously fetched data is kept while the entry is still in use.</p>",
            displayName = "Cache Refresh Time [minutes]", exampleValues = {
            60, 1440, 2880
    }, minValue = 1, optional = true, defaultValue = 240)
    @GroupProperty(groupIdentifier = COMMUNICATION_AND_DISCOVERY)
    @Getter
    private int cacheRefreshTimeInMinutes;

    // Has the same text as the displayName written literally on cacheRefreshTimeInMinutes.
    static final String CACHE_REFRESH_TIME_MINUTES_DISPLAY_NAME = "Cache Refresh Time [minutes]";

    // Has no Lombok getter; getSignatureValidator() returns this when set and otherwise builds a
    // JWKS-based validator from the discovery data.
    @PluginProperty(description = "ID token signature validation. If left empty the id token's signature will be validated as follows:"
            + "<ul>"
            + "<li>HMAC based signatures (HS256, HS384, HS512) will be validated using the client secret.</li>"
            + "<li>Asymmetric key based signatures (RS256, RS384, RS512, PS256, PS384, PS512, ES256, ES256K, ES384, ES512) will be validated "
            + "using the matching public key from the JWKs URL. The JWKs URL included in the discovery data is used.</li>"
            + "</ul>",
            optional = true)
    @GroupProperty(groupIdentifier = "ID Token")
    private OpenIDConnectIdTokenSignatureValidator  signatureValidator;

    // When null, getTokenEndpointAuthentication() derives the method from metadata, and
    // initializePlugin() passes an empty Optional to the metadata cache.
    @PluginProperty(
            description = "Specifies how the client secret is included in requests to the token and pushed authorization request (PAR) endpoints."
                    + "<p/>"
                    + "If left empty the supported token endpoint auth methods as specified by the discovery endpoint will be used in the following priority:"
                    + "<ol><li>client_secret_basic</li><li>client_secret_post</li></ol><p>For security reasons client authentication must always be used.</p>",
            optional = true,
            displayName = "Token/PAR Endpoint Authentication"
    )
    @GroupProperty(groupIdentifier = "Access Token Request")
    private OAuth2TokenRequestClientSecretProcessor tokenEndpointAuthentication;

    /**
     * Field name of {@link #tokenEndpointAuthentication}.
     */
    public static final String CLIENT_SECRET_CONFIG_FIELD = "tokenEndpointAuthentication";

    // Only half of the condition in supportsEndSessionEndpoint(): with true, the endpoint is still
    // skipped when discovery gives no end session URI.
    @BooleanProperty(description = "If enabled, IAM notifies the AS that an end-user has logged out (RP-initiated logout). This is done by calling the "
            + "end session endpoint as specified by the discovery endpoint.<p>The end session endpoint is not called if not defined by the discovery endpoint,"
            + " regardless of this property.</p>",
            displayName = CALL_END_SESSION_ENDPOINT_DISPLAY_NAME, optional = true, defaultValue = "false")
    @GroupProperty(groupIdentifier = "Logout")
    private boolean callEndSessionEndpoint;

    // Used both as the property's display name and in the validation message, so the UI label and
    // the error text stay the same.
    private static final String CALL_END_SESSION_ENDPOINT_DISPLAY_NAME = "Call End Session Endpoint";

    // Must equal the field name callEndSessionEndpoint, because validateEndSessionEndpoint reads
    // the raw configuration value by this key.
    private static final String CALL_END_SESSION_ENDPOINT_PROPERTY = "callEndSessionEndpoint";

    // Consulted only in shouldUsePushedAuthorizationForCommunication(), where a discovery flag
    // that requires PAR overrides it.
    @BooleanProperty(description = "<p>Configures whether the client should enable Pushed Authorization Requests (PAR; "
            + "<a href=\"https://www.rfc-editor.org/rfc/rfc9126.html\" target=\"_blank\">RFC 9126</a>) extension "
            + "if the OIDC Authorization Server supports it as an optional extension.</p>"
            + "<p><strong>Note:</strong> "
            + "This property is disregarded if the discovery document has the option "
            + "<code>require_pushed_authorization_requests</code> set to <code>true</code> "
            + "(PAR is always used if that flag is enabled).</p>",
            optional = true,
            defaultValue = "true"
    )
    @GroupProperty(groupIdentifier = "Authorization Request")
    @Getter
    private boolean preferPushedAuthorizationRequests;

    // Checked in pkceChallengeMethod(); when false, PKCE stays disabled even if the provider
    // advertises challenge methods.
    @BooleanProperty(
            displayName = "Use PKCE if offered",
            description = "<p>Configures whether the client should enable PKCE if it is offered by the OIDC Authorization Server.</p>\n"
                    + "<p>Only S256 is allowed as the challenge method. If this setting is active and PKCE is offered without S256 as challenge method,\n"
                    + "the flow will fail.</p>\n",
            optional = true,
            defaultValue = "true"
    )
    @GroupProperty(groupIdentifier = "Authorization Request")
    @Getter
    private boolean usePkceIfOffered;

    // Null until initializePlugin(); metadata() dereferences it on every call.
    @Getter
    private OpenIDConnectProviderMetadataCache metadataCache;

    // One loader per settings object, shared by every validator that getSignatureValidator()
    // builds, so fetched JWKS data is reused across those validators.
    @Getter
    private HttpClientRemoteJWKSetLoader jwkSetLoader;

    // Passes the inherited settings to the base constructor and copies this class's eight own
    // values unchanged, without range checks; for example cacheRefreshTimeInMinutes 0 is accepted
    // here even though the annotation declares minValue 1.
    @Builder
    public OpenIDConnectDiscoverySsoFlowClientSettings(
            String clientId,
            String clientSecret,
            OAuth2RequestBuilderConfig accessTokenRequestMethod,
            OAuth2LoggingSettings loggingSettings,
            boolean enableAccountLinking,
            String autoLinkExistingUsersContextDataField,
            AccountRegistrationConfig accountRegistrationConfig,
            OAuth2ProviderIdentifierConfig providerId,
            OAuth2RedirectUriConfig clientRedirectURI,
            List<OAuth2ClientResourceRequest> resourceRequests,
            AccountLinkingSelfServiceConfig accountLinkingSelfService,
            RedFlagConfig missingAccountLinkRedFlag,
            List<ClaimRequestConfig> claimsToRequest,
            List<String> acrValuesClaim,
            boolean includeNonce,
            boolean includeLanguageParameter,
            int maxAuthenticationAge,
            List<String> prompt,
            String customIssuerClaim,
            AudienceClaimValidationMethod audienceClaimValidationMethod,
            String customAudienceClaim,
            boolean enableAcrValidation,
            List<ClaimsValidatorConfig> additionalClaimValidators,
            List<String> scopesToRequest,
            List<AbstractOAuth2RemoteResourceConfig> idTokenResources,
            OAuth2PostLogoutRedirectUriConfig postLogoutRedirectUrl,
            HttpClientConfig httpClient,
            String discoveryEndpointURL,
            int cacheRefreshTimeInMinutes,
            OpenIDConnectIdTokenSignatureValidator  signatureValidator,
            OAuth2TokenRequestClientSecretProcessor tokenEndpointAuthentication,
            boolean callEndSessionEndpoint,
            List<OpenIdConnectAuthorizationRequestParameterConfig> customAuthorizationRequestParameters,
            boolean preferPushedAuthorizationRequests, boolean usePkceIfOffered
    ) {
        // customAuthorizationRequestParameters comes after the discovery-specific parameters in
        // this constructor's signature but goes last in the base call.
        super(
                clientId,
                clientSecret,
                accessTokenRequestMethod,
                loggingSettings,
                enableAccountLinking,
                autoLinkExistingUsersContextDataField,
                accountRegistrationConfig,
                providerId,
                clientRedirectURI,
                resourceRequests,
                accountLinkingSelfService,
                missingAccountLinkRedFlag,
                claimsToRequest,
                acrValuesClaim,
                includeNonce,
                includeLanguageParameter,
                maxAuthenticationAge,
                prompt,
                customIssuerClaim,
                audienceClaimValidationMethod,
                customAudienceClaim,
                enableAcrValidation,
                additionalClaimValidators,
                scopesToRequest,
                idTokenResources,
                postLogoutRedirectUrl,
                customAuthorizationRequestParameters
        );
        // The eight assignments below store the discovery-specific values; metadataCache and
        // jwkSetLoader stay null here.
        this.httpClient = httpClient;
        this.discoveryEndpointURL = discoveryEndpointURL;
        this.cacheRefreshTimeInMinutes = cacheRefreshTimeInMinutes;
        this.signatureValidator = signatureValidator;
        this.tokenEndpointAuthentication = tokenEndpointAuthentication;
        this.callEndSessionEndpoint = callEndSessionEndpoint;
        this.preferPushedAuthorizationRequests = preferPushedAuthorizationRequests;
        this.usePkceIfOffered = usePkceIfOffered;
    }

    // Converts the discovered authorization endpoint URI to a string; the value follows whatever
    // the metadata cache holds at call time.
    @Override
    public String getAuthorizationEndpointURL() {
        return metadata().getAuthorizationEndpointURI().toString();
    }

    // Returns empty when PAR is not chosen, the discovered PAR URI when it is, and fails when PAR
    // is chosen but no URI is published.
    @Override
    public Optional<URI> getPushedAuthorizationRequestEndpointURL() {
        if (!shouldUsePushedAuthorizationForCommunication()) {
            return Optional.empty();
        }
        // Only reachable when discovery requires PAR but lists no PAR endpoint, since the
        // preference branch of the check already demands a non-null URI.
        if (metadata().getPushedAuthorizationRequestEndpointURI() == null) {
            throw new FailureException("AS requires pushed authorization requests but does not provide a URI");
        }
        // Reads the metadata again instead of reusing the earlier read, so it goes to the cache a
        // second time.
        return Optional.of(metadata().getPushedAuthorizationRequestEndpointURI());
    }

    // Like the authorization endpoint, rebuilt from cached metadata on each call.
    @Override
    public String getTokenEndpointURL() {
        return metadata().getTokenEndpointURI().toString();
    }

    // May return null when discovery defines no end session endpoint; callers use
    // supportsEndSessionEndpoint() to tell.
    @Override
    public URI getEndSessionEndpoint() {
        return metadata().getEndSessionEndpointURI();
    }

    @Override
    public boolean supportsEndSessionEndpoint() {
        // Example: flag true with no discovered URI gives false; flag false with a discovered URI
        // also gives false.
        return callEndSessionEndpoint && getEndSessionEndpoint() != null;
    }

    @Override
    public OAuth2TokenRequestClientSecretProcessor getTokenEndpointAuthentication() {
        // An explicitly configured method always wins over discovery.
        if (tokenEndpointAuthentication != null) {
            return tokenEndpointAuthentication;
        }
        // A new object is built from the current metadata on every call, so it reflects the
        // discovery data cached at that moment.
        return new OpenIDConnectDiscoveryClientSecretConfig(metadata());
    }

    @Override
    public OpenIDConnectIdTokenSignatureValidator getSignatureValidator() {
        // An explicitly configured validator is returned as is; the JWKS fallback below applies
        // only when none is set.
        if(signatureValidator != null) {
            return signatureValidator;
        }
        // Wraps a JwksSignatureValidator that uses the shared jwkSetLoader and the JWKS URI from
        // discovery; a new pair is built per call, while the key data comes from the shared
        // loader.
        return new OpenIDConnectDiscoverySignatureValidator(
                new JwksSignatureValidator(jwkSetLoader, metadata().getJWKSetURI()),
                loggerFor(OpenIDConnectDiscoverySignatureValidator.class)
        );


    }

    @SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR") // in initializePlugin()
    private OIDCProviderMetadata metadata() {
        // Each call asks the cache afresh rather than holding a copy, so refreshed discovery data
        // takes effect without rebuilding these settings.
        return metadataCache.cached();
    }

    // Decides whether authorization requests go through the PAR endpoint.
    private boolean shouldUsePushedAuthorizationForCommunication() {
        // && binds tighter than ||: example preference true with a PAR URI gives true; preference
        // true without a URI and no requirement gives false; a requiring provider gives true even
        // with the preference false.
        return preferPushedAuthorizationRequests && metadata().getPushedAuthorizationRequestEndpointURI() != null
                || metadata().requiresPushedAuthorizationRequests();
    }

    // Must run before any metadata-backed getter, because it creates the two caching helpers those
    // getters use.
    @Override
    void initializePlugin() {
        // Has to come first, because both helpers below take getHttpClientInstance().
        super.initializeHttpClient();
        // The discovery request client gets the HTTP client and the parsed discovery URL; the
        // cache below drives it.
        OpenIDConnectProviderMetadataRequestClient metadataRequestClient =
                new OpenIDConnectProviderMetadataRequestClient(
                        getHttpClientInstance(),
                        URI.create(discoveryEndpointURL)
                );
        // Maps a configured secret processor to its ClientAuthenticationMethod; with no processor
        // configured the result is an empty Optional.
        Optional<ClientAuthenticationMethod> configuredClientAuthMethod =
                Optional.ofNullable(tokenEndpointAuthentication)
                        .map(
                                OAuth2TokenRequestClientSecretProcessor::clientAuthenticationMethod
                        );
        // Keyed by the provider id and refreshed after cacheRefreshTimeInMinutes; example 240
        // gives Duration.ofMinutes(240), four hours.
        metadataCache = new OpenIDConnectProviderMetadataCache(
                metadataRequestClient,
                getProviderId(),
                Duration.ofMinutes(cacheRefreshTimeInMinutes),
                configuredClientAuthMethod
        );
        // Uses the same refresh duration as the metadata cache, so discovery and key data age on
        // the same schedule.
        jwkSetLoader = new HttpClientRemoteJWKSetLoader(
                getHttpClientInstance(),
                Duration.ofMinutes(cacheRefreshTimeInMinutes)
        );
    }

    // Runs on raw configuration, so it reads effective values through the property readers instead
    // of instance fields.
    @ConfigurationValidator
    static void validateEndSessionEndpoint(
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment validationEnvironment
    ) throws ConfigurationException {
        // Looks up the post-logout redirect plugin by its property name, which matches the
        // postLogoutRedirectUrl constructor parameter handed to the base class.
        PluginConfiguration postLogoutRedirectUriPlugin = PluginPropertyValueReader
                .effectivePluginPropertyValue(config, "postLogoutRedirectUrl", env, context);

        // Only the SPA post-logout redirect variant is checked; a null or any other plugin passes.
        if (postLogoutRedirectUriPlugin != null
                && postLogoutRedirectUriPlugin.isOfPluginClass(OAuth2SpaPostLogoutRedirectUriConfig.class)) {
            // Boxed Boolean, since the reader may yield null.
            Boolean callEndSessionEndpoint =
                    BooleanPropertyValueReader.effectiveBooleanPropertyValue(
                            config,
                            CALL_END_SESSION_ENDPOINT_PROPERTY,
                            env,
                            context
                    );
            // A null effective value passes; only an explicit false with an SPA redirect fails.
            if (callEndSessionEndpoint != null && !callEndSessionEndpoint) {
                // Reports the violation against postLogoutRedirectUrl, the property the user has
                // to change or pair with the end session setting.
                throw new PropertyConstraintViolationException(
                        "postLogoutRedirectUrl",
                        config,
                        env,
                        context,
                        "Configuring a 'Post Logout Redirect URL' is only effective if also '" + CALL_END_SESSION_ENDPOINT_DISPLAY_NAME
                                + "' is enabled"
                );
            }
        }
    }

    // Picks the PKCE challenge method from the discovered code_challenge_methods_supported list.
    @Override
    public PkceCodeVerifierMethodClientConfig pkceChallengeMethod() {
        // CollectionUtils.isEmpty treats null and empty alike, so a provider that lists no methods
        // leads to DISABLED even with usePkceIfOffered on.
        if (usePkceIfOffered && !CollectionUtils.isEmpty(metadata().getCodeChallengeMethods())) {
            // Searches the advertised methods for S256 by equality; its position in the list does
            // not matter.
            Optional<CodeChallengeMethod> s256ChallengeMethod = metadata()
                    .getCodeChallengeMethods().stream()
                    .filter(CodeChallengeMethod.S256::equals)
                    .findFirst();
            // Example: advertised [plain] fails here and lists the methods in the message; [plain,
            // S256] goes on to return S256.
            if (s256ChallengeMethod.isEmpty()) {
                throw new FailureException(
                        "Mandatory method 'S256' missing in code_challenge_methods_supported: "
                                + Identifier.toStringList(metadata().getCodeChallengeMethods()));
            }
            // S256 is the only method this client ever enables.
            return PkceCodeVerifierMethodClientConfig.S256;
        }
        // Reached when usePkceIfOffered is false or the provider advertises no challenge methods.
        return PkceCodeVerifierMethodClientConfig.DISABLED;
    }
}
