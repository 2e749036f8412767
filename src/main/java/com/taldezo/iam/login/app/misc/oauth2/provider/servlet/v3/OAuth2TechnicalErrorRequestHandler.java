package com.taldezo.iam.login.app.misc.oauth2.provider.servlet.v3;

import com.taldezo.iam.login.app.misc.oauth2.provider.servlet.OAuth2ProviderRequestHandler;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;

import java.util.Optional;

/**
 * A handler that never processes the request. It only answers with the fixed OAuth 2.0 error it
 * was given.
 */
public final class OAuth2TechnicalErrorRequestHandler extends OAuth2ProviderRequestHandler {

    /**
     * The OAuth 2.0 error to be returned as an HTTP response.
     */
    private final OAuth2Error error;

    /**
     * An (optional) developer-facing error description which can be part of the HTTP response.
     */
    private final Optional<String> errorDescription;

    public OAuth2TechnicalErrorRequestHandler(OAuth2TokenEndpointState state, OAuth2Error error) {
        super(state);
        this.error = error;
        this.errorDescription = Optional.empty();
    }

    /**
     * The description must not be null, because Optional.of throws on null. Use the two-argument
     * constructor when there is no description.
     */
    public OAuth2TechnicalErrorRequestHandler(OAuth2TokenEndpointState state, OAuth2Error error, String errorDescription) {
        super(state);
        this.error = error;
        this.errorDescription = Optional.of(errorDescription);
    }

    @Override
    protected boolean validateRequest() {
        if (errorDescription.isPresent()) {
            sendOAuth2Error(error, errorDescription.get());
        } else {
            sendOAuth2Error(error);
        }
        // The error response has already been sent here. False marks validation as failed.
        return false;
    }

    @Override
    public void handleValidatedRequest() {
        // Validation always fails, so handleValidatedRequest() should never be called
    }
}
