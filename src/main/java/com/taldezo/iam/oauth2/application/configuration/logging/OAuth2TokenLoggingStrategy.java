package com.taldezo.iam.oauth2.application.configuration.logging;

import com.taldezo.iam.oauth2.domain.model.logging.OAuth2TokenRepresentation;

/**
 * Defines logging strategy for OAuth 2.0 Access/Refresh Tokens.
 */
public interface OAuth2TokenLoggingStrategy {

    /**
     * Returns the representation that decides how much of a token appears in logs.
     */
    OAuth2TokenRepresentation tokenRepresentation();

}
