/*
 * Holds an optional OAuth 2.0 error code and description and renders them as a single line of
 * text.
 */
package com.taldezo.iam.oauth2.domain.model.client;

import jakarta.annotation.Nullable;

import java.util.Optional;

public final class OAuth2AuthorizationErrorResponse {

    private final Optional<String> errorCode;
    private final Optional<String> errorDescription;

    public OAuth2AuthorizationErrorResponse(@Nullable String errorCode, @Nullable String errorDescription) {
        this.errorCode = Optional.ofNullable(errorCode);
        this.errorDescription = Optional.ofNullable(errorDescription);
    }

    /**
     * Missing parts get placeholders: code "access_denied" with no description gives
     * "access_denied: [no description]".
     */
    public String textRepresentation() {
        String code = errorCode.orElse("[no code]");
        String description = errorDescription.orElse("[no description]");
        return code + ": " + description;
    }

}
