package com.taldezo.iam.login.app.misc.oauth2.provider.servlet;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.misc.json.JsonCoding;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.log.IntegrationLogger;
import com.taldezo.iam.log.audit.AuditLogger;
import com.taldezo.iam.login.app.misc.oauth2.OAuth2Utils;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenInformation;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIDConnectCodeGrantRequestHandlerSettings;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;
import com.taldezo.iam.oauth2.domain.model.provider.OAuth2TokenEndpointRequestBean;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2RawAccessTokenContainer;
import com.taldezo.iam.oauth2.domain.model.token.OpenIDConnectIDToken;
import com.taldezo.iam.oauth2.domain.model.token.OpenIDConnectRawAccessTokenContainer;
import com.taldezo.iam.oauth2.domain.model.token.OpenIdConnectIdTokenData;
import com.taldezo.iam.oauth2.domain.model.token.OpenIdConnectIdTokenDataImpl;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2RedirectUriVerifier;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2RequestHandlingException;
import com.taldezo.iam.oauth2.domain.service.OpenIdConnectCodeFlowIdTokenClaimsService;
import com.taldezo.iam.oauth2.domain.service.clientauthentication.OAuth2ClientAuthenticationService;
import com.taldezo.iam.oauth2.domain.service.codegrant.OAuth2CodeGrantTokenManager;
import com.taldezo.iam.oauth2.domain.service.codegrant.OpenIDConnectCodeGrantTokenManager;
import com.taldezo.iam.oauth2.domain.service.token.OpenIdConnectSignedIdTokenFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.sql.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles requests against the <em>Token Endpoint</em> (only {@value OAuth2.Params.GRANT_TYPE_AUTHORIZATION_CODE}).
 * <p>
 * Subject to the successful authentication verification, an Access Token is issued for the given
 * Authorization Code.
 * <p>
 * Additional response parameters: in addition to the OAuth 2.0 "access_token", {@code "refresh_token"}, {@code "expires_in"} and
 * {@code "scope"}, an OpenID Connect "id_token" is returned as well.
 * <p>
 * The exchange endpoint needs to be available for all <code>confidential clients</code> and for <code>public</code>
 * clients which use the <em>PKCE</em> extension.
 */
public final class OpenIDConnectAuthzCodeExchangeRequestHandler extends OAuth2ProviderAuthzCodeExchangeRequestHandler {

    /** JSON key for {@code id_token}. */
    public static final String JSON_ID_TOKEN = "id_token";


    private final OAuth2TokenEndpointRequestBean parameterBean;
    private final ELogger logger;
    private final OAuth2ClientLoader clientLoader;
    private final OpenIDConnectCodeGrantTokenManager openIDConnectTokenManager;
    private final OpenIdConnectSignedIdTokenFactory signedIdTokenFactory;
    private final OpenIdConnectCodeFlowIdTokenClaimsService idTokenClaimsService;


    // *********************************************************************************************
    // Construction
    // *********************************************************************************************

    /**
     * Constructor.
     *
     * @param redirectUriVerifier the OAuth 2.0 Redirect URI verifier
     * @param state the state holder for {@link OAuth2ProviderRequestHandler} instances
     * @param settings the settings for OpenID Connect Authorization Code Grant Type
     * @param parameterBean the request information (as a bean) for {@link OAuth2ProviderTokenRequestHandler} instances
     * @param authenticationService the client authentication service
     * @param tokenRepresentation (logging) representation for secrets
     * @param clientLoader the loader for OAuth 2.0 clients
     * @param tokenManager the token manager for the given Authorization Code and Refresh Token data
     * @param openIDConnectTokenManager the token manager for the given Authorization Code and Refresh Token data
     * @param signedIdTokenFactory the ID Token Factory
     * @param idTokenClaimsService the ID token claims service
     */
    public OpenIDConnectAuthzCodeExchangeRequestHandler(OAuth2RedirectUriVerifier redirectUriVerifier,
                                                        OAuth2TokenEndpointState state,
                                                        OpenIDConnectCodeGrantRequestHandlerSettings settings,
                                                        OAuth2TokenEndpointRequestBean parameterBean,
                                                        OAuth2ClientAuthenticationService<OAuth2ClientAuthenticationPayload> authenticationService,
                                                        OAuth2TokenRepresentation tokenRepresentation,
                                                        OAuth2ClientLoader clientLoader,
                                                        OAuth2CodeGrantTokenManager tokenManager,
                                                        OpenIDConnectCodeGrantTokenManager openIDConnectTokenManager,
                                                        OpenIdConnectSignedIdTokenFactory signedIdTokenFactory,
                                                        OpenIdConnectCodeFlowIdTokenClaimsService idTokenClaimsService) {

        // The base class receives only the plain OAuth 2.0 part of the settings. Only the
        // integration-log flag is read from the OpenID Connect settings here.
        super(redirectUriVerifier, state, settings.oauthSettings(), parameterBean, authenticationService, tokenRepresentation, clientLoader, tokenManager);

        this.parameterBean = parameterBean;
        logger = IntegrationLogger.getLogger(OpenIDConnectAuthzCodeExchangeRequestHandler.class, settings.isIntegrationLogEnabled());
        this.clientLoader = clientLoader;
        this.openIDConnectTokenManager = openIDConnectTokenManager;
        this.signedIdTokenFactory = signedIdTokenFactory;
        this.idTokenClaimsService = idTokenClaimsService;
    }


    // *********************************************************************************************
    // Public API
    // *********************************************************************************************

    /**
     * Calls the token manager to create the {@code ID Token} and, based on the result, sets the headers and
     * either a <em>200 OK</em> or <em>400 Bad request</em> together with the JSON from the token container.
     *
     * @param client the client (must not be null)
     * @param authentication the client authentication (will be used as input for the access token's auth method claim)
     * @throws IOException if the response can not be written
     * @return the JSON representation of the successfully issued tokens
     */
    @Override
    protected String exchangeAuthzCode(OAuth2Client client, OAuth2ClientAuthentication authentication) throws IOException {
        try {
            Optional<OpenIDConnectRawAccessTokenContainer> accessToken =
                    openIDConnectTokenManager.exchangeAuthorizationCodeForAccessTokenAndIdToken(parameterBean.getAuthorizationCode(),
                                                                                                client,
                                                                                                authentication,
                                                                                                parameterBean.getPkceCodeVerifier(),
                                                                                                parameterBean.getValidatedRedirectUri());


            // An empty result is answered with 400 and an invalid_grant body.
            // setHeadersAndStatusToken is not used on this path because it always sets 200.
            if (accessToken.isEmpty()) {
                // Authorization Code exchange failed
                // Error response body is returned as JSON string (see specification)
                AuditLogger.log(getClass(), "Client \"" + client.clientId() + "\" tried to exchange an invalid Authorization Code. No Access Token was issued.");
                OAuth2Utils.markResponseAsBadRequestWithJson(getResponse());
                return OAuth2Utils.generateErrorResponseBody(OAuth2Error.INVALID_GRANT, Optional.empty(), Optional.empty());
            }

            // Set headers
            setHeadersAndStatusToken(getResponse());
            return writeAccessTokenToJson(accessToken.get());

        } catch (PersisterException e) {
            // Only persistence errors are wrapped into an OAuth2RequestHandlingException. Other
            // runtime exceptions from the exchange propagate unchanged.
            throw new OAuth2RequestHandlingException("Unable to exchange Authorization Code for Access Token due to error in persistence.", e);
        }
    }

    private void logAccessTokenIssued(String user, Map<String, Object> jsonMap) {
        String message = String.format("OAuth 2.0 Access Token and OpenID Connect ID Token issued to client %s for user %s",
                LogUtil.quote(requestBean().knownClientId()), LogUtil.quote(user));
        // The debug entry carries the masked token map, while the audit entry carries only the
        // message and never any token values.
        logger.debug(message + ":\n" + JsonCoding.toPrettyJson(maskTokenSecrets(jsonMap)));
        AuditLogger.log(getClass(), message);
    }

    /**
     * Returns whether the parameter as key of the map is a secret token.
     *
     * @param param the param name to be checked
     * @return true if the param is a secrete token (can be masked)
     */
    @Override
    protected boolean isSecretTokenResponseParam(String param) {
        // Adding id_token here also makes the base class maskResponseValue mask it, since that
        // method calls this override.
        return super.isSecretTokenResponseParam(param) || JSON_ID_TOKEN.equals(param);
    }

    /**
     * Unlike the base class helper, values keep their original types, e.g. expires_in stays a
     * number. Only access_token, refresh_token and id_token are masked, through the overridden key
     * check.
     */
    private Map<String, Object> maskTokenSecrets(Map<String, Object> jsonMap) {
        return jsonMap.entrySet()
                      .stream()
                      .collect(Collectors.toMap(Map.Entry::getKey, this::maskResponseValue));
    }

    /**
     * Writes the given token container into a JSON string.
     * <p>
     * The {@code ID Token} is signed for the client of the {@code client_id} obtained from the {@link #requestBean()}.
     *
     * @param accessTokenContainer the container with all token information
     * @return the JSON string representation of the token container
     */
    @Override
    protected String writeAccessTokenToJson(OAuth2RawAccessTokenContainer accessTokenContainer) {
        String user = accessTokenContainer.getAccessToken().getUserId().getValue();
        Map<String, Object> jsonMap = rawAccessTokenAsJsonMap(accessTokenContainer);
        // Logging happens before serialization and works on a masked copy, so jsonMap itself, and
        // therefore the returned JSON, keep the raw tokens.
        logAccessTokenIssued(user, jsonMap);
        return JsonCoding.toJson(jsonMap);
    }


    // *********************************************************************************************
    // Private helpers
    // *********************************************************************************************

    @SuppressFBWarnings("BC_UNCONFIRMED_CAST")
    private Map<String, Object> rawAccessTokenAsJsonMap(OAuth2RawAccessTokenContainer tokenContainer) {
        // The cast assumes the container came from the OpenID Connect token manager, as it does in
        // exchangeAuthzCode. Any other container type throws a ClassCastException here.
        OpenIDConnectIDToken idToken = ((OpenIDConnectRawAccessTokenContainer) tokenContainer).getIdToken();

        // Obtain the claims to be encoded into the ID Token
        List<Claim<?>> claims = idTokenClaimsService.loadOrEvaluateIdTokenClaims(this.tokenInformation(idToken));
        // Set-up the token data which will be processed and converted to JSON and JWT later
        OpenIdConnectIdTokenData idTokenData = toTokenData(idToken, claims);

        // A HashMap fixes no key order, so the JSON key order here can differ from the base class
        // writer.
        Map<String, Object> jsonMap = new HashMap<>();
        OAuth2Client client = clientLoader.loadClient(requestBean().knownClientId());
        jsonMap.put(JSON_ACCESS_TOKEN, tokenContainer.getRawAccessTokenString());
        jsonMap.put(JSON_ID_TOKEN, signedIdTokenFactory.getSignedIdToken(idTokenData, client));
        jsonMap.put(JSON_TOKEN_TYPE, JSON_TOKEN_TYPE_BEARER);
        if (tokenContainer.getAccessToken().getExpiresIn().isPresent()) {
            jsonMap.put(JSON_EXPIRES_IN, tokenContainer.getAccessToken().getExpiresIn().get());
        }
        if (tokenContainer.getRawRefreshTokenString().isPresent()) {
            jsonMap.put(JSON_REFRESH_TOKEN, tokenContainer.getRawRefreshTokenString().get());
        }
        // scope is always present, and an empty scope set gives an empty string.
        jsonMap.put(JSON_SCOPE,
                    StringUtils.join(OAuth2Scope.convertToScopeNames(tokenContainer.getAccessToken().getScopes().scopesAsSet()),
                                     " "));

        return jsonMap;
    }

    /**
     * The claims service gets only the user, scopes, client id and session id. Nonce, acr and
     * dates go into the token data directly.
     */
    private static OAuth2TokenInformation tokenInformation(OpenIDConnectIDToken idToken) {
        return new OAuth2TokenInformation(
                idToken.getUserId().getValue(),
                idToken.getScopes().scopesAsSet(),
                idToken.getClientId(),
                idToken.getSessionId());
    }

    private OpenIdConnectIdTokenDataImpl toTokenData(OpenIDConnectIDToken idToken, List<Claim<?>> claims) {
        // An ID token without an expiry is rejected with a ViolationException instead of being
        // issued without one. Date::from is the static method inherited from java.util.Date, so
        // these values are java.util.Date instances despite the java.sql.Date import.
        return OpenIdConnectIdTokenDataImpl.builder()
                                           .assignedTokenUser(idToken.getUserId().getValue())
                                           .clientId(idToken.getClientId())
                                           .expiration(idToken.getExpiry()
                                                              .map(Date::from)
                                                              .orElseThrow(() -> new ViolationException("ID Token does not have an expiry date")))
                                           .userAuthenticationDate(Date.from(idToken.getUserAuthenticationInstant()))
                                           .nonce(idToken.getNonce())
                                           .acr(idToken.getAcr())
                                           .scopes(idToken.getScopes().scopesAsSet())
                                           .sessionId(idToken.getSessionId())
                                           .oidcUserAgentSessionId(idToken.getOidcUserAgentSessionId())
                                           .claims(claims)
                                           .build();
    }
}
