/*
 * Holds an authorization server's settings as immutable fields filled by a Lombok builder, reached
 * through builder(Issuer), which sets the issuer first. The issuer is the one required field. The
 * endpoint settings, the PKCE method and the OpenID Connect settings may be null and are handed
 * out wrapped in Optional. The response modes and UI locales fall back to empty values instead.
 * The nested records carry each endpoint's options, and several have no components at all.
 */
package com.taldezo.iam.oauth2.domain.model.metadata;

import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.ClientAuthenticationMethod;
import com.taldezo.iam.oauth2.domain.model.Issuer;
import com.taldezo.iam.oauth2.domain.model.OAuth2IssuerValidationMode;
import com.taldezo.iam.oauth2.domain.model.PkceCodeChallengeMethod;
import com.taldezo.iam.oauth2.domain.model.acr.OpenIdConnectAcrValue;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2ResponseType;
import com.taldezo.iam.oauth2.domain.model.claims.ClaimType;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2SupportedResponseModes;
import com.nimbusds.jose.JWSAlgorithm;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.NonNull;

/**
 * The local settings of an authorization server that its OAuth 2.0 metadata and OpenID Connect
 * discovery documents are generated from. An endpoint is advertised only when its settings are
 * present.
 */
@Builder(builderMethodName = "")
public final class OAuth2MetadataSettings {

    @NonNull
    private final Issuer issuer;
    /**
     * Its accessor returns it as stored, without Optional, so it is null whenever the builder
     * never set it.
     */
    private final OAuth2IssuerValidationMode issuerValidationMode;
    private final OpenIDConnectSettings openIDConnectSettings;
    /**
     * These endpoint settings are null unless set on the builder, and their accessors wrap them in
     * Optional; a present record, even one without components, is what marks its endpoint as
     * configured.
     */
    private final AuthorizationEndpointSettings authorizationEndpointSettings;
    private final TokenEndpointSettings tokenEndpointSettings;
    private final PushedAuthorizationRequestEndpointSettings pushedAuthorizationRequestEndpointSettings;
    private final TokenRevocationEndpointSettings tokenRevocationEndpointSettings;
    private final TokenIntrospectionEndpointSettings tokenIntrospectionEndpointSettings;
    private final RegistrationEndpointSettings registrationEndpointSettings;
    private final JwksEndpointSettings jwksEndpointSettings;
    private final UserInfoEndpointSettings userInfoEndpointSettings;
    /**
     * Boolean flags left unset stay false, so each feature is off unless the builder switches it
     * on.
     */
    private final boolean checkSessionSupported;
    private final boolean backChannelLogoutSupported;
    private final boolean authorizationCodeGrantSupported;
    private final boolean clientCredentialsGrantSupported;
    private final boolean tokenExchangeGrantSupported;
    private final boolean generateRefreshToken;
    private final PkceCodeChallengeMethod pkceCodeChallengeMethod;
    /**
     * May be null; its accessor then substitutes an empty instance.
     */
    private final OAuth2SupportedResponseModes supportedResponseModes;
    /**
     * May be null; its accessor then returns an empty list.
     */
    private final List<UILocale> uiLocales;

    /**
     * Lombok generates no builder() method because builderMethodName is empty, so this is the way
     * in, and it sets the issuer first. For example, builder(issuer).build() gives settings whose
     * endpoint accessors all return empty Optionals and whose flags are all false.
     */
    public static OAuth2MetadataSettingsBuilder builder(Issuer issuer) {
        return new OAuth2MetadataSettingsBuilder().issuer(issuer);
    }

    public Issuer issuer() {
        return issuer;
    }

    public OAuth2IssuerValidationMode issuerValidationMode() {
        return issuerValidationMode;
    }

    public Optional<OpenIDConnectSettings> openIDConnectSettings() {
        return Optional.ofNullable(openIDConnectSettings);
    }

    public Optional<AuthorizationEndpointSettings> authorizationEndpointSettings() {
        return Optional.ofNullable(authorizationEndpointSettings);
    }

    public Optional<TokenEndpointSettings> tokenEndpointSettings() {
        return Optional.ofNullable(tokenEndpointSettings);
    }

    public Optional<PushedAuthorizationRequestEndpointSettings> pushedAuthorizationRequestEndpointSettings() {
        return Optional.ofNullable(pushedAuthorizationRequestEndpointSettings);
    }

    public Optional<TokenRevocationEndpointSettings> tokenRevocationEndpointSettings() {
        return Optional.ofNullable(tokenRevocationEndpointSettings);
    }

    public Optional<TokenIntrospectionEndpointSettings> tokenIntrospectionEndpointSettings() {
        return Optional.ofNullable(tokenIntrospectionEndpointSettings);
    }

    public Optional<RegistrationEndpointSettings> registrationEndpointSettings() {
        return Optional.ofNullable(registrationEndpointSettings);
    }

    public Optional<JwksEndpointSettings> jwksEndpointSettings() {
        return Optional.ofNullable(jwksEndpointSettings);
    }

    public Optional<UserInfoEndpointSettings> userInfoEndpointSettings() {
        return Optional.ofNullable(userInfoEndpointSettings);
    }

    public boolean checkSessionSupported() {
        return checkSessionSupported;
    }

    public boolean isBackChannelLogoutSupported() {
        return backChannelLogoutSupported;
    }

    public boolean authorizationCodeGrantSupported() {
        return authorizationCodeGrantSupported;
    }

    public boolean clientCredentialsGrantSupported() {
        return clientCredentialsGrantSupported;
    }

    public boolean tokenExchangeGrantSupported() {
        return tokenExchangeGrantSupported;
    }

    public boolean generateRefreshToken() {
        return generateRefreshToken;
    }

    public Optional<PkceCodeChallengeMethod> pkceCodeChallengeMethod() {
        return Optional.ofNullable(pkceCodeChallengeMethod);
    }

    /**
     * Without configured response modes, no response mode is advertised.
     */
    public OAuth2SupportedResponseModes supportedResponseModes() {
        // Builds a new empty instance on every call when none is set, so isSupportedInAuthCodeFlow
        // and isSupportedInHybridFlow on it both return false.
        return supportedResponseModes != null ? supportedResponseModes : OAuth2SupportedResponseModes.builder().build();
    }

    public List<UILocale> uiLocales() {
        // The fallback List.of() is immutable, so callers cannot add locales to it.
        return uiLocales != null ? uiLocales : List.of();
    }

    /**
     * Groups the OpenID Connect options: supported ACR values, ID token signing algorithms, claim
     * names, claim types and the hybrid-flow response types. The response types are kept in a set,
     * so each appears once.
     */
    public record OpenIDConnectSettings(List<OpenIdConnectAcrValue> acrValuesSupported,
                                        List<JWSAlgorithm> idTokenSigningAlgorithms,
                                        List<String> claimsSupported,
                                        List<ClaimType> claimTypesSupported,
                                        Set<OAuth2ResponseType> hybridFlowResponseTypesSupported) {
    }

    public record AuthorizationEndpointSettings() {
    }

    public record TokenEndpointSettings(List<ClientAuthenticationMethod> supportedAuthenticationMethods) {
    }

    public record PushedAuthorizationRequestEndpointSettings(boolean pushedAuthorizationRequestsRequired) {
    }

    public record TokenRevocationEndpointSettings(ClientAuthenticationMethod authenticationMethod) {
    }

    public record TokenIntrospectionEndpointSettings(ClientAuthenticationMethod authenticationMethod) {
    }

    public record RegistrationEndpointSettings() {
    }

    public record JwksEndpointSettings() {
    }

    public record UserInfoEndpointSettings() {
    }
}
