/*
 * Subject-token validation tied to its configuration type through LogicForConfig, which hands each
 * token to the validation service and returns that service's result unchanged.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeRawToken;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.OAuth2OIDCDiscoverySubjectTokenValidationConfig;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.validation.OAuth2TokenExchangeTokenValidationService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(OAuth2OIDCDiscoverySubjectTokenValidationConfig.class)
public class OAuth2OIDCDiscoverySubjectTokenValidation implements OAuth2SubjectTokenValidation {

    /**
     * The Provider is resolved on every validate call, not at construction, so the service
     * instance is looked up only when a token is checked.
     */
    private final Provider<OAuth2TokenExchangeTokenValidationService> validationService;

    @Inject
    public OAuth2OIDCDiscoverySubjectTokenValidation(Provider<OAuth2TokenExchangeTokenValidationService> validationService) {
        this.validationService = validationService;
    }

    @Override
    public Result<OAuth2TokenExchangeValidatedTokenData, OAuth2Error> validate(OAuth2TokenExchangeRawToken subjectToken) {
        return validationService.get().validate(subjectToken);
    }
}
