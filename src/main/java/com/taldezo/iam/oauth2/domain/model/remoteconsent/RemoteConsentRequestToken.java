/*
 * Holds the inputs for one remote consent request JWT; instances are made only through the Lombok
 * builder, since the all-args constructor is private.
 */
package com.taldezo.iam.oauth2.domain.model.remoteconsent;

import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;

import java.net.URI;
import java.time.Duration;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

/**
 * Data to be used to encode a remote consent request JWT.
 */
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
@Accessors(fluent = true)
public final class RemoteConsentRequestToken {

    @NonNull private final String userId;
    @NonNull private final List<OAuth2Scope> scope;
    @NonNull private final URI callbackUri;
    @NonNull private final OAuth2ClientId clientId;
    /**
     * The encoder adds this to the current time to get the expiry in epoch milliseconds.
     */
    @NonNull private final Duration validity;
}
