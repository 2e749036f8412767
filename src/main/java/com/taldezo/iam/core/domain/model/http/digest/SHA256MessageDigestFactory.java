/*
 * Returns a new SHA-256 MessageDigest on every call.
 */
package com.taldezo.iam.core.domain.model.http.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Creates SHA-256 message digests.
 */
public final class SHA256MessageDigestFactory implements MessageDigestFactory {

    @Override
    public MessageDigest create() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this is not expected to happen; it is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
