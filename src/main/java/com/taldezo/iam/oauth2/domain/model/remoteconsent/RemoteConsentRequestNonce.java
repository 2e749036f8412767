/*
 * Generates a random nonce with SecureRandomNonceGenerator and keeps it as a Base64 string, fixed
 * when the object is constructed.
 */
package com.taldezo.iam.oauth2.domain.model.remoteconsent;

import com.taldezo.iam.base.misc.util.Base64Util;
import com.taldezo.iam.security.util.crypto.nonce.SecureRandomNonceGenerator;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Creates a unique nonce for identifying the request.
 *
 */
@Getter
@Accessors(fluent = true)
public final class RemoteConsentRequestNonce {
    private final String nonce;

    public RemoteConsentRequestNonce() {
        // New nonce bytes are drawn on every construction, not shared between instances.
        nonce = Base64Util.encodeToString(new SecureRandomNonceGenerator().generateNonce());
    }
}
