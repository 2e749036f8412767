/*
 * Wraps the 43-character alphanumeric secret value. It follows the same rule as the fingerprint:
 * the constructor rejects invalid text with IllegalArgumentException, parseApiKeySecretValue
 * returns empty instead, and randomApiKeySecretValue generates a fresh value. matches compares
 * values through SecureComparison.
 */
package com.taldezo.iam.techclient.domain.model.apikey;

import com.taldezo.iam.security.util.SecureComparison;
import com.taldezo.iam.security.util.crypto.random.AlphanumericRandomStringGenerator;

import java.util.Optional;

import static java.util.Optional.empty;
import static java.util.Optional.of;

public final class ApiKeySecretValue {

    /**
     * Package-private so that ApiKeySecret can embed it in its combined regex; its {43} must stay
     * equal to the length below.
     */
    static final String VALUE_PATTERN = "[0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz]{43}";
    private static final int SECRET_VALUE_LENGTH_IN_BYTES = 43;

    private final String value;

    private ApiKeySecretValue(String value) {
        if (!isValidSecretValue(value)) {
            throw new IllegalArgumentException("The value is invalid.");
        }
        this.value = value;
    }

    public static ApiKeySecretValue apiKeySecretValueFromString(String value) {
        return new ApiKeySecretValue(value);
    }

    public static Optional<ApiKeySecretValue> parseApiKeySecretValue(String value) {
        if (isValidSecretValue(value)) {
            return of(new ApiKeySecretValue(value));
        }
        return empty();
    }

    /**
     * Generated text still passes through the validating constructor, so a generator result of the
     * wrong form would throw here.
     */
    public static ApiKeySecretValue randomApiKeySecretValue() {
        return new ApiKeySecretValue(AlphanumericRandomStringGenerator.generateAlphanumericRandomString(
                SECRET_VALUE_LENGTH_IN_BYTES));
    }

    public String asString() {
        return value;
    }

    @Override
    public String toString() {
        return asString();
    }

    /**
     * A null argument throws NullPointerException when other.value is read.
     */
    public boolean matches(ApiKeySecretValue other) {
        return SecureComparison.isEqual(value, other.value);
    }

    /**
     * The length is checked in characters before the character set.
     */
    private static boolean isValidSecretValue(String valueToValidate) {
        return valueToValidate.length() == SECRET_VALUE_LENGTH_IN_BYTES
                && AlphanumericRandomStringGenerator.isValidAlphanumericRandomString(valueToValidate);
    }
}
