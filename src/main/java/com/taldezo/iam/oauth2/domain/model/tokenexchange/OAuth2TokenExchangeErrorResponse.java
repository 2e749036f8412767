/*
 * Immutable token-exchange error holding an error code plus an optional description and HTTP
 * status. It is built only through the four factory overloads, and each one that takes a
 * description sanitizes it first.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange;

import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;

import java.util.Optional;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
public final class OAuth2TokenExchangeErrorResponse {

    /**
     * Printable ASCII except the double quote (0x22) and backslash (0x5C) is allowed, and anything
     * else, including control and non-ASCII characters, is matched. For example, a description
     * containing a double quote, as in bad "x", becomes bad ?x?.
     */
    private static final Pattern ERROR_RESPONSE_INVALID_CHARACTERS_PATTERN = Pattern.compile("[^\\x20-\\x21\\x23-\\x5B\\x5D-\\x7E]");

    private final OAuth2Error errorCode;
    private final Optional<String> description;
    private final Optional<Integer> statusCode;

    public static OAuth2TokenExchangeErrorResponse tokenExchangeErrorResponse(OAuth2Error errorCode) {
        return new OAuth2TokenExchangeErrorResponse(errorCode, Optional.empty(), Optional.empty());
    }

    public static OAuth2TokenExchangeErrorResponse tokenExchangeErrorResponse(OAuth2Error errorCode, String description) {
        return new OAuth2TokenExchangeErrorResponse(errorCode, Optional.of(sanitizeDescription(description)), Optional.empty());
    }

    private static String sanitizeDescription(String description) {
        // Each disallowed character is replaced by a single '?', so the text keeps its shape
        // instead of being cut short.
        return ERROR_RESPONSE_INVALID_CHARACTERS_PATTERN.matcher(description).replaceAll("?");
    }

    public static OAuth2TokenExchangeErrorResponse tokenExchangeErrorResponse(OAuth2Error errorCode, int statusCode) {
        return new OAuth2TokenExchangeErrorResponse(errorCode, Optional.empty(), Optional.of(statusCode));
    }

    public static OAuth2TokenExchangeErrorResponse tokenExchangeErrorResponse(OAuth2Error errorCode, String description, int statusCode) {
        return new OAuth2TokenExchangeErrorResponse(errorCode, Optional.of(sanitizeDescription(description)), Optional.of(statusCode));
    }
}
