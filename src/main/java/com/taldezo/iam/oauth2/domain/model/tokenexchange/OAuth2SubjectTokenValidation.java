/*
 * Validates a raw subject token, giving either validated token data or an OAuth2Error in a Result.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeRawToken;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;

public interface OAuth2SubjectTokenValidation {
    Result<OAuth2TokenExchangeValidatedTokenData, OAuth2Error> validate(OAuth2TokenExchangeRawToken subjectToken);
}
