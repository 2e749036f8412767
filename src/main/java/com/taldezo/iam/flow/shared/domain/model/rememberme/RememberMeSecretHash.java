/*
 * Holds the 64-byte hash of a Remember-Me secret, which is the length of a SHA-512 digest, and
 * offers Base64 and raw-byte access to it. Equality is delegated to the wrapped ByteSequence.
 */
package com.taldezo.iam.flow.shared.domain.model.rememberme;

import com.taldezo.iam.common.api.domain.model.binary.ByteSequence;

import java.util.Objects;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.Validate;

@EqualsAndHashCode
public final class RememberMeSecretHash {

    private static final int NUMBER_OF_BYTES = 64;    // as text: 88 characters
    private final ByteSequence hash;

    private RememberMeSecretHash(final byte[] bytes) {
        Objects.requireNonNull(bytes);
        // Null input fails with NullPointerException and any length other than 64 fails with
        // IllegalArgumentException, so no hash of another size can be constructed.
        Validate.isTrue(bytes.length == NUMBER_OF_BYTES, String.format("Expected %d bytes, but got %d", NUMBER_OF_BYTES, bytes.length));
        hash = ByteSequence.byteSequence(bytes);
    }

    public static RememberMeSecretHash rememberMeTokenHash(final byte[] bytes) {
        return new RememberMeSecretHash(bytes);
    }

    public String base64Url() {
        return hash.base64Url();
    }

    public byte[] bytes() {
        return hash.bytes();
    }

    @Override
    public String toString() {
        return hash.toString();
    }

}
