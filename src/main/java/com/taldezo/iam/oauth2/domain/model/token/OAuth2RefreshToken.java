/*
 * Refresh token view that adds its active state, a link to its access token, and grace period
 * state.
 */
package com.taldezo.iam.oauth2.domain.model.token;

import java.util.Date;
import java.util.Optional;

public interface OAuth2RefreshToken extends OAuth2Token, OAuth2TokenWithHash {
    boolean isActive();

    boolean hasAccessTokenReference();

    Optional<LinkedTokenReference> getAccessTokenReference();

    Optional<Date> getGracePeriodEnd();

    boolean isGracePeriodExpired();

}
