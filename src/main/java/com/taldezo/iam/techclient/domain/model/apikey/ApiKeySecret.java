/*
 * Holds an API key secret as two parts, a value and a fingerprint, written as one string with a
 * dot between them. parse checks the whole string against a regex built from the two parts' own
 * patterns. It then hands each captured group to that part's parser and returns empty as soon as
 * any step fails. asString joins the parts in the same order, so its output is in the form parse
 * accepts. matches compares the two parts through their own matches methods.
 */
package com.taldezo.iam.techclient.domain.model.apikey;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.util.Optional.empty;
import static java.util.Optional.of;

/**
 * The secret of an API key.
 */
@EqualsAndHashCode
public final class ApiKeySecret {

    /**
     * A dot is a regex wildcard, so it is escaped with a backslash where it goes into the pattern.
     */
    private static final String SEPARATOR = ".";

    // group 1 is the secret value, group 2 the fingerprint
    private static final String SECRET_PATTERN = "(" + ApiKeySecretValue.VALUE_PATTERN + ")\\" + SEPARATOR
            + "(" + ApiKeySecretFingerprint.FINGERPRINT_PATTERN + ")";

    /**
     * Compiled once and shared by every call to parse.
     */
    private static final Pattern SECRET_PATTERN_COMPILED = Pattern.compile(SECRET_PATTERN);

    @Getter
    private final ApiKeySecretValue value;

    @Getter
    private final ApiKeySecretFingerprint fingerprint;

    private ApiKeySecret(ApiKeySecretValue value, ApiKeySecretFingerprint fingerprint) {
        this.value = value;
        this.fingerprint = fingerprint;
    }

    public static ApiKeySecret apiKeySecret(ApiKeySecretValue value, ApiKeySecretFingerprint fingerprint) {
        return new ApiKeySecret(value, fingerprint);
    }

    public static ApiKeySecret randomApiKeySecret() {
        return apiKeySecret(
                ApiKeySecretValue.randomApiKeySecretValue(),
                ApiKeySecretFingerprint.randomApiKeySecretFingerprint());
    }

    /**
     * matches() must cover the whole input, for example 43 alphanumerics, a dot and 21
     * alphanumerics, 65 characters in all; text before or after that is rejected.
     */
    public static Optional<ApiKeySecret> parse(String secretString) {
        Matcher matcher = SECRET_PATTERN_COMPILED.matcher(secretString);
        if (!matcher.matches()) {
            return empty();
        }

        // The regex has already fixed the length and characters, but each part parser checks again
        // with AlphanumericRandomStringGenerator and may still reject.
        Optional<ApiKeySecretValue> apiKeySecretValue = ApiKeySecretValue.parseApiKeySecretValue(matcher.group(1));
        if (apiKeySecretValue.isEmpty()) {
            return empty();
        }
        Optional<ApiKeySecretFingerprint> apiKeySecretFingerprint = ApiKeySecretFingerprint
                .parseApiKeySecretFingerprint(matcher.group(2));
        if (apiKeySecretFingerprint.isEmpty()) {
            return empty();
        }

        return of(apiKeySecret(apiKeySecretValue.get(), apiKeySecretFingerprint.get()));
    }

    /**
     * The fingerprint is compared first; because of the short-circuit &&, the values are compared
     * only when the fingerprints match.
     */
    public boolean matches(ApiKeySecret otherSecret) {
        return getFingerprint().matches(otherSecret.getFingerprint())
                && getValue().matches(otherSecret.getValue());
    }

    public String asString() {
        return value.asString().concat(SEPARATOR).concat(fingerprint.asString());
    }

    @Override
    public String toString() {
        return asString();
    }
}
