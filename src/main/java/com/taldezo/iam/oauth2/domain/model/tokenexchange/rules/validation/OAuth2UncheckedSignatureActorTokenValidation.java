/*
 * Accepts a token exchange request when it carries an actor token that the token validation
 * service validates, without checking any claims of the result. isValid logs at INFO through a
 * static logger when the token is missing or validation fails. It returns whether the validation
 * result holds a value.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.validation;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeRawToken;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2ActorTokenUnsignedClaimsExtractorConfig;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.validation.OAuth2TokenExchangeTokenValidationService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Accepts the actor token if it is provided and the {@link OAuth2TokenExchangeTokenValidationService}
 * validates it successfully.
 */
@LogicForConfig(OAuth2ActorTokenUnsignedClaimsExtractorConfig.class)
public class OAuth2UncheckedSignatureActorTokenValidation implements OAuth2ActorTokenValidation {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2UncheckedSignatureActorTokenValidation.class);

    /**
     * Held as a Provider so the service is looked up on each call, not when this validation is
     * built.
     */
    private final Provider<OAuth2TokenExchangeTokenValidationService> tokenValidationService;

    @Inject
    public OAuth2UncheckedSignatureActorTokenValidation(
            Provider<OAuth2TokenExchangeTokenValidationService> tokenValidationService) {
        this.tokenValidationService = tokenValidationService;
    }

    @Override
    public boolean isValid(OAuth2TokenExchangeGrantRequest grantRequest) {
        Optional<OAuth2TokenExchangeRawToken> actorTokenO = grantRequest.getActorToken();
        if (actorTokenO.isEmpty()) {
            LOG.info("Invalid request: no actor token provided");
            return false;
        }

        Result<OAuth2TokenExchangeValidatedTokenData, OAuth2Error> result
                = tokenValidationService.get().validate(actorTokenO.get());

        if (result.isFailure()) {
            // Only the failure's parameter value is logged, not the full error. There is no early
            // return, so the outcome comes from result.isPresent() below.
            LOG.info("Could not validate actor token: " + result.getFailure().getParameterValue());
        }

        // Unlike the OIDC discovery variant, no iss or sub claim is required here.
        return result.isPresent();
    }
}
