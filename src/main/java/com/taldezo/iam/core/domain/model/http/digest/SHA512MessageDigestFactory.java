/*
 * Returns a new SHA-512 MessageDigest on every call.
 */
package com.taldezo.iam.core.domain.model.http.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Creates SHA-512 message digests.
 */
public final class SHA512MessageDigestFactory implements MessageDigestFactory {

    @Override
    public MessageDigest create() {
        try {
            return MessageDigest.getInstance("SHA-512");
        } catch (final NoSuchAlgorithmException e) {
            // A runtime without SHA-512 makes this throw an unchecked IllegalStateException, which
            // callers need not declare.
            throw new IllegalStateException(e);
        }
    }
}
