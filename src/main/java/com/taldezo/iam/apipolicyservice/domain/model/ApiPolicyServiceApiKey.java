/*
 * Immutable key built through the Lombok builder, which requires a non-null secret. isValid
 * compares the validity window with the system clock on every call.
 */
package com.taldezo.iam.apipolicyservice.domain.model;

import com.taldezo.iam.techclient.domain.model.apikey.ApiKeySecret;

import java.time.Instant;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

/**
 * The API key of a technical client. Null validity bounds mean unbounded.
 */
@Builder
@Getter
public final class ApiPolicyServiceApiKey {

    @NonNull
    private final ApiKeySecret secret;

    private final boolean locked;

    private final Instant validFrom;

    private final Instant validTo;

    /**
     * False if the key is not yet valid or already expired.
     */
    public boolean isValid() {
        Instant now = Instant.now();
        // The start is inclusive and the end is exclusive. At exactly validTo the key is already
        // invalid, while at exactly validFrom it is valid.
        return (validFrom == null || !now.isBefore(validFrom))
                && (validTo == null || now.isBefore(validTo));
    }
}
