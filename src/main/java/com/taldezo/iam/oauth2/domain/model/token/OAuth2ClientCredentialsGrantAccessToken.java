/*
 * Immutable, builder-made value holding a client_credentials access token's string, scopes,
 * issuing client and validity window.
 */
package com.taldezo.iam.oauth2.domain.model.token;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;

import java.time.Duration;
import java.util.Date;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
/* Simple access token without metadata for client_credentials grant */
public final class OAuth2ClientCredentialsGrantAccessToken {
    private final OAuth2ClientId issuedTo;
    private final Date issuedAt;
    private final Date expiresAt;
    private final Set<OAuth2Scope> scopeValues;
    private final String tokenString;

    /**
     * Measured from issuedAt to expiresAt, so issued at 10:00 and expiring at 11:00 gives PT1H; an
     * expiry before issue gives a negative duration.
     */
    public Duration getTokenLifetime() {
        return Duration.between(issuedAt.toInstant(), expiresAt.toInstant());
    }
}
