package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.domain.model.acr.OpenIdConnectAcrValue;
import com.taldezo.iam.oauth2.domain.model.oidc.OidcUserAgentSessionId;
import com.taldezo.iam.oauth2.domain.model.session.OAuth2SessionId;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

/**
 * Claim data object to be used by {@link TokenClaimPopulator}s to populate a JWT token with additional infos
 * specific for ID-Tokens.
 */
@Builder
@Getter
public final class OpenIdConnectIdTokenDataImpl implements OpenIdConnectIdTokenData {

    /**
     * The token user.
     */
    @NonNull
    private final String assignedTokenUser;

    /**
     * The client associated with this token.
     */
    @NonNull
    private final OAuth2ClientId clientId;

    /**
     * The date this token expires.
     */
    @NonNull
    private final Date expiration;

    /**
     * The date and time this user authenticated.
     */
    @NonNull
    private final Date userAuthenticationDate;

    /**
     * The nonce parameter which was used in the authorization flow the id_token was requested in.
     */
    @NonNull
    private final Optional<String> nonce;

    /**
     * space separated list of acr based on the authentication context of the user (whether the user performed step-up
     * before)
     */
    @NonNull
    private final Optional<OpenIdConnectAcrValue> acr;

    /**
     * The scopes for this token.
     */
    @NonNull
    private final Set<OAuth2Scope> scopes;

    /**
     * The session id.
     */
    @NonNull
    private final OAuth2SessionId sessionId;

    /**
     * The user attributes and the default claims.
     */
    @NonNull
    private final List<Claim<?>> claims;

    /**
     * The user agent session id
     */
    @NonNull
    private final Optional<OidcUserAgentSessionId> oidcUserAgentSessionId;
}
