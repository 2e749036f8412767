/*
 * Each constant carries a fixed message that the constructor sets and getMessage returns. The four
 * cases match the key's validity window, the key's locked flag, the client's locked flag, and a
 * key that was not found.
 */
package com.taldezo.iam.apipolicyservice.domain.model;

/**
 * Reasons why an API key cannot be resolved to a technical client. The constant name is the error
 * code of the 400 response; the message is only logged.
 */
public enum ResolveTechClientError {
    API_KEY_NOT_FOUND("The API key could not be found."),
    API_KEY_INVALID("The API key is not yet valid or already expired."),
    API_KEY_LOCKED("The API key is locked."),
    TECH_CLIENT_LOCKED("The technical client associated with the given API key is locked.");

    private final String message;

    ResolveTechClientError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
