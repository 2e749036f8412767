/*
 * Extends the plain code-grant redirect generator for OpenID Connect requests and rejects any
 * other request with a FailureException. It first turns the hybrid flow tokens into strings,
 * signing the ID token with hybrid flow hashes over the code and the access token. It then reuses
 * the parent's redirect builder and adds session state, ID token, access token, token type and
 * expiry. Logging is done here rather than through the parent's codeGrantUri, so the debug and
 * audit lines name every token actually issued.
 */
package com.taldezo.iam.oauth2.infrastructure.service;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2OidcAuthorizationRequestAttributes;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.response.OAuth2ResponseBuilder;
import com.taldezo.iam.oauth2.domain.model.session.OpenIdConnectSessionStateCalculator;
import com.taldezo.iam.oauth2.domain.model.token.SessionInfo;
import com.taldezo.iam.oauth2.domain.service.codegrant.OAuth2AuthorizationCode;
import com.taldezo.iam.oauth2.domain.service.codegrant.OpenIdConnectHybridFlowTokens;
import com.taldezo.iam.oauth2.domain.service.token.OpenIdConnectSignedIdTokenFactory;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.NonNull;

public final class OpenIdConnectCodeGrantRedirectUriGeneratorImpl extends OAuth2CodeGrantRedirectUriGeneratorImpl {

    /**
     * Fixed token_type value sent whenever a hybrid flow access token is added to the response.
     */
    private static final String TOKEN_TYPE_BEARER = "bearer";

    private final OpenIdConnectSessionStateCalculator sessionStateCalculator;
    private final OpenIdConnectSignedIdTokenFactory hybridFlowSignedIdTokenFactory;

    public OpenIdConnectCodeGrantRedirectUriGeneratorImpl(@NonNull ELogger logger,
                                                          @NonNull OAuth2TokenRepresentation tokenRepresentation,
                                                          @NonNull OpenIdConnectSessionStateCalculator sessionStateCalculator,
                                                          @NonNull OpenIdConnectSignedIdTokenFactory hybridFlowSignedIdTokenFactory) {
        super(logger, tokenRepresentation);
        this.sessionStateCalculator = sessionStateCalculator;
        this.hybridFlowSignedIdTokenFactory = hybridFlowSignedIdTokenFactory;
    }

    /**
     * Generates an OpenID Connect code grant redirect URI.
     */
    @Override
    public OAuth2ResponseBuilder codeGrantUri(final OAuth2OidcAuthorizationRequestAttributes validatedRequest,
                                              final OAuth2AuthorizationCode authorizationCode,
                                              final Set<OAuth2Scope> grantedScopes, final SessionInfo sessionInfo,
                                              final OAuth2Client client,
                                              final OpenIdConnectHybridFlowTokens hybridFlowTokens) {

        // Checked before any token is signed or logged, so a non-OIDC request produces no partial
        // response and no log lines.
        if (!validatedRequest.isOpenIdConnect()) {
            throw new FailureException("request was not an OpenID Connect authentication request");
        }

        Optional<String> accessTokenString = hybridFlowTokens.accessToken()
                .map(at -> at.getRawAccessToken().toTokenString());

        // Computed before the builder exists because the signing factory needs both the code and
        // the optional access token string to build the hybrid flow hashes. Without an access
        // token, an empty Optional is passed on.
        Optional<String> idTokenString = hybridFlowTokens.idToken()
                .map(idToken -> hybridFlowSignedIdTokenFactory.getSignedIdTokenWithHybridFlowHashes(
                        idToken, client, authorizationCode, accessTokenString));

        // Calls the parent helper instead of super.codeGrantUri, which would also write debug and
        // audit lines naming only the authorization code.
        var builder = super.getAuthzCodeRedirectUri(validatedRequest, authorizationCode.getAuthorizationCode());

        // Session state is added only when the calculator yields a value for this redirect URI and
        // client.
        extractSessionState(validatedRequest, client).ifPresent(builder::addSessionState);

        idTokenString.ifPresent(builder::addIdToken);

        // The access token, the bearer type and expires_in are added only when a hybrid access
        // token exists. expires_in is written only if the token reports one, rendered as a decimal
        // string, so 3600 becomes "3600".
        hybridFlowTokens.accessToken().ifPresent(accessToken -> {
            builder.addAccessToken(accessToken.getRawAccessTokenString())
                    .addTokenType(TOKEN_TYPE_BEARER);

            accessToken.getAccessToken().getExpiresIn()
                    .ifPresent(expiresIn -> builder.addExpiresIn(Long.toString(expiresIn)));
        });

        logTokens(validatedRequest, accessTokenString, idTokenString);

        return builder;
    }

    private void logTokens(OAuth2OidcAuthorizationRequestAttributes validatedRequest,
                           Optional<String> accessTokenString,
                           Optional<String> idTokenString) {
        // With both hybrid tokens present, issuedTokens is "Authorization Code, Hybrid Flow Access
        // Token, Hybrid Flow ID Token". With neither it is just "Authorization Code", because
        // empty Optionals drop out in flatMap.
        String issuedTokens = Stream.of(Optional.of("Authorization Code"),
                        accessTokenString.map(s -> "Hybrid Flow Access Token"),
                        idTokenString.map(s -> "Hybrid Flow ID Token"))
                .flatMap(Optional::stream)
                .collect(Collectors.joining(", "));

        // Token values pass through the token representation before logging. The client id in
        // these debug lines is unquoted, unlike in the audit line.
        accessTokenString.ifPresent(accessToken -> logger().debug(
                "OpenId Connect Hybrid Flow Access Token issued to client %s: %s".formatted(
                        validatedRequest.clientId().id(),
                        getTokenRepresentation().apply(accessToken))));

        idTokenString.ifPresent(idToken -> logger().debug(
                "OpenId Connect Hybrid Flow ID Token issued to client %s: %s".formatted(
                        validatedRequest.clientId().id(),
                        getTokenRepresentation().apply(idToken))));
        logger().debug("Redirecting user to client URI (with %s): %s".formatted(issuedTokens,
                validatedRequest.effectiveRedirectUri()));

        AuditLogger.log(this.getClass(), ("OAuth 2.0 %s issued to client %s").formatted(issuedTokens,
                LogUtil.quote(validatedRequest.clientId().id())));
    }

    /**
     * Session state is derived from the ASCII form of the effective redirect URI plus the client's
     * id; an empty result means no session_state parameter is added.
     */
    private Optional<String> extractSessionState(OAuth2OidcAuthorizationRequestAttributes validatedRequest, OAuth2Client client) {
        return sessionStateCalculator.sessionState(validatedRequest.effectiveRedirectUri().toASCIIString(), client.clientId());
    }

}
