package com.taldezo.iam.oauth2.domain.model.token;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * Represents an optional token binding, stored as access token meta data.<br/>
 * Supported format: "method:proof".
 * <dl>
 * <dt>method</dt><dd>method part of the binding, without ':'.</dd>
 * <dt>proof</dt><dd>proof part of the binding, without ':'.</dd>
 * </dl>
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class OAuth2TokenBinding {
    private static final String METHOD_GROUP = "method";
    private static final String PROOF_GROUP = "proof";
    /**
     * Both parts need at least one character and no colon. "a:b" matches; "a:", ":b" and "a:b:c"
     * do not.
     */
    private static final Pattern STRING_FORMAT_PATTERN = Pattern.compile("(?<" + METHOD_GROUP + ">[^:]+):(?<" + PROOF_GROUP + ">[^:]+)");

    String method;
    String proof;

    /**
     * Factory method that validates both parts.
     */
    public static OAuth2TokenBinding tokenBinding(final String method, final String proof) {
        if (method.contains(":")) {
            throw new IllegalArgumentException("Invalid char for token binding method: \":\"");
        }
        if (proof.contains(":")) {
            throw new IllegalArgumentException("Invalid char for token binding proof: \":\"");
        }

        return new OAuth2TokenBinding(method, proof);
    }

    /**
     * Throws IllegalArgumentException unless the input is exactly two non-empty parts around one
     * colon.
     */
    public static OAuth2TokenBinding fromString(final String tokenBinding) {
        final Matcher matcher = STRING_FORMAT_PATTERN.matcher(tokenBinding);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid token binding string");
        }

        return new OAuth2TokenBinding(matcher.group(METHOD_GROUP), matcher.group(PROOF_GROUP));
    }

    public String asString() {
        return method + ":" + proof;
    }
}
