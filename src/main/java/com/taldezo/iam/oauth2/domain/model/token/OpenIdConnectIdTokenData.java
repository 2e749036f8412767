package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenClaimData;
import com.taldezo.iam.oauth2.domain.model.acr.OpenIdConnectAcrValue;
import com.taldezo.iam.oauth2.domain.model.oidc.OidcUserAgentSessionId;

import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Claim data object to be used by {@link TokenClaimPopulator}s to populate a JWT token with additional infos
 * specific for ID-Tokens.
 */
public interface OpenIdConnectIdTokenData extends OAuth2TokenClaimData {

    /**
     * The token user.
     */
    String getAssignedTokenUser();

    /**
     * The date this token expires.
     */
    Date getExpiration();

    /**
     * The date and time this user authenticated.
     */
    Date getUserAuthenticationDate();

    /**
     * The nonce parameter which was used in the authorization flow the id_token was requested in.
     */
    Optional<String> getNonce();

    /**
     * space separated list of acr based on the authentication context of the user (whether the user performed step-up
     * before)
     */
    Optional<OpenIdConnectAcrValue> getAcr();

    /**
     * The user attributes and the default claims.
     */
    List<Claim<?>> getClaims();

    /**
     * The user agent session id.
     */
    Optional<OidcUserAgentSessionId> getOidcUserAgentSessionId();
}
