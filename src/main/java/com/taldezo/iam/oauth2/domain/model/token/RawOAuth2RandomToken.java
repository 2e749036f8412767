package com.taldezo.iam.oauth2.domain.model.token;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * This represent any non-JWT token <em>as returned to the client</em> from the token endpoint 
 * (i.e.,  within the {@code access_token} parameter of the JSON response).
 */
public final class RawOAuth2RandomToken implements RawOAuth2Token {

    /**
     * Exactly one tilde with non-empty runs of [A-Za-z0-9_-] on both sides, for example "abc~XY_1"
     * gives key "abc" and secret "XY_1".
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("[a-zA-Z0-9_-]+~[a-zA-Z0-9_-]+");

    private final OAuth2TokenKey tokenKey;

    private final String secretTokenString;

    /**
     * Re-creates a {@code RawOAuth2RandomToken} from a String which has been returned to the client during an 
     * OpenID/OAuth flow.
     * 
     * @param tokenString The serialized representation of the token.
     * @return A {@link RawOAuth2RandomToken} instance.
     * @throws IllegalArgumentException if {@code tokenString} is not parsable into a valid random token.
     */
    public static RawOAuth2RandomToken parseToken(String tokenString) {
        if (!isValidToken(tokenString)) {
            throw new IllegalArgumentException("Token string is not valid. Please call isValidToken() first.");
        }
        // The pattern allows only one tilde, so splitting before and after the first one cannot
        // lose characters.
        String tokenKey = StringUtils.substringBefore(tokenString, "~");
        String secretTokenString = StringUtils.substringAfter(tokenString, "~");
        return new RawOAuth2RandomToken(OAuth2TokenKey.tokenKey(tokenKey), secretTokenString);
    }

    /**
     * Check the validity of the provided {@code tokenString} parameter, thus confirm that it can be returned by
     * {@link #toTokenString()} on a {@link RawOAuth2RandomToken} object.<br>
     * In case the consumer just need to validate the argument, with no intention to use the result, this method 
     * should be preferred over {@link #parseToken(String)}.
     * 
     * @param tokenString The serialized representation of the token.
     * @return {@code true} if the string is a valid representation of a random token.
     */
    public static boolean isValidToken(String tokenString) {
        // The isNotBlank check makes a null string return false rather than reaching the matcher.
        return StringUtils.isNotBlank(tokenString) && TOKEN_PATTERN.matcher(tokenString).matches();
    }

    @Override
    public String toTokenString() {
        // For parsed instances this rebuilds the original string exactly. The public constructor
        // does not validate, so the result is only guaranteed to match TOKEN_PATTERN for parsed
        // instances.
        return tokenKey.getValue() + "~" + secretTokenString;
    }

    @Override
    public String toString() {
        return toTokenString();
    }

    @SuppressFBWarnings(justification = "generated code")
    public RawOAuth2RandomToken(OAuth2TokenKey tokenKey, String secretTokenString) {
        this.tokenKey = tokenKey;
        this.secretTokenString = secretTokenString;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public OAuth2TokenKey getTokenKey() {
        return tokenKey;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public String getSecretTokenString() {
        return secretTokenString;
    }

}
