/*
 * Validates plain OAuth 2.0 authorization code requests by running the shared code request checks
 * and supplying this class's own response mode and type rules. The shared validator calls back
 * into validateResponseModeAndType with the requested values and an error builder. A rejection is
 * raised as OAuth2AuthorizationRequestValidationException carrying the prepared error result. Only
 * the query string response mode, or no mode, and response types that imply the code flow pass.
 * Each rejection is logged as a warning before the exception is thrown.
 */
package com.taldezo.iam.oauth2.domain.service.codegrant;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.domain.model.AuthorizationErrorResult;
import com.taldezo.iam.oauth2.domain.model.OAuth2RequestedResponseMode;
import com.taldezo.iam.oauth2.domain.model.OAuth2ResponseMode;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2ResponseType;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationRequestAttributes;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2OidcAuthorizationRequest;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;
import com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes;
import com.taldezo.iam.oauth2.domain.model.response.OAuth2ErrorResponseBuilder;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Objects;
import java.util.Optional;

public class OAuth2AuthorizationCodeRequestValidatorImpl implements OAuth2AuthorizationCodeRequestValidator {

    private final Provider<CommonAuthorizationCodeRequestValidator> commonAuthorizationCodeRequestValidator;
    private final ELogger logger;

    @Inject
    public OAuth2AuthorizationCodeRequestValidatorImpl(
            Provider<IntegrationLoggerFactory> loggerFactory,
            Provider<CommonAuthorizationCodeRequestValidator> commonAuthorizationCodeRequestValidator) {
        // The logger is created once here from the factory, while the common validator is resolved
        // from its provider on each validate call.
        this.commonAuthorizationCodeRequestValidator = Objects.requireNonNull(commonAuthorizationCodeRequestValidator);
        this.logger = getLogger(loggerFactory);
    }

    @Override
    public Result<OAuth2AuthorizationRequestAttributes, AuthorizationErrorResult> validate(
            OAuth2OidcAuthorizationRequest authorizationRequest) {
        // The method reference hands this class's mode and type rules to the shared validator,
        // whose Result is returned unchanged.
        return commonAuthorizationCodeRequestValidator.get().validate(authorizationRequest, this::validateResponseModeAndType);
    }

    /**
     * Java evaluates constructor arguments left to right, so the mode is checked before the type.
     * A request with both wrong reports only the unsupported response mode.
     */
    private ResponseModeAndTypeValidator.ValidatedResponseModeAndType validateResponseModeAndType(
        Optional<OAuth2RequestedResponseMode> requestedResponseMode,Optional<OAuth2ResponseType> requestedResponseType,
        OAuth2ErrorResponseBuilder errorResponseBuilder)
        throws OAuth2AuthorizationRequestValidationException {
        return new ResponseModeAndTypeValidator.ValidatedResponseModeAndType(
            validateResponseMode(requestedResponseMode, errorResponseBuilder),
            validateResponseType(requestedResponseType, errorResponseBuilder)
        );
    }

    @VisibleForTesting
    OAuth2ResponseType validateResponseType(
            Optional<OAuth2ResponseType> requestedResponseType,
            OAuth2ErrorResponseBuilder errorResponseBuilder) throws OAuth2AuthorizationRequestValidationException {
        // A missing response type is rejected with the unsupported response type error and the
        // text "Missing response type".
        if (requestedResponseType.isEmpty()) {
            logger.warn(OAuth2LogTypes.OAUTH2_MESSAGE, "Invalid OAuth 2.0 request: missing response type.");
            throw new OAuth2AuthorizationRequestValidationException(AuthorizationErrorResult.errorResult(
                    errorResponseBuilder.buildResponse(OAuth2Error.UNSUPPORTED_RESPONSE_TYPE, "Missing response type")
            ));
        }
        // A response type that is present but does not imply the code flow is rejected, with its
        // value quoted by logSafeQuote in both the log and the error description.
        if (!requestedResponseType.get().impliesCodeFlow()) {
            logger.warn(OAuth2LogTypes.OAUTH2_MESSAGE, "Invalid OAuth 2.0 request: Invalid response type: "
                    + LogUtil.logSafeQuote(requestedResponseType.get().responseType()));
            throw new OAuth2AuthorizationRequestValidationException(AuthorizationErrorResult.errorResult(
                    errorResponseBuilder.buildResponse(OAuth2Error.UNSUPPORTED_RESPONSE_TYPE, "Invalid response type: "
                            + LogUtil.logSafeQuote(requestedResponseType.get().responseType()))
            ));
        }
        return requestedResponseType.get();
    }

    @VisibleForTesting
    OAuth2ResponseMode validateResponseMode(Optional<OAuth2RequestedResponseMode> requestedResponseMode,
            OAuth2ErrorResponseBuilder errorResponseBuilder) throws OAuth2AuthorizationRequestValidationException {
        // An absent mode is accepted; only an explicitly requested mode other than query string is
        // rejected.
        if (requestedResponseMode.isPresent() && !OAuth2RequestedResponseMode.QUERY_STRING.equals(requestedResponseMode.get())) {
            logger.warn(OAuth2LogTypes.OAUTH2_MESSAGE, "Invalid OAuth 2.0 request: Unsupported response mode: "
                    + LogUtil.logSafeQuote(requestedResponseMode.get().value()));
            throw new OAuth2AuthorizationRequestValidationException(AuthorizationErrorResult.errorResult(
                    errorResponseBuilder.buildResponse(OAuth2Error.UNSUPPORTED_RESPONSE_MODE,
                            "Unsupported response mode: " + LogUtil.logSafeQuote(requestedResponseMode.get().value()))
            ));
        }
        // Both accepted cases return query string, so an absent mode defaults to it.
        return OAuth2ResponseMode.QUERY_STRING;
    }

    private static ELogger getLogger(Provider<IntegrationLoggerFactory> loggerFactory) {
        return loggerFactory.get().create(OAuth2AuthorizationCodeRequestValidatorImpl.class);
    }
}
