/*
 * Checked exception reporting that claim extraction failed, carrying the OAuth2 error description
 * as its message.
 */
package com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt;

/**
 * This exception is thrown in case claim extraction failed.
 */
public final class OAuth2TokenExchangeJwtClaimExtractionException extends Exception {

    private OAuth2TokenExchangeJwtClaimExtractionException(String oAuth2ErrorDescription) {
        super(oAuth2ErrorDescription);
    }

    /**
     * The constructor is private, so this static factory is the only way to create the exception.
     */
    public static OAuth2TokenExchangeJwtClaimExtractionException tokenExchangeJwtClaimExtractionException(
            String oAuth2ErrorDescription) {
        return new OAuth2TokenExchangeJwtClaimExtractionException(oAuth2ErrorDescription);
    }
}
