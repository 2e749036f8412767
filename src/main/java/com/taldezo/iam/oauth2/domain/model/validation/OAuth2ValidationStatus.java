package com.taldezo.iam.oauth2.domain.model.validation;

/**
 * Status carried by OAuth2ValidationResult, optionally paired with a description string.
 */
public enum OAuth2ValidationStatus {

    /**
     * The request does not fulfill the requirements of the OAuth2 specifications.
     **/
    REQUEST_NOT_VALID,

    /**
     * A Bearer token is required in the {@code Authorization} HTTP header.
     */
    BEARER_TOKEN_REQUIRED,

    /**
     * The provided Bearer token does not (no longer) exist on the Authorization server.
     */
    BEARER_TOKEN_NOT_VALID,

    CLIENT_NOT_FOUND,

    CLIENT_LOCKED,

    USER_NOT_VALID,

    SCOPES_REQUIRED,

    BASIC_AUTH_NOT_VALID,

    UNEXPECTED
}
