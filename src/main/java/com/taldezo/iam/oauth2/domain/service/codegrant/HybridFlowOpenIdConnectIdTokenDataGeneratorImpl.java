/*
 * Builds the ID token data for the OpenID Connect hybrid flow from the authenticated session, the
 * validated request and the granted scopes. The user, client and session id come from the session
 * info. The nonce and acr come from the request, and the expiry from the injected clock plus the
 * configured lifetime. Extra claims come from the claims service, which is given the same user,
 * scopes, client and session. Every dependency is fetched from its provider on each call, not once
 * at construction.
 */
package com.taldezo.iam.oauth2.domain.service.codegrant;

import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenInformation;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIdConnectAuthenticationRequestAttributes;
import com.taldezo.iam.oauth2.domain.model.oidc.OidcUserAgentSessionId;
import com.taldezo.iam.oauth2.domain.model.token.OpenIdConnectIdTokenData;
import com.taldezo.iam.oauth2.domain.model.token.OpenIdConnectIdTokenDataImpl;
import com.taldezo.iam.oauth2.domain.model.token.SessionInfo;
import com.taldezo.iam.oauth2.domain.service.OpenIdConnectHybridFlowIdTokenClaimsService;
import com.taldezo.iam.oauth2.domain.service.acr.OpenIdConnectIdTokenAcrSelection;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Provider;

import java.util.Date;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.time.DateUtils;

public final class HybridFlowOpenIdConnectIdTokenDataGeneratorImpl
        implements HybridFlowOpenIdConnectIdTokenDataGenerator {

    /**
     * Qualifier name under which the constructor asks for the optional acr selector.
     */
    public static final String HYBRID_FLOW_ACR_SELECTION = "hybridFlowAcrSelection";

    private final Provider<TimeProvider> timeProvider;
    private final Provider<HybridFlowOpenIdConnectIdTokenLifetime> tokenLifetime;
    /**
     * An empty Optional means no acr selector is configured, which leaves the token's acr empty.
     */
    private final Provider<Optional<OpenIdConnectIdTokenAcrSelection>> acrSelection;
    private final Provider<OpenIdConnectHybridFlowIdTokenClaimsService> idTokenClaimsService;

    @Inject
    public HybridFlowOpenIdConnectIdTokenDataGeneratorImpl(Provider<TimeProvider> timeProvider,
            Provider<HybridFlowOpenIdConnectIdTokenLifetime> tokenLifetime,
            @Named(HYBRID_FLOW_ACR_SELECTION) Provider<Optional<OpenIdConnectIdTokenAcrSelection>> acrSelection,
            Provider<OpenIdConnectHybridFlowIdTokenClaimsService> idTokenClaimsService) {
        this.timeProvider = timeProvider;
        this.tokenLifetime = tokenLifetime;
        this.acrSelection = acrSelection;
        this.idTokenClaimsService = idTokenClaimsService;
    }

    @Override
    public OpenIdConnectIdTokenData generateIdTokenData(OpenIdConnectAuthenticationRequestAttributes oidcRequest,
            SessionInfo sessionInfo, Set<OAuth2Scope> grantedScopes, OidcUserAgentSessionId oidcUserAgentSessionId) {
        return OpenIdConnectIdTokenDataImpl.builder()
                .assignedTokenUser(sessionInfo.getUsername())
                .clientId(sessionInfo.getClientId())
                .expiration(tokenExpirationDate())
                .userAuthenticationDate(sessionInfo.getUserAuthenticationDate())
                .nonce(oidcRequest.nonce())
                .acr(acrSelection.get()
                        .flatMap(s -> s.select(oidcRequest.acrValues(), oidcRequest.clientId())))
                .scopes(grantedScopes)
                .sessionId(sessionInfo.getSessionId())
                .oidcUserAgentSessionId(Optional.of(oidcUserAgentSessionId))
                .claims(idTokenClaimsService.get()
                        .evaluateIdTokenClaims(tokenInformation(sessionInfo, grantedScopes)))
                .build();

    }

    /**
     * Uses the same username, client id and session id as the token data, so the evaluated claims
     * are computed for the same subject, client and session.
     */
    private static OAuth2TokenInformation tokenInformation(SessionInfo sessionInfo, Set<OAuth2Scope> grantedScopes) {
        return new OAuth2TokenInformation(
                sessionInfo.getUsername(),
                grantedScopes,
                sessionInfo.getClientId(),
                sessionInfo.getSessionId());
    }

    /**
     * The expiry is now plus the lifetime in seconds: a lifetime of 300 at 12:00:00 gives
     * 12:05:00, and a zero or negative lifetime gives a time at or before now.
     */
    private Date tokenExpirationDate() {
        return DateUtils.addSeconds(timeProvider.get().getCurrentTime(), tokenLifetime.get().tokenExpiresIn());
    }


}
