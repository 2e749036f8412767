/*
 * Holds the settings of an OpenID Connect client that runs authorization code sign-in in flows, as
 * a plugin whose annotated fields the plugin framework fills and validates. Settings shared with
 * other OIDC client variants go to the base class through the builder constructor, while this
 * class keeps the HTTP client, endpoint URLs, client authentication, PKCE method, ID token
 * signature validator and end session endpoint. Endpoint URLs are stored as strings; the PAR and
 * end session endpoints are turned into URI objects only when their getters are called. A static
 * validator method checks the configuration as a whole, rejecting a SPA post-logout redirect when
 * no end session endpoint is set.
 */
package com.taldezo.iam.oauth2.application.configuration;

import com.taldezo.iam.common.api.application.configuration.claims.ClaimsValidatorConfig;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig;
import com.taldezo.iam.flow.api.application.configuration.redflag.RedFlagConfig;
import com.taldezo.iam.oauth2.application.configuration.accountlinking.AccountLinkingSelfServiceConfig;
import com.taldezo.iam.oauth2.application.configuration.accountregistration.AccountRegistrationConfig;
import com.taldezo.iam.oauth2.application.configuration.client.AbstractOAuth2RemoteResourceConfig;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2ClientResourceRequest;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2PostLogoutRedirectUriConfig;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2RedirectUriConfig;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2RequestBuilderConfig;
import com.taldezo.iam.oauth2.application.configuration.client.OAuth2SpaPostLogoutRedirectUriConfig;
import com.taldezo.iam.oauth2.application.configuration.clientauthentication.OAuth2BasicAuthClientSecretConfig;
import com.taldezo.iam.oauth2.application.configuration.logging.OAuth2LoggingSettings;
import com.taldezo.iam.oauth2.domain.model.PkceCodeVerifierMethodClientConfig;
import com.taldezo.iam.oauth2.domain.model.client.AudienceClaimValidationMethod;
import com.taldezo.iam.oauth2.domain.model.client.communication.OAuth2TokenRequestClientSecretProcessor;
import com.taldezo.iam.oauth2.domain.model.client.communication.OpenIDConnectIdTokenSignatureValidator;
import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.EnumProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.ConfigurationException;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.valuereader.PluginPropertyValueReader;
import com.taldezo.iam.plugin.api.valuereader.StringPropertyValueReader;
import com.nimbusds.oauth2.sdk.util.StringUtils;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.net.URI;
import java.util.List;
import java.util.Optional;

/**
 * Every group identifier used by the fields below appears in groupSequence, which fixes the order
 * of the groups, and openGroups lists the subset of those same names.
 */
@Plugin(description = "OIDC Flow Client Settings. The settings define the OIDC handshake and can be referenced in flows"
    + " through the provider id. When the OpenID Connect authorization was successful, the OAuth 2.0 Access Token and OpenID"
    + " Connect ID Token is stored in the user session and can be used by the plugin OAuth 2.0 Tokens Map in the ID"
    + " Propagation to provide the tokens to the backends.", displayName = OpenIDConnectSsoFlowClientSettings.OPENID_CLIENT_SETTINGS_DISPLAY_NAME)
@PluginLicenseRestriction(moduleAffiliation = "OAuthClient")
@Groups(groupSequence = {
    "Basic Settings",
    "Authorization Request",
    "Access Token Request",
    "ID Token",
    "Resource Mappings",
    "Authentication and Authorization",
    "Account Linking and Registration",
    "Logout",
    "Integration"},
    openGroups = {
        "Basic Settings",
        "Authorization Request",
        "Access Token Request",
        "Resource Mappings",
        "ID Token"})
@NoArgsConstructor
public class OpenIDConnectSsoFlowClientSettings extends OpenIDConnectSsoFlowClientSettingsBase {

    // Public and constant because the @Plugin annotation above refers to it, and annotation values
    // must be compile-time constants.
    public static final String OPENID_CLIENT_SETTINGS_DISPLAY_NAME = "OIDC Flow Client";

    private static final String END_SESSION_ENDPOINT_DISPLAY_NAME = "End Session Endpoint";
    // Must equal the name of the endSessionEndpoint field, because the validator reads the
    // effective value by this property name rather than through the field.
    private static final String END_SESSION_ENDPOINT_PROPERTY = "endSessionEndpoint";

    // Required HTTP client, used for calls to both the token endpoint and the PAR endpoint.
    @GroupProperty(groupIdentifier = "Access Token Request")
    @PluginProperty(description = "HTTP client used for token and pushed authorization endpoint requests.",
            displayName = "HTTP Client",
            optional = false)
    private HttpClientConfig httpClient;

    // Optional; when nothing is configured the annotation names the basic-auth client secret
    // plugin as the default, and the same processor applies to both token and PAR requests.
    @GroupProperty(groupIdentifier = "Access Token Request")
    @PluginProperty(
            description = "Specifies how the client secret is included in requests to the token and pushed"
                    + " authorization request (PAR) endpoints.<p/><a target=\"_blank\""
                    + " href=\"https://tools.ietf.org/html/rfc6749\">RFC 6749</a> suggests to use the HTTP Basic"
                    + " authentication scheme ('OAuth 2.0 Basic Auth Client Secret').",
            optional = true,
            defaultValue = OAuth2BasicAuthClientSecretConfig.class,
            displayName = "Token/PAR Endpoint Authentication")
    private OAuth2TokenRequestClientSecretProcessor tokenEndpointAuthentication;

    // Required and kept as a plain string, and getTokenEndpointURL returns it without parsing.
    @GroupProperty(groupIdentifier = "Access Token Request")
    @StringProperty(
            description = "Token endpoint URL to get Access and Refresh Tokens.",
            exampleValues = {"https://vendor.example/auth/rest/oauth2/authorization-servers/asId/token",
                "https://accounts.google.com/o/oauth2/token",
                "https://login.live.com/oauth20_token.srf"},
            optional = false)
    private String tokenEndpointURL;

    // Required and returned unparsed by getAuthorizationEndpointURL, like the token endpoint.
    @GroupProperty(groupIdentifier = "Authorization Request")
    @StringProperty(
            description = "Authorization endpoint URL to obtain Authorization Codes from.",
            exampleValues = {"https://iam.example/auth/ui/app/auth/oauth2/authorization-servers/asId/authorize",
                "https://iam.example/auth/oauth2/v3/asId/authorize",
                "https://accounts.google.com/o/oauth2/auth",
                "https://login.live.com/oauth20_authorize.srf"},
            optional = false)
    private String authorizationEndpointURL;

    // Optional; stays null when unset, and getPushedAuthorizationRequestEndpointURL then yields an
    // empty Optional.
    @GroupProperty(groupIdentifier = "Authorization Request")
    @StringProperty(
            description = "The pushed authorization request endpoint URI to send the Authorization Request to."
                    + " If this property is set, the OpenID Connect client will send all Authorization Requests according"
                    + " to the PAR specification as defined in <a href=\"https://www.rfc-editor.org/rfc/rfc9126.html\" target=\"_blank\">RFC 9126</a>.",
            exampleValues = {"https://iam.example/auth/rest/oauth2/authorization-servers/asId/par",
                "https://as.example.org/as/par"},
            optional = true)
    private String pushedAuthorizationRequestEndpointURL;

    // The default is given to the annotation as the string "S256", not as an enum reference.
    @GroupProperty(groupIdentifier = "Authorization Request")
    @EnumProperty(
            displayName = "PKCE Challenge Method",
            description = "Configures the PKCE challenge method.",
            optional = true,
            defaultValue = "S256"
    )
    private PkceCodeVerifierMethodClientConfig pkceChallengeMethod;

    // Required plugin that checks the signature of the received ID token.
    @GroupProperty(groupIdentifier = "ID Token")
    @PluginProperty(description = "ID token signature validation plugin.", optional = false)
    private OpenIDConnectIdTokenSignatureValidator signatureValidator;

    // Optional; whether it is null decides both getEndSessionEndpoint and
    // supportsEndSessionEndpoint.
    @GroupProperty(groupIdentifier = "Logout")
    @StringProperty(
            description = "Defines the AS's logout endpoint URL. If configured, IAM notifies the AS that an end-user"
                    + " previously authenticated with this AS has logged out (RP-initiated logout).<br/>Note that"
                    + " the AS must support this feature.",
            displayName = END_SESSION_ENDPOINT_DISPLAY_NAME,
            optional = true
    )
    private String endSessionEndpoint;

    // Lombok generates a builder over these parameters, so any value left unset on the builder
    // arrives as null, false or 0 (for example maxAuthenticationAge 0). The annotation defaults,
    // such as S256 or the basic-auth secret plugin, are not applied along this path.
    @Builder
    public OpenIDConnectSsoFlowClientSettings(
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
            OAuth2TokenRequestClientSecretProcessor tokenEndpointAuthentication,
            String tokenEndpointURL,
            String authorizationEndpointURL,
            String pushedAuthorizationRequestEndpointURL,
            OpenIDConnectIdTokenSignatureValidator signatureValidator,
            String endSessionEndpoint,
            List<OpenIdConnectAuthorizationRequestParameterConfig> customAuthorizationRequestParameters,
            PkceCodeVerifierMethodClientConfig pkceChallengeMethod) {
        // Arguments are passed by position, and many neighbours share a type (Strings, booleans,
        // Lists), so the order must match the base constructor exactly; swapping two of the same
        // type would still compile but would set the wrong settings.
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
                customAuthorizationRequestParameters);
        // Stores the eight settings specific to this class as given, with no null checks or
        // parsing; invalid URLs show up only when the URI getters run.
        this.httpClient = httpClient;
        this.tokenEndpointAuthentication = tokenEndpointAuthentication;
        this.tokenEndpointURL = tokenEndpointURL;
        this.authorizationEndpointURL = authorizationEndpointURL;
        this.pushedAuthorizationRequestEndpointURL = pushedAuthorizationRequestEndpointURL;
        this.signatureValidator = signatureValidator;
        this.endSessionEndpoint = endSessionEndpoint;
        this.pkceChallengeMethod = pkceChallengeMethod;
    }

    // Delegates to getEndSessionEndpoint, so any non-null endpoint string counts as support, and a
    // string URI.create cannot parse throws IllegalArgumentException here instead of returning
    // false.
    @Override
    public boolean supportsEndSessionEndpoint() {
        return getEndSessionEndpoint() != null;
    }

    @Override
    public URI getEndSessionEndpoint() {
        // Parses the string again on every call rather than caching a URI; a null field stays
        // null.
        return endSessionEndpoint != null ? URI.create(endSessionEndpoint) : null;
    }

    // Run by the plugin framework with the configuration being checked, and it works on effective
    // values (configured or defaulted) read by property name rather than on this object's fields.
    // Example: postLogoutRedirectUrl set to the SPA redirect plugin with no endSessionEndpoint
    // fails; the same redirect with an endpoint passes; any other redirect plugin class skips the
    // check.
    @ConfigurationValidator
    static void validateEndSessionEndpoint(
            PluginConfiguration config,
            ConfigurationEnvironment env,
            ConfigurationContext context,
            Environment validationEnvironment) throws ConfigurationException {

        // A SPA 'Post Logout Redirect URL' is only effective if an 'End Session Endpoint' is configured.
        PluginConfiguration postLogoutRedirectUriPlugin =
                PluginPropertyValueReader.effectivePluginPropertyValue(config, "postLogoutRedirectUrl", env, context);
        // The requirement applies only to the SPA post-logout redirect plugin class.
        if (postLogoutRedirectUriPlugin.isOfPluginClass(OAuth2SpaPostLogoutRedirectUriConfig.class)) {
            String endSessionEndpoint =
                    StringPropertyValueReader.effectiveStringConfigValue(config, END_SESSION_ENDPOINT_PROPERTY, env, context);

            // Treats null and whitespace-only values as missing, which is stricter than the null
            // check in getEndSessionEndpoint.
            if (StringUtils.isBlank(endSessionEndpoint)) {
                // The violation is reported against the postLogoutRedirectUrl property, not the
                // end session endpoint, so the error points at the redirect setting.
                throw new PropertyConstraintViolationException("postLogoutRedirectUrl", config, env, context,
                        "Configuring a 'Post Logout Redirect URL' is only effective"
                                + " if also an 'End Session Endpoint' is configured");
            }
        }
    }

    @Override
    public Optional<URI> getPushedAuthorizationRequestEndpointURL() {
        // Maps a present string through URI.create, so an unparsable value throws
        // IllegalArgumentException when this is called rather than returning an empty Optional.
        return Optional.ofNullable(pushedAuthorizationRequestEndpointURL)
                .map(URI::create);
    }

    @Override
    public PkceCodeVerifierMethodClientConfig pkceChallengeMethod() {
        // Returns the stored value as is; after the builder is used without a PKCE method this is
        // null and not the S256 default.
        return pkceChallengeMethod;
    }

    @Override
    public HttpClientConfig getHttpClient() {
        // Returns the configured client as is; the same instance serves both token and PAR
        // requests.
        return httpClient;
    }

    @Override
    public OAuth2TokenRequestClientSecretProcessor getTokenEndpointAuthentication() {
        // Returns the processor unchanged; it can be null when the builder is used without one,
        // because the basic-auth default from the annotation is not applied on that path.
        return tokenEndpointAuthentication;
    }

    @Override
    public String getTokenEndpointURL() {
        // Unlike the PAR and end session getters, this returns the raw string, so the caller must
        // parse it.
        return tokenEndpointURL;
    }

    @Override
    public String getAuthorizationEndpointURL() {
        // Returns the raw configured string, unparsed, just like the token endpoint getter.
        return authorizationEndpointURL;
    }

    @Override
    public OpenIDConnectIdTokenSignatureValidator getSignatureValidator() {
        // Returns the validator plugin as stored, with no fallback if none was set.
        return signatureValidator;
    }
}
