/*
 * Validates a subject token by handing it to the token-exchange validation service, which is
 * looked up through the provider at validation time. Through @LogicForConfig, the class is tied to
 * the unsigned-claims extractor configuration.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeRawToken;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.OAuth2SubjectTokenUnsignedClaimsExtractorConfig;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.validation.OAuth2TokenExchangeTokenValidationService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(OAuth2SubjectTokenUnsignedClaimsExtractorConfig.class)
public class OAuth2UncheckedSignatureSubjectTokenValidation implements OAuth2SubjectTokenValidation {

    private final Provider<OAuth2TokenExchangeTokenValidationService> validationService;

    @Inject
    public OAuth2UncheckedSignatureSubjectTokenValidation(Provider<OAuth2TokenExchangeTokenValidationService> validationService) {
        this.validationService = validationService;
    }

    @Override
    public Result<OAuth2TokenExchangeValidatedTokenData, OAuth2Error> validate(
        OAuth2TokenExchangeRawToken subjectToken
    ) {
        // The service is fetched from the provider on each call, not held from construction. Its
        // Result, either the validated token data or an OAuth2Error, is returned unchanged.
        return validationService.get().validate(subjectToken);
    }
}
