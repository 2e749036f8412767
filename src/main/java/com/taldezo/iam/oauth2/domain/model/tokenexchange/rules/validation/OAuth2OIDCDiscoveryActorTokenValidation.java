/*
 * Decides whether a token exchange request carries an acceptable actor token. isValid rejects a
 * request with no actor token and hands the raw token to the token validation service. On success
 * it checks the validated claims for iss and sub through checkClaims. Each rejection is logged at
 * INFO under the OAuth2 message log type. The validation service and logger factory are injected
 * as Providers and resolved only when a request is checked.
 */
package com.taldezo.iam.oauth2.domain.model.tokenexchange.rules.validation;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeGrantRequest;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.OAuth2TokenExchangeRawToken;
import com.taldezo.iam.oauth2.api.domain.model.tokenexchange.jwt.OAuth2TokenExchangeValidatedTokenData;
import com.taldezo.iam.oauth2.application.configuration.tokenexchange.rules.jwt.OAuth2OIDCDiscoveryActorTokenValidationConfig;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.domain.service.tokenexchange.validation.OAuth2TokenExchangeTokenValidationService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Validates the provided actor token using the {@link OAuth2TokenExchangeTokenValidationService}.
 * <p>
 * A valid actor token must additionally contain the {@code iss} and {@code sub} claims.
 */
@LogicForConfig(OAuth2OIDCDiscoveryActorTokenValidationConfig.class)
public class OAuth2OIDCDiscoveryActorTokenValidation implements OAuth2ActorTokenValidation {

    /**
     * Order matters: checkClaims reports only the first missing claim, so a token lacking both iss
     * and sub is logged as missing the issuer.
     */
    private static final List<ClaimAndDescription> REQUIRED_CLAIMS = Arrays.asList(
            new ClaimAndDescription("iss", "issuer"),
            new ClaimAndDescription("sub", "subject"));

    private final Provider<OAuth2TokenExchangeTokenValidationService> tokenValidationService;
    private final Provider<IntegrationLoggerFactory> loggerFactory;

    @Inject
    public OAuth2OIDCDiscoveryActorTokenValidation(
            Provider<OAuth2TokenExchangeTokenValidationService> tokenValidationService,
            Provider<IntegrationLoggerFactory> loggerFactory) {
        this.tokenValidationService = tokenValidationService;
        this.loggerFactory = loggerFactory;
    }

    @Override
    public boolean isValid(OAuth2TokenExchangeGrantRequest grantRequest) {
        Optional<OAuth2TokenExchangeRawToken> actorTokenO = grantRequest.getActorToken();
        if (actorTokenO.isEmpty()) {
            getLogger().info(OAuth2LogTypes.OAUTH2_MESSAGE, "No actor token provided, treated as invalid token.");
            return false;
        }

        // The service's OAuth2Error is not passed on; callers only see false.
        Result<OAuth2TokenExchangeValidatedTokenData, OAuth2Error> result
                = tokenValidationService.get().validate(actorTokenO.get());

        if (result.isFailure()) {
            getLogger().info(OAuth2LogTypes.OAUTH2_MESSAGE, "Actor token validation failed.");
            return false;
        }

        // A token the service accepts is still refused here if it lacks iss or sub.
        return checkClaims(result.get().data());
    }

    private boolean checkClaims(Map<String, Object> claims) {
        // Only key presence is checked, so a claim mapped to null or to an empty string still
        // passes.
        Optional<ClaimAndDescription> violation = REQUIRED_CLAIMS.stream()
                .filter(requiredClaim -> !claims.containsKey(requiredClaim.claimName()))
                .findFirst();

        if (violation.isPresent()) {
            getLogger().info(OAuth2LogTypes.OAUTH2_MESSAGE,
                    "Ignoring provided actor token: %s is empty".formatted(violation.get().description()));
            return false;
        }

        return true;
    }

    /**
     * Pairs a claim name with the wording used in the rejection log message.
     */
    private record ClaimAndDescription(String claimName, String description) {}

    private ELogger getLogger() {
        return loggerFactory.get().create(OAuth2OIDCDiscoveryActorTokenValidation.class);
    }
}
