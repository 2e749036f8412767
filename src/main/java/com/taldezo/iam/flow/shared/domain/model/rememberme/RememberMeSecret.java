/*
 * Value type for a Remember-Me secret of exactly 150 bytes. It is created from raw bytes, from a
 * URL-safe Base64 string or from the secure random generator, and hashed with SHA-512 into a
 * RememberMeSecretHash for storage.
 */
package com.taldezo.iam.flow.shared.domain.model.rememberme;

import com.taldezo.iam.base.misc.util.Base64Util;
import com.taldezo.iam.common.api.domain.model.binary.ByteSequence;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.security.util.SeededSecureRandom;

import jakarta.annotation.Nullable;

import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

public record RememberMeSecret(ByteSequence secret) {

    private static final ELogger LOG = ELoggerFactory.getLogger(RememberMeSecret.class);
    /**
     * 150 is a multiple of 3, so URL-safe Base64 encodes it as 50 groups of 4 characters, giving
     * 200 characters with no padding.
     */
    static final int NUMBER_OF_BYTES = 150; // as text: 200 characters

    public RememberMeSecret {
        // The compact constructor rejects any other length with IllegalArgumentException, so every
        // factory below inherits this check.
        Validate.isTrue(secret.bytes().length == NUMBER_OF_BYTES, String.format("Expected %d bytes, but got %d", NUMBER_OF_BYTES, secret.bytes().length));
    }

    public static RememberMeSecret rememberMeSecret(final byte[] bytes) {
        return new RememberMeSecret(ByteSequence.byteSequence(bytes));
    }

    public static RememberMeSecret rememberMeSecret(@NonNull final String base64UrlString) {
        return new RememberMeSecret(ByteSequence.byteSequence(Base64Util.decodeUrlSafe(base64UrlString)));
    }

    public static Optional<RememberMeSecret> parseRememberMeSecret(@Nullable final String base64UrlString) {
        try {
            // Optional.map runs eagerly, so a decoding failure or a wrong-length
            // IllegalArgumentException is thrown inside this try and becomes an empty result; null
            // or blank input gives empty without any decode.
            return Optional.ofNullable(base64UrlString)
                           .filter(StringUtils::isNotBlank)
                           .map(RememberMeSecret::rememberMeSecret);
        } catch (final Exception e) {
            LOG.debug("Error while parsing Remember-Me secret: " + e.getMessage());
            return Optional.empty();
        }
    }

    public static RememberMeSecret randomRememberMeSecret() {
        final byte[] secret = new byte[NUMBER_OF_BYTES];
        SeededSecureRandom.getInstance().nextBytes(secret);
        return rememberMeSecret(secret);
    }

    @Override
    public String toString() {
        // The bytes are masked so that logging a secret does not print it.
        return "RememberMeSecret(***)";
    }

    public String base64Url() {
        return secret.base64Url();
    }

    /**
     * @return the sha512 hash of the secret
     */
    public RememberMeSecretHash hash() {
        return RememberMeSecretHash.rememberMeTokenHash(secret.sha512().bytes());
    }

}
