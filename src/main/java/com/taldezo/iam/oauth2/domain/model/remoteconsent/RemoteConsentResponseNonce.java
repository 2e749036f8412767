package com.taldezo.iam.oauth2.domain.model.remoteconsent;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * The nonce from the remote consent response.
 *
 */
@Getter
@Accessors(fluent = true)
@AllArgsConstructor
public final class RemoteConsentResponseNonce {
    /**
     * Holds the consent_nonce value as read from the response, to be compared with the session
     * nonce.
     */
    private final String nonce;
}
