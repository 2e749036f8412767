/*
 * Builds the client redirect response for a plain OAuth 2.0 authorization code grant. codeGrantUri
 * delegates to getAuthzCodeRedirectUri, which first logs the code through the token
 * representation. It then fills an OAuth2ResponseBuilder with the client's effective redirect URI,
 * the response mode, the code and any state. Afterwards codeGrantUri writes a debug line with the
 * redirect URI and an audit entry naming the client. The two injected collaborators live in final
 * fields, and the protected getters and logger() let subclasses reuse them without redoing this
 * flow.
 */
package com.taldezo.iam.oauth2.infrastructure.service;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2OidcAuthorizationRequestAttributes;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.response.OAuth2ResponseBuilder;
import com.taldezo.iam.oauth2.domain.model.token.SessionInfo;
import com.taldezo.iam.oauth2.domain.service.codegrant.OAuth2AuthorizationCode;
import com.taldezo.iam.oauth2.domain.service.codegrant.OAuth2OidcCodeGrantRedirectUriGenerator;
import com.taldezo.iam.oauth2.domain.service.codegrant.OpenIdConnectHybridFlowTokens;

import java.net.URI;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class OAuth2CodeGrantRedirectUriGeneratorImpl implements OAuth2OidcCodeGrantRedirectUriGenerator {

    @NonNull
    @Getter(value = AccessLevel.PROTECTED)
    private final ELogger logger;
    @NonNull
    @Getter(value = AccessLevel.PROTECTED)
    private final OAuth2TokenRepresentation tokenRepresentation;

    /**
     * Only the validated request and the authorization code are read here; granted scopes, session
     * info, client and hybrid flow tokens go unused in this plain OAuth 2.0 variant.
     */
    @Override
    public OAuth2ResponseBuilder codeGrantUri(
            OAuth2OidcAuthorizationRequestAttributes validatedRequest, OAuth2AuthorizationCode authorizationCode,
            Set<OAuth2Scope> grantedScopes, SessionInfo sessionInfo, OAuth2Client client,
            OpenIdConnectHybridFlowTokens hybridFlowTokens) {

        OAuth2ResponseBuilder authzCodeRedirectUri = getAuthzCodeRedirectUri(validatedRequest,
                authorizationCode.getAuthorizationCode());
        // The redirect URI is logged without the code, so the code reaches the log only through
        // the token representation in logAuthorizationCodeIssued.
        logger.debug("Redirecting user to client URI (with Authorization Code): "
                + validatedRequest.effectiveRedirectUri());
        AuditLogger.log(this.getClass(),
                "OAuth 2.0 Authorization Code issued to client " + LogUtil.quote(validatedRequest.clientId().id()));

        return authzCodeRedirectUri;
    }

    /**
     * Generates the redirect URI only containing the Authorization Code
     *
     * @param validatedRequest    data of the validated OAuth 2.0 request that contains information about the client
     * @param authorizationCode   the generated Authorization Code
     * @return callback URI containing the Authorization Code and (optionally) the client's requested state
     */
    protected OAuth2ResponseBuilder getAuthzCodeRedirectUri(
            OAuth2OidcAuthorizationRequestAttributes validatedRequest, String authorizationCode) {

        final URI clientRedirectUri = validatedRequest.effectiveRedirectUri();

        logAuthorizationCodeIssued(authorizationCode, validatedRequest.clientId());

        return buildAuthorizationCodeRedirectUri(clientRedirectUri, authorizationCode, validatedRequest);
    }

    private void logAuthorizationCodeIssued(String authorizationCode, OAuth2ClientId oAuth2ClientId) {
        logger.debug("OAuth 2.0 Authorization Code issued to client " + LogUtil.quote(oAuth2ClientId.id()) + ": "
                + maskAuthorizationCode(authorizationCode));
    }

    /**
     * Whatever the token representation returns is what appears in the debug log; the raw code is
     * never concatenated into log text here.
     */
    private String maskAuthorizationCode(String authorizationCode) {
        return tokenRepresentation.apply(authorizationCode);
    }

    private OAuth2ResponseBuilder buildAuthorizationCodeRedirectUri(URI clientRedirectUri, String authorizationCode,
                                                                    OAuth2OidcAuthorizationRequestAttributes request) {
        OAuth2ResponseBuilder builder = new OAuth2ResponseBuilder(clientRedirectUri, request.responseMode());

        builder.addAuthzCode(authorizationCode);

        // State is echoed only when the request carried one, so a request without state yields a
        // response with no state parameter at all.
        request.state().ifPresent(state -> builder.addState(state.getState()));

        return builder;
    }

    /**
     * Returns the same field as the Lombok getter getLogger, giving subclasses a second accessor
     * to it.
     */
    protected ELogger logger() {
        return logger;
    }

}
