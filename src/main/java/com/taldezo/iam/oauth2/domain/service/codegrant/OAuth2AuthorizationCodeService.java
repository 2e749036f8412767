/*
 * Completes an authorization-code grant once the user has authenticated and scopes are granted. It
 * stores a new OAuth2 session, which may carry precomputed ID-token and access-token claims,
 * issues and stores an authorization code, registers a user-agent session and builds the redirect
 * response for the client. For OpenID Connect requests it also generates and assigns an ID token.
 * When the response type implies the hybrid flow, it adds ID token data and/or an access token
 * built from processed scopes. Collaborators behind a Provider are resolved only on the paths that
 * use them. Persistence failures are logged and rethrown as FailureException.
 */
package com.taldezo.iam.oauth2.domain.service.codegrant;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.AuthorizationServerId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenInformation;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.domain.model.OAuth2Response;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2Client;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.NoClientAuthenticationPayload;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationCodeGrantFlowSessionAttribute;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2OidcAuthorizationRequestAttributes;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIdConnectAuthenticationRequestAttributes;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes;
import com.taldezo.iam.oauth2.domain.model.oidc.OidcUserAgentSessionId;
import com.taldezo.iam.oauth2.domain.model.oidc.OidcUserAgentSessions;
import com.taldezo.iam.oauth2.domain.model.response.OAuth2ErrorResponseBuilder;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2ExtendedSession;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionClaims;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;
import com.taldezo.iam.oauth2.domain.model.session.OpenIDProviderUserAgentState;
import com.taldezo.iam.oauth2.domain.model.settings.OAuth2OidcAuthorizationCodeGrantSettings;
import com.taldezo.iam.oauth2.domain.model.token.AccessTokenInfo;
import com.taldezo.iam.oauth2.domain.model.token.AuthorizationCodeInfo;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2RawAccessTokenContainer;
import com.taldezo.iam.oauth2.domain.model.token.OpenIdConnectIdTokenData;
import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2TokenWithHash;
import com.taldezo.iam.oauth2.domain.model.token.SessionInfo;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.domain.service.GrantedScopeProcessorsService;
import com.taldezo.iam.oauth2.domain.service.OAuth2AccessTokenClaimsService;
import com.taldezo.iam.oauth2.domain.service.OAuth2GrantsSessionService;
import com.taldezo.iam.oauth2.domain.service.OpenIdConnectCodeFlowIdTokenClaimsService;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2AccessTokenGenerator;
import com.taldezo.iam.oauth2.domain.service.persistence.OAuth2AuthorizationCodeGenerator;
import com.taldezo.iam.plugin.api.config.LogTypes;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Provider;

import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.NonNull;

/**
 * Service to issue an Authorization Code, storing it and sending the response back to the client application
 */
@Builder
public class OAuth2AuthorizationCodeService {
    
    @NonNull private final ELogger logger; 

    /**
     * Stamped into every new session and SessionInfo; user-agent registration uses the session
     * attribute's server id instead.
     */
    @NonNull private final AuthorizationServerId authorizationServerId;
    
    @NonNull private final OAuth2ClientLoader clientLoader;
    
    @NonNull private final OAuth2GrantsSessionService sessionService;
    
    @NonNull private final OAuth2AuthorizationCodeGenerator authorizationCodeGenerator; // used for auth code generation
    @NonNull private final OAuth2OidcCodeGrantRedirectUriGenerator codeGrantUriGenerator; // used for generating the response
        
    /**
     * Only the allow-empty-scope flag is read here.
     */
    @NonNull private final OAuth2OidcAuthorizationCodeGrantSettings settings;  
    
    /**
     * Resolved only to build the empty-scope error response.
     */
    @NonNull private final Provider<Optional<OpenIDProviderUserAgentState>> sessionStateService;
    
    @NonNull private final Provider<CodeFlowOpenIdConnectIdTokenGenerator> codeFlowIdTokenGenerator;
    
    @NonNull private final Provider<HybridFlowOpenIdConnectIdTokenDataGenerator> hybridFlowIdTokenDataGenerator;
    
    /**
     * Used only by generateAccessToken, on the hybrid path.
     */
    @NonNull private final Provider<OAuth2AccessTokenGenerator> hybridFlowAccessTokenDataGenerator;
    
    /**
     * Applied only when the response type implies the hybrid flow.
     */
    @NonNull private final Provider<GrantedScopeProcessorsService> grantedScopeProcessorsService;
    
    /**
     * This and the next provider are used only by evaluateSessionClaims, so only when
     * usePersistedClaims is true.
     */
    @NonNull private final Provider<OAuth2AccessTokenClaimsService> codeFlowAccessTokenClaimsService;
    
    @NonNull private final Provider<OpenIdConnectCodeFlowIdTokenClaimsService> codeFlowIdTokenClaimsService;
    
    @NonNull private final Provider<UserAgentSessionService> userAgentSessionService;
    
    /**
     * When true, claims are computed at code issuance and stored with the session; when false the
     * session holds no claims.
     */
    private final boolean usePersistedClaims;
    
    /**
     * Finish the Authorization Code Grant Flow.
     */
    public OAuth2Response finishAuthorizationCodeGrant(OAuth2AuthorizationCodeGrantFlowSessionAttribute sessionAttribute,
            UserId userId, Set<OAuth2Scope> grantedScopes, Date userAuthenticationDate) {

        // The request supplies the client id, redirect URIs, state, response type and mode, and
        // PKCE challenge used below.
        OAuth2OidcAuthorizationRequestAttributes request = sessionAttribute.request();
        
        // The client is loaded up front because both scope processing and redirect generation need
        // it.
        OAuth2Client client = clientLoader.loadClient(request.clientId());

        // A fresh random id per call; the same id goes into the session, SessionInfo and
        // user-agent session registration.
        OAuth2SessionId sessionId = OAuth2SessionId.generateRandomOAuth2SessionId();
        // userAuthenticationDate must be non-null, since toInstant is called on it; claims are
        // evaluated against sessionId before the session object exists.
        OAuth2ExtendedSession session = OAuth2ExtendedSession.builder().id(sessionId)
                .clientId(request.clientId())
                .scopes(grantedScopes)
                .authenticationTimestamp(userAuthenticationDate.toInstant()) 
                .authorizationServerId(authorizationServerId)
                .claims(usePersistedClaims 
                            ? evaluateSessionClaims(userId, grantedScopes, request, sessionId) 
                            : OAuth2SessionClaims.noClaims())
                .build();
        
        // The session is stored at this point, before the empty-scope check.
        sessionService.createOAuth2Session(session);
        
        // SessionInfo carries the raw user value and the original Date into every code and token
        // generator.
        SessionInfo sessionInfo = new SessionInfo(sessionId,
                userId.getValue(), request.clientId(),
                authorizationServerId,
                userAuthenticationDate);
        
        // Rejects only when both conditions hold: with allowEmptyScope false and an empty set, a
        // server_error results; with allowEmptyScope true, an empty set goes on to code issuance.
        if (!settings.isAllowEmptyScope() && grantedScopes.isEmpty()) {
            logger.warn(LogTypes.PLUGIN_INFO, "OAuth2: Resulting scope is empty (possibly no scope consent step was configured?) and this is not allowed by the current settings. Cannot issue Authorization Code.");
            // The error goes back through the client's effective redirect URI, with its state and
            // response mode, instead of being thrown.
            return OAuth2ErrorResponseBuilder.errorResponseBuilder(sessionStateService.get(),
                        request.clientId(), request.effectiveRedirectUri(), request.state(), request.responseMode())
                    .buildResponse(OAuth2Error.SERVER_ERROR);
        }

        // The code records the granted scopes as given, not the processed ones.
        OAuth2AuthorizationCode authorizationCode = generateAuthorizationCode(request, grantedScopes, sessionInfo);
        
        // Stays empty unless the hybrid branch fills it, so a plain code flow passes empty hybrid
        // tokens to the redirect generator.
        OpenIdConnectHybridFlowTokens.OpenIdConnectHybridFlowTokensBuilder hybridFlowTokens  = OpenIdConnectHybridFlowTokens.builder();
        
        if (request instanceof OpenIdConnectAuthenticationRequestAttributes oidcRequest) {
            // The returned sessions' id is handed to both ID token generators below.
            OidcUserAgentSessions oidcUserAgentSessions = userAgentSessionService.get().addOidcUserAgentSession(sessionAttribute.authorizationServerId(), request.clientId(), sessionId, userId);
            OidcUserAgentSessionId oidcUserAgentSessionId = oidcUserAgentSessions.userAgentSessionId();
            
            // Runs for every OIDC request, hybrid or not; the user-agent session id is always
            // present here, hence Optional.of.
            codeFlowIdTokenGenerator.get().generateAndAssignIdToken(oidcRequest, sessionInfo, grantedScopes, Optional.of(oidcUserAgentSessionId));
            
            if (request.responseType().impliesHybridFlow()) {
                // Processors get a client authentication carrying NO_AUTHENTICATION_PAYLOAD; the
                // result feeds only the hybrid tokens.
                final Set<OAuth2Scope> processedScopes = grantedScopeProcessorsService.get().processScopes(grantedScopes, client, OAuth2ClientAuthentication.clientAuthentication(NoClientAuthenticationPayload.NO_AUTHENTICATION_PAYLOAD));

                // The two checks are independent, so one response type may add both an ID token
                // and an access token.
                if (request.responseType().requestsIdToken()) {  
                    hybridFlowTokens.idToken(generateIdTokenData(processedScopes, sessionInfo, oidcRequest, oidcUserAgentSessionId));
                }
                if (request.responseType().requestsAccessToken()) {
                    hybridFlowTokens.accessToken(generateAccessToken(processedScopes, sessionInfo));
                }
            }
            
        } else { // without OIDC, an OAuth 2.0 user-agent session is registered instead
            userAgentSessionService.get().addOAuth2UserAgentSession(sessionAttribute.authorizationServerId(), sessionId);
        }
        
        // The redirect carries the code, the unprocessed granted scopes and whatever hybrid tokens
        // were built.
        return codeGrantUriGenerator.codeGrantUri(request, authorizationCode, grantedScopes, sessionInfo, client, hybridFlowTokens.build()).buildResponse();
    }

    /**
     * ID-token claims are evaluated only for OpenID Connect requests and are otherwise an empty
     * list; access-token claims are always evaluated.
     */
    private OAuth2SessionClaims evaluateSessionClaims(UserId userId, Set<OAuth2Scope> grantedScopes, OAuth2OidcAuthorizationRequestAttributes request, OAuth2SessionId sessionId) {
        final OAuth2TokenInformation tokenInformation = new OAuth2TokenInformation(userId.getValue(), grantedScopes, request.clientId(), sessionId);

        final List<Claim<?>> codeFlowIdTokenClaims = request.isOpenIdConnect() 
                ? codeFlowIdTokenClaimsService.get().evaluateIdTokenClaims(tokenInformation) 
                : List.of();
        
        final List<Claim<?>> codeFlowAccessTokenClaims = codeFlowAccessTokenClaimsService.get().evaluateAccessTokenClaims(tokenInformation);
        
        return OAuth2SessionClaims.sessionClaims(codeFlowIdTokenClaims, codeFlowAccessTokenClaims);
    }

    /**
     * A thin delegate that resolves the hybrid generator on each call.
     */
    private OpenIdConnectIdTokenData generateIdTokenData(Set<OAuth2Scope> grantedScopes, SessionInfo sessionInfo, OpenIdConnectAuthenticationRequestAttributes oidcRequest, OidcUserAgentSessionId oidcUserAgentSessionId) {
        return hybridFlowIdTokenDataGenerator.get().generateIdTokenData(oidcRequest, sessionInfo, grantedScopes, oidcUserAgentSessionId);
    }
    
    /**
     * A checked PersisterException becomes an unchecked FailureException; the message is kept but
     * the exception is not attached as cause.
     */
    private OAuth2RawAccessTokenContainer generateAccessToken(Set<OAuth2Scope> grantedScopes, SessionInfo sessionInfo) {
        try {
            return hybridFlowAccessTokenDataGenerator.get().generateAndAssignAccessToken(sessionInfo, new AccessTokenInfo(grantedScopes, Optional.empty()));
        } catch (PersisterException e) {
            logger.warn(OAuth2LogTypes.OAUTH2_MESSAGE, "Error generating hybrid flow access token: " + e.getMessage(), e);
            throw new FailureException("Error generating hybrid flow access token: " + e.getMessage());
        }
    }
    
    private OAuth2AuthorizationCode generateAuthorizationCode(OAuth2OidcAuthorizationRequestAttributes request, Set<OAuth2Scope> grantedScopes, SessionInfo sessionInfo) {
        try {
            // Only the redirect URI the client actually requested is stored, as an ASCII string,
            // and it is empty when none was sent; the PKCE challenge passes through unchanged.
            AuthorizationCodeInfo authCodeInfo = new AuthorizationCodeInfo(grantedScopes,
                    request.requestedRedirectUri().map(URI::toASCIIString),
                    request.pkceChallenge());
            RawOAuth2TokenWithHash rawOAuth2TokenWithHash = authorizationCodeGenerator.generateAndAssignAuthzCodeToken(authCodeInfo, sessionInfo);
            // Only the token string reaches the response; the hash stays with the generator's
            // result.
            return new OAuth2AuthorizationCode(rawOAuth2TokenWithHash.toTokenString());
        } catch (PersisterException e) {
            // Failures are handled the same way as in generateAccessToken.
            logger.warn(OAuth2LogTypes.OAUTH2_MESSAGE, "Error generating authorization code: " + e.getMessage(), e);
            throw new FailureException("Error generating authorization code: " + e.getMessage());
        }
    }

}
