/*
 * Turns local provider settings into Nimbus discovery metadata: OpenID Connect provider metadata
 * when OpenID Connect settings are present, plain OAuth 2.0 authorization server metadata
 * otherwise. Both paths validate the issuer first and then build the result; the OpenID Connect
 * path sets its own fields before calling the shared general filler, which adds endpoints, grants,
 * response types and modes, PKCE methods and UI locales. Endpoint URIs all come from the injected
 * URI composer, each set only when its settings Optional is present. Local values are mapped to
 * library types by name or identifier, and a response type that fails to parse stops generation
 * with an exception.
 */
package com.taldezo.iam.oauth2.domain.service.metadata;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.domain.model.Issuer;
import com.taldezo.iam.oauth2.domain.model.OAuth2ResponseMode;
import com.taldezo.iam.oauth2.domain.model.PkceCodeChallengeMethod;
import com.taldezo.iam.oauth2.domain.model.acr.OpenIdConnectAcrValue;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2ResponseType;
import com.taldezo.iam.oauth2.domain.model.claims.ClaimType;
import com.taldezo.iam.oauth2.domain.model.metadata.OAuth2EndpointUriComposer;
import com.taldezo.iam.oauth2.domain.model.metadata.OAuth2MetadataIssuerValidationException;
import com.taldezo.iam.oauth2.domain.model.metadata.OAuth2MetadataSettings;
import com.taldezo.iam.oauth2.domain.model.metadata.UILocale;
import com.google.common.base.Preconditions;
import com.nimbusds.langtag.LangTag;
import com.nimbusds.langtag.LangTagException;
import com.nimbusds.oauth2.sdk.GrantType;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.ResponseMode;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.as.AuthorizationServerMetadata;
import com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.nimbusds.openid.connect.sdk.OIDCScopeValue;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.claims.ACR;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Extracts the OAuth 2.0 and / or OpenID Connect 1.0 provider metadata from the given local provider metadata.
 */
public final class OAuth2MetadataExtractor {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2MetadataExtractor.class);

    /**
     * Source of every endpoint, JWKS and check-session URI, and of the provider base URI used for
     * issuer validation.
     */
    private final OAuth2EndpointUriComposer uriComposer;
    /**
     * Created here with its default logger, so issuer validation warnings go to that class's own
     * logger.
     */
    private final OAuth2MetadataIssuerExtractor issuerExtractor;

    public OAuth2MetadataExtractor(OAuth2EndpointUriComposer uriComposer) {
        this.uriComposer = uriComposer;
        this.issuerExtractor = new OAuth2MetadataIssuerExtractor();
    }

    /**
     * Generate OpenID Connect metadata.
     *
     * @param settings local settings of the provider
     * @return generated metadata of the provider
     * @throws OAuth2MetadataIssuerValidationException metadata issuer validation failed, but it is configured to fail in case of errors.
     */
    public OIDCProviderMetadata extractOIDCProviderMetadata(OAuth2MetadataSettings settings) throws OAuth2MetadataIssuerValidationException {
        // Guava checkState throws IllegalStateException when OpenID Connect settings are absent,
        // so the get() calls below always find a value.
        Preconditions.checkState(settings.openIDConnectSettings().isPresent(), "Cannot generate discovery endpoint metadata for AS that does not support OpenID Connect");

        // Throws only in fail mode; in the other modes the configured issuer is used even when it
        // disagrees with the provider base URI.
        Issuer issuer = determineIssuer(settings);
        // Subject types are fixed to public only. The JWKS URI is set here even without JWKS
        // endpoint settings, and the general filler sets the same composer value again when those
        // settings exist.
        OIDCProviderMetadata result = new OIDCProviderMetadata(mapIssuer(issuer), List.of(SubjectType.PUBLIC), uriComposer.jwksURI());

        // id_token_signing_alg_values_supported
        result.setIDTokenJWSAlgs(settings.openIDConnectSettings().get().idTokenSigningAlgorithms());

        // acr_values_supported
        List<OpenIdConnectAcrValue> openIdConnectAcrValues = settings.openIDConnectSettings().get().acrValuesSupported();
        // An empty ACR list becomes null so the field stays unset instead of holding an empty
        // array; no configured ACR values leaves acr_values_supported unset.
        result.setACRs(nullIfEmpty(mapACRValues(openIdConnectAcrValues)));

        // claims_supported
        result.setClaims(settings.openIDConnectSettings().get().claimsSupported());

        // claim_types_supported
        List<ClaimType> claimTypes = settings.openIDConnectSettings().get().claimTypesSupported();
        result.setClaimTypes(mapClaimTypes(claimTypes));

        // check_session_iframe
        result.setCheckSessionIframeURI(settings.checkSessionSupported() ? uriComposer.checkSessionIframeURI() : null);

        // userinfo_endpoint
        settings.userInfoEndpointSettings().ifPresent(endpointSettings -> fillUserInfoEndpointSetting(result));

        // back-channel logout metadata
        fillBackChannelLogoutMetadata(result, settings);

        // general metadata (shared with authorization server metadata)
        fillGeneralMetadata(result, settings);

        // The general filler does not overwrite the OpenID Connect fields set above, apart from
        // the JWKS URI, which gets the same value both times.
        return result;
    }

    /**
     * Returns null for a null or empty list and the list itself otherwise, e.g. [] gives null and
     * [x] gives [x].
     */
    private static <T> List<T> nullIfEmpty(List<T> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        return list;
    }

    /**
     * Uses each value's name() as the ACR string, keeping the input order.
     */
    private static List<ACR> mapACRValues(List<OpenIdConnectAcrValue> openIdConnectAcrValues) {
        return openIdConnectAcrValues.stream()
                .map(openIdConnectAcrValue -> new ACR(openIdConnectAcrValue.name()))
                .toList();
    }

    /**
     * Matches each local claim type to the library constant of the same name, so a name without a
     * matching constant makes valueOf throw IllegalArgumentException.
     */
    private static List<com.nimbusds.openid.connect.sdk.claims.ClaimType> mapClaimTypes(List<ClaimType> claimTypes) {
        return claimTypes.stream()
                .map(claimType -> com.nimbusds.openid.connect.sdk.claims.ClaimType.valueOf(claimType.name()))
                .toList();
    }

    /**
     * Generates OAuth 2.0 Authorization Server metadata.
     *
     * @param settings local settings of the provider
     * @return generated metadata of the provider
     * @throws OAuth2MetadataIssuerValidationException metadata issuer validation failed, but it is configured to fail in case of errors.
     */
    public AuthorizationServerMetadata extractAuthorizationServerMetadata(OAuth2MetadataSettings settings) throws OAuth2MetadataIssuerValidationException {
        // With OpenID Connect settings the OIDC metadata is returned instead; it extends the
        // authorization server metadata type, so callers of this method get the OpenID Connect
        // fields too.
        if (settings.openIDConnectSettings().isPresent()) {
            return extractOIDCProviderMetadata(settings);
        }

        // Issuer validation runs before any metadata is built, so a failed validation produces no
        // partial result.
        Issuer issuer = determineIssuer(settings);
        AuthorizationServerMetadata result = new AuthorizationServerMetadata(mapIssuer(issuer));
        fillGeneralMetadata(result, settings);

        return result;
    }

    private Issuer determineIssuer(OAuth2MetadataSettings settings) throws OAuth2MetadataIssuerValidationException {
        // The local issuer is rewrapped, checked against the composer's provider base URI, and
        // returned unchanged when validation does not throw.
        return issuerExtractor.determineIssuer(uriComposer.providerBaseURI(), Issuer.issuer(settings.issuer().getValue()), settings.issuerValidationMode());
    }

    /**
     * Copies the issuer string into the library's issuer type.
     */
    private static com.nimbusds.oauth2.sdk.id.Issuer mapIssuer(Issuer issuer) {
        return new com.nimbusds.oauth2.sdk.id.Issuer(issuer.getValue());
    }

    /**
     * Shared by both metadata kinds. Response types, response modes and grant types are always
     * set, even as empty lists, while scopes, PKCE methods and UI locales are set only when a
     * value is derived. Request and request_uri parameters are always advertised as unsupported.
     */
    private void fillGeneralMetadata(AuthorizationServerMetadata result, OAuth2MetadataSettings settings) {

        // registration_endpoint
        settings.registrationEndpointSettings().ifPresent(endpointSettings -> fillRegistrationEndpointMetadata(result));

        // authorization_endpoint
        settings.authorizationEndpointSettings().ifPresent(endpointSettings -> fillAuthorizationEndpointMetadata(result));

        // token_endpoint_auth_methods_supported, token_endpoint
        settings.tokenEndpointSettings().ifPresent(endpointSettings -> fillTokenEndpointMetadata(result, endpointSettings));

        // pushed_authorization_request_endpoint, require_pushed_authorization_requests
        settings.pushedAuthorizationRequestEndpointSettings().ifPresent(endpointSettings -> fillParEndpointMetadata(result, endpointSettings));

        // jwks_uri
        settings.jwksEndpointSettings().ifPresent(endpointSettings -> fillJwksEndpointMetadata(result));

        // revocation_endpoint_auth_methods_supported, revocation_endpoint
        settings.tokenRevocationEndpointSettings().ifPresent(endpointSettings -> fillRevocationEndpointMetadata(result, endpointSettings));

        // introspection_endpoint_auth_methods_supported, introspection_endpoint
        settings.tokenIntrospectionEndpointSettings().ifPresent(endpointSettings -> fillIntrospectionEndpointMetadata(result, endpointSettings));

        // scopes_supported
        determineScope(settings).ifPresent(result::setScopes);

        // response_types_supported
        result.setResponseTypes(determineResponseTypes(settings));

        // response_modes_supported
        result.setResponseModes(determineResponseModes(settings));

        // grant_types_supported
        result.setGrantTypes(determineGrantTypes(settings));

        // determine code_challenge_methods_supported
        determineCodeChallengeMethods(settings).ifPresent(result::setCodeChallengeMethods);

        // request_uri_parameter_supported
        result.setSupportsRequestURIParam(false);

        // request_parameter_supported
        result.setSupportsRequestParam(false);

        // ui_locales_supported
        mapUILocales(settings.uiLocales()).ifPresent(result::setUILocales);
    }

    /**
     * Parses each locale with LangTag; one that fails to parse is logged at info level and dropped
     * instead of failing generation. E.g. en-US plus an unparseable tag yields [en-US], while an
     * empty input or one where nothing parses yields empty, so ui_locales_supported stays unset.
     */
    private Optional<List<LangTag>> mapUILocales(List<UILocale> uiLocales) {
        List<LangTag> langTags = uiLocales.stream()
                .flatMap(l -> {
                    try {
                        return Stream.of(LangTag.parse(l.getValue()));
                    } catch (LangTagException e) {
                        LOG.info(String.format("Failed to add %s as ui_locale", LogUtil.quote(l.getValue())), e);
                        return Stream.empty();
                    }
                })
                .collect(Collectors.toList());

        if (langTags.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(langTags);
    }

    /**
     * This filler and the two below only copy a composer URI; the settings object that triggered
     * them is not read.
     */
    private void fillAuthorizationEndpointMetadata(AuthorizationServerMetadata result) {
        result.setAuthorizationEndpointURI(uriComposer.authorizationEndpointURI());
    }

    private void fillJwksEndpointMetadata(AuthorizationServerMetadata result) {
        result.setJWKSetURI(uriComposer.jwksURI());
    }

    private void fillRegistrationEndpointMetadata(AuthorizationServerMetadata result) {
        result.setRegistrationEndpointURI(uriComposer.registrationEndpointURI());
    }

    /**
     * Converts each supported authentication method by its identifier string, keeping order; an
     * empty method list is set as an empty list.
     */
    private void fillTokenEndpointMetadata(AuthorizationServerMetadata result, OAuth2MetadataSettings.TokenEndpointSettings endpointSettings) {
        result.setTokenEndpointURI(uriComposer.tokenEndpointURI());
        List<com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod> providerMetadata = endpointSettings.supportedAuthenticationMethods()
                .stream()
                .map(method -> new com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod(method.getIdentifier()))
                .toList();
        result.setTokenEndpointAuthMethods(providerMetadata);
    }

    private void fillParEndpointMetadata(AuthorizationServerMetadata result, OAuth2MetadataSettings.PushedAuthorizationRequestEndpointSettings endpointSettings) {
        result.setPushedAuthorizationRequestEndpointURI(uriComposer.pushedAuthorizationRequestURI());
        // Whether clients must use pushed authorization requests is taken straight from the
        // endpoint settings.
        result.requiresPushedAuthorizationRequests(endpointSettings.pushedAuthorizationRequestsRequired());
    }

    private void fillRevocationEndpointMetadata(AuthorizationServerMetadata result, OAuth2MetadataSettings.TokenRevocationEndpointSettings endpointSettings) {
        result.setRevocationEndpointURI(uriComposer.revocationEndpointURI());
        // Revocation, like introspection below, advertises exactly one authentication method, the
        // one configured for that endpoint.
        result.setRevocationEndpointAuthMethods(List.of(new com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod(endpointSettings.authenticationMethod().getIdentifier())));
    }

    private void fillIntrospectionEndpointMetadata(AuthorizationServerMetadata result, OAuth2MetadataSettings.TokenIntrospectionEndpointSettings endpointSettings) {
        result.setIntrospectionEndpointURI(uriComposer.introspectionEndpointURI());
        result.setIntrospectionEndpointAuthMethods(List.of(new com.nimbusds.oauth2.sdk.auth.ClientAuthenticationMethod(endpointSettings.authenticationMethod().getIdentifier())));
    }

    /**
     * Only sets the URI; the caller decides presence from the user info endpoint settings.
     */
    private void fillUserInfoEndpointSetting(OIDCProviderMetadata result) {
        result.setUserInfoEndpointURI(uriComposer.userInfoEndpointURI());
    }

    private void fillBackChannelLogoutMetadata(OIDCProviderMetadata result, OAuth2MetadataSettings settings) {
        // Both back-channel flags are set together; when back-channel logout is unsupported
        // neither is touched, so both keep the library default.
        if (settings.isBackChannelLogoutSupported()) {
            result.setSupportsBackChannelLogout(true);
            result.setSupportsBackChannelLogoutSession(true);
        }
    }

    /**
     * Only the openid scope is advertised, and only for OpenID Connect providers; plain OAuth 2.0
     * metadata gets no scopes_supported.
     */
    private static Optional<Scope> determineScope(OAuth2MetadataSettings settings) {
        if (settings.openIDConnectSettings().isPresent()) {
            return Optional.of(new Scope(OIDCScopeValue.OPENID));
        }
        return Optional.empty();
    }

    /**
     * Starts with code when the authorization code grant is supported, then appends the hybrid
     * flow types from the OpenID Connect settings. E.g. code grant plus hybrid {code id_token}
     * gives [code, code id_token]; with neither the list is empty.
     */
    private static List<ResponseType> determineResponseTypes(OAuth2MetadataSettings settings) {
        List<ResponseType> responseTypes = new ArrayList<>();
        if (settings.authorizationCodeGrantSupported()) {
            responseTypes.add(ResponseType.CODE);
        }
        settings.openIDConnectSettings()
                .map(OAuth2MetadataSettings.OpenIDConnectSettings::hybridFlowResponseTypesSupported)
                .ifPresent(oAuth2ResponseTypes -> responseTypes.addAll(convertResponseTypes(oAuth2ResponseTypes)));
        return responseTypes;
    }

    /**
     * The set's iteration order decides the order of the hybrid types in the output.
     */
    private static List<ResponseType> convertResponseTypes(Set<OAuth2ResponseType> oAuth2ResponseTypes) {
        return oAuth2ResponseTypes.stream()
                .map(OAuth2MetadataExtractor::convertResponseType)
                .collect(Collectors.toList());
    }

    /**
     * A configured response type string that Nimbus cannot parse is rethrown as FailureException
     * with the raw value, which aborts metadata generation.
     */
    private static ResponseType convertResponseType(OAuth2ResponseType oAuth2ResponseType) {
        try {
            return ResponseType.parse(oAuth2ResponseType.responseType());
        } catch (ParseException e) {
            throw new FailureException(String.format("Could not parse OAuth 2.0 response type: '%s'", oAuth2ResponseType.responseType()), e);
        }
    }

    /**
     * Joins the auth code and hybrid flow modes, removes duplicates by string value while keeping
     * the first occurrence, then wraps each value as a ResponseMode. E.g. [query, fragment] and
     * [fragment, form_post] give [query, fragment, form_post].
     */
    private static List<ResponseMode> determineResponseModes(OAuth2MetadataSettings settings) {
        return Stream.concat(
                settings.supportedResponseModes().getAuthCodeFlowResponseModes().stream(),
                settings.supportedResponseModes().getHybridFlowResponseModes().stream()
        ).map(OAuth2ResponseMode::getValue)
                .distinct() // remove duplicates
                .map(ResponseMode::new)
                .toList();
    }

    /**
     * The order is fixed as authorization_code, client_credentials, token_exchange, refresh_token.
     * refresh_token follows the refresh token generation flag, not a grant setting.
     */
    private static List<GrantType> determineGrantTypes(OAuth2MetadataSettings settings) {
        List<GrantType> result = new ArrayList<>();
        if (settings.authorizationCodeGrantSupported()) {
            result.add(GrantType.AUTHORIZATION_CODE);
        }
        if (settings.clientCredentialsGrantSupported()) {
            result.add(GrantType.CLIENT_CREDENTIALS);
        }
        if (settings.tokenExchangeGrantSupported()) {
            result.add(GrantType.TOKEN_EXCHANGE);
        }
        if (settings.generateRefreshToken()) {
            result.add(GrantType.REFRESH_TOKEN);
        }
        return result;
    }

    /**
     * No configured method leaves the field unset; S256 advertises only S256; any other configured
     * method advertises plain and S256.
     */
    private static Optional<List<CodeChallengeMethod>> determineCodeChallengeMethods(OAuth2MetadataSettings endpointSettings) {
        Optional<PkceCodeChallengeMethod> pkceCodeChallengeMethod = endpointSettings.pkceCodeChallengeMethod();
        if (pkceCodeChallengeMethod.isEmpty()) {
            return Optional.empty();
        }

        if (pkceCodeChallengeMethod.get() == PkceCodeChallengeMethod.S256) {
            return Optional.of(List.of(CodeChallengeMethod.S256));
        }
        return Optional.of(List.of(CodeChallengeMethod.PLAIN, CodeChallengeMethod.S256));
    }
}
