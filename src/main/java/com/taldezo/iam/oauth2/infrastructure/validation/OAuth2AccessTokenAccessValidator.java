/*
 * Validates the access token carried by an HTTP request and records the outcome with the reporting
 * service. The request first goes to the extraction service, which yields an optional raw token.
 * That token then goes to the validation service, which returns a Result holding either access
 * info or a validation result. Every path reports one token factor use and one login outcome, as
 * failure or success, before the Result goes back to the caller.
 */
package com.taldezo.iam.oauth2.infrastructure.validation;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.domain.model.authentication.factor.AuthenticationFactorConverter;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.domain.model.credential.OAuth2AccessInfo;
import com.taldezo.iam.oauth2.domain.model.token.RawOAuth2Token;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2ValidationResult;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2ValidationStatus;
import com.taldezo.iam.oauth2.domain.service.credential.OAuth2AccessTokenValidationService;
import com.taldezo.iam.oauth2.domain.service.reporting.OAuth2ReportingService;
import com.taldezo.iam.oauth2.infrastructure.credential.OAuth2AccessTokenExtractionService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

public final class OAuth2AccessTokenAccessValidator {

    private static final ELogger LOG = ELoggerFactory.getLogger(OAuth2AccessTokenAccessValidator.class);

    /**
     * Both collaborating services are reached through Providers and resolved with get() on each
     * call, while the reporting service is injected directly.
     */
    private final Provider<OAuth2AccessTokenExtractionService> accessTokenExtractionService;

    private final Provider<OAuth2AccessTokenValidationService> accessTokenValidator;

    private final OAuth2ReportingService reportingService;

    @Inject
    public OAuth2AccessTokenAccessValidator(Provider<OAuth2AccessTokenExtractionService> accessTokenExtractionService,
                                            Provider<OAuth2AccessTokenValidationService> accessTokenValidator,
                                            OAuth2ReportingService reportingService) {
        this.accessTokenExtractionService = accessTokenExtractionService;
        this.accessTokenValidator = accessTokenValidator;
        this.reportingService = reportingService;
    }

    public Result<OAuth2AccessInfo, OAuth2ValidationResult> validateAccess(HttpServletRequest request) {

        final Optional<RawOAuth2Token> rawToken = accessTokenExtractionService.get().extractAccessToken(request);
        // A missing token is its own failure case, mapped to BEARER_TOKEN_REQUIRED, and it still
        // counts as a failed factor use and a failed login.
        if (rawToken.isEmpty()) {
            LOG.info("No access token found in request");
            reportingService.reportFactorUseFailure(AuthenticationFactorConverter.convertFactorDetail(KnownAuthenticationFactorDetail.TOKEN_OAUTH2));
            reportingService.reportLoginFailure();
            return Result.failure(new OAuth2ValidationResult(OAuth2ValidationStatus.BEARER_TOKEN_REQUIRED));
        }

        final Result<OAuth2AccessInfo, OAuth2ValidationResult> accessInfo = accessTokenValidator.get().validateAccessToken(rawToken.get());
        // The validator's failure Result is returned unchanged, so callers see the status the
        // validator chose rather than one set here.
        if (accessInfo.isFailure()) {
            reportingService.reportFactorUseFailure(AuthenticationFactorConverter.convertFactorDetail(KnownAuthenticationFactorDetail.TOKEN_OAUTH2));
            reportingService.reportLoginFailure();
            return accessInfo;
        }

        // The client ID can only be read from a validated token, which is why the success report
        // carries it and the failure reports do not.
        final OAuth2ClientId oAuth2ClientId = accessInfo.get().getAccessToken().getClientId();
        reportingService.reportFactorUseSuccess(oAuth2ClientId, AuthenticationFactorConverter.convertFactorDetail(KnownAuthenticationFactorDetail.TOKEN_OAUTH2));
        // Factor success is reported before login success, in the same order the failure paths
        // use.
        reportingService.reportLoginSuccess();

        return accessInfo;
    }
}
