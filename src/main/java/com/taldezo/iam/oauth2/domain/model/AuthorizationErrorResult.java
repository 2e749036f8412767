package com.taldezo.iam.oauth2.domain.model;

import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import static lombok.AccessLevel.PRIVATE;

/**
 * An erroneous step result that can choose to perform a redirect
 *
 */
@RequiredArgsConstructor(access = PRIVATE)
@Getter
public final class AuthorizationErrorResult {

    /**
     * Empty when the error is not sent back by redirect. The private constructor leaves the two
     * factories as the only way in.
     */
    private final Optional<OAuth2Response> errorRedirect;

    /**
     * Creates a new {@link AuthorizationErrorResult} without a redirect.
     *
     * @return the error result
     */
    public static AuthorizationErrorResult errorResult() {
        return new AuthorizationErrorResult(Optional.empty());
    }

    /**
     * Creates a new {@link AuthorizationErrorResult} with the given redirect.
     *
     * @param errorRedirectUri
     *            a redirect to be performed as part of the result
     * @return the error result
     */
    public static AuthorizationErrorResult errorResult(final OAuth2Response errorRedirectUri) {
        // Optional.of rejects null, so callers without a redirect must use the no-argument
        // factory.
        return new AuthorizationErrorResult(Optional.of(errorRedirectUri));
    }

}
