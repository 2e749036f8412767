package com.taldezo.iam.oauth2.domain.model.session;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.Value;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Value object to hold values related to "Proof Key for Code Exchange" (PKCE).
 */
@SuppressWarnings("java:S1192")
@Value
@Builder
@AllArgsConstructor
public class PkceCodeChallenge {

    public static final String CHALLENGE_METHOD_PLAIN = "plain";
    public static final String CHALLENGE_METHOD_S256 = "S256";

    /**
     * Regular expression that checks for invalid pkce code challenges. All valid pkce code challenges must match
     * against this pattern. (43-128 chars)
     */
    private static final Pattern PKCE_CODE_CHALLENGE_PATTERN = Pattern.compile("[a-zA-Z0-9._~-]{43,128}");

    /**
     * The "code_challenge" value as transmitted by the client in an HTTP request.
     */
    @NonNull
    String challenge;

    /**
     * The "code_challenge_method" value as transmitted by the client in an HTTP request. This string identifies the
     * method that the client uses to generate the "code_challenge" from the "code_verifier".
     */
    @NonNull
    String challengeMethod;

    /**
     * Check whether the challenge method is either plain or S256.
     */
    public boolean isValidChallengeMethod() {
        return CHALLENGE_METHOD_PLAIN.equals(challengeMethod) || CHALLENGE_METHOD_S256.equals(challengeMethod);
    }

    /**
     * The rule for a valid code challenge is that it is a string between 43 and 128 chars long consisting of
     * alphanumeric characters and the characters '-', '.', '_', '~'.
     */
    public boolean isValidChallenge() {
        return PKCE_CODE_CHALLENGE_PATTERN.matcher(challenge).matches();
    }

    /**
     * Serialize to string.
     */
    public String serialize() {
        // The format is "method:challenge", for example "S256:abc..."; fromString parses it back.
        return challengeMethod + ':' + challenge;
    }

    /**
     * given this code challenge, we verify the provided code verifier using code challenge method.
     *
     * @param codeVerifier The pkce code verifier
     * @return true if this where the code verifier used to generate this code challenge
     */
    public boolean verify(final String codeVerifier) {
        // Format and method are checked here, not in the constructor, so an invalid instance can
        // exist but never verifies.
        if (!isValidChallenge() || !isValidChallengeMethod()) {
            return false;
        }

        if (StringUtils.isBlank(codeVerifier)) {
            return false;
        }

        if (CHALLENGE_METHOD_PLAIN.equals(challengeMethod)) {
            // With the plain method the verifier must equal the challenge exactly, case included.
            return Strings.CS.equals(challenge, codeVerifier);
        }
        return verifyS256Challenge(codeVerifier);
    }

    private boolean verifyS256Challenge(final String input) {
        try {
            final var digest = MessageDigest.getInstance("SHA-256");
            // The SHA-256 digest is 32 bytes, and unpadded base64url turns that into 43 chars, the
            // pattern's minimum length. Non-ASCII verifier chars encode as '?'.
            final var base64 = Base64.encodeBase64URLSafeString(digest.digest(input.getBytes(StandardCharsets.US_ASCII)));
            return Strings.CS.equals(challenge, base64);
        } catch (final NoSuchAlgorithmException e) {
            throw new FailureException("SHA-256 must be supported by every JVM", e); // should never happen
        }
    }

    public static PkceCodeChallenge fromString(final String serializedCodeChallenge) {
        // StringUtils.split merges adjacent colons and drops leading and trailing ones, so
        // "plain::x" gives two parts. A null input makes split return null, so parts.length throws
        // NullPointerException.
        final var parts = StringUtils.split(serializedCodeChallenge, ":");
        if (parts.length != 2) {
            throw new FailureException("Unable to parse pkce code challenge string " + LogUtil.quote(serializedCodeChallenge));
        }

        // Both parts are trimmed, and a part that is only whitespace is rejected.
        final var method = StringUtils.trimToNull(parts[0]);
        if (method == null) {
            throw new FailureException("Unable to parse method from pkce code challenge string " + LogUtil.quote(serializedCodeChallenge));
        }

        final var challenge = StringUtils.trimToNull(parts[1]);
        if (challenge == null) {
            throw new FailureException("Unable to parse challenge from pkce code challenge string " + LogUtil.quote(serializedCodeChallenge));
        }

        return PkceCodeChallenge.builder()
                .challengeMethod(method)
                .challenge(challenge)
                .build();
    }

}
