package com.taldezo.iam.oauth2.domain.service.tokenexchange.validation;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeRawToken;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;

/**
 * Domain Service for validating an incoming raw token according to the OAuth 2.0 Token Exchange spec.
 */
public interface OAuth2TokenExchangeTokenValidationService {

    /**
     * The outcome is a Result holding either the validated token data or the OAuth2Error to
     * report, so callers must check which side is set.
     */
    Result<OAuth2TokenExchangeValidatedTokenData, OAuth2Error> validate(OAuth2TokenExchangeRawToken rawToken);
}
