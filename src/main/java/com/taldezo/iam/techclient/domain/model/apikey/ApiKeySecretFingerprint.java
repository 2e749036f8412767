/*
 * Wraps a 21-character alphanumeric fingerprint and checks it whenever an instance is built, so no
 * invalid instance can exist. There are three ways to build one: apiKeySecretFingerprintFromString
 * throws IllegalArgumentException on bad input, parseApiKeySecretFingerprint returns empty
 * instead, and randomApiKeySecretFingerprint generates a new value. matches compares two
 * fingerprints through SecureComparison.
 */
package com.taldezo.iam.techclient.domain.model.apikey;

import com.taldezo.iam.security.util.SecureComparison;
import com.taldezo.iam.security.util.crypto.random.AlphanumericRandomStringGenerator;

import java.util.Optional;

import static java.util.Optional.empty;
import static java.util.Optional.of;

public final class ApiKeySecretFingerprint {

    /**
     * Package-private so that ApiKeySecret can embed it in its combined regex; its repeat count
     * must agree with the length below.
     */
    static final String FINGERPRINT_PATTERN = "[0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz]{21}";
    /**
     * This is compared with String.length(), so it counts characters.
     */
    private static final int FINGERPRINT_VALUE_LENGTH_IN_BYTES = 21;

    private final String fingerprint;

    /**
     * parseApiKeySecretFingerprint checks before calling this, so on that path validation runs
     * twice and never throws.
     */
    private ApiKeySecretFingerprint(String fingerprint) {
        if (!isValidFingerprint(fingerprint)) {
            throw new IllegalArgumentException("The fingerprint is invalid.");
        }
        this.fingerprint = fingerprint;
    }

    public static ApiKeySecretFingerprint apiKeySecretFingerprintFromString(String fingerprint) {
        return new ApiKeySecretFingerprint(fingerprint);
    }

    public static Optional<ApiKeySecretFingerprint> parseApiKeySecretFingerprint(String fingerprint) {
        if (isValidFingerprint(fingerprint)) {
            return of(new ApiKeySecretFingerprint(fingerprint));
        }
        return empty();
    }

    public static ApiKeySecretFingerprint randomApiKeySecretFingerprint() {
        return apiKeySecretFingerprintFromString(
                AlphanumericRandomStringGenerator
                        .generateAlphanumericRandomString(FINGERPRINT_VALUE_LENGTH_IN_BYTES));
    }

    public String asString() {
        return fingerprint;
    }

    @Override
    public String toString() {
        return asString();
    }

    /**
     * Reads other's field directly, so a null argument throws NullPointerException.
     */
    public boolean matches(ApiKeySecretFingerprint other) {
        return SecureComparison.isEqual(fingerprint, other.fingerprint);
    }

    /**
     * The length test runs first, so the alphanumeric check runs only on strings of exactly 21
     * characters; a null argument throws NullPointerException.
     */
    private static boolean isValidFingerprint(String fingerprintToValidate) {
        return fingerprintToValidate.length() == FINGERPRINT_VALUE_LENGTH_IN_BYTES
                && AlphanumericRandomStringGenerator.isValidAlphanumericRandomString(fingerprintToValidate);
    }
}
