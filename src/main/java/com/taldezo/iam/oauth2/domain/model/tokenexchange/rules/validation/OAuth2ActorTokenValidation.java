package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.validation;

import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;

/**
 * Extension Point: Used to determine whether the provided actor token is acceptable.
 */
@FunctionalInterface
public interface OAuth2ActorTokenValidation {

    /**
     * Treats every request as valid.
     */
    OAuth2ActorTokenValidation ALWAYS_VALID = grantRequest -> true;

    /**
     * ALWAYS_VALID returns true even when the request carries no actor token.
     */
    boolean isValid(OAuth2TokenExchangeGrantRequest grantRequest);
}
