/*
 * Validates an OpenID Connect authentication request for the authorization code and hybrid flows
 * and turns it into OIDC request attributes or an error result. validate passes the request to the
 * shared code-request validator, with validateResponseTypeAndMode as the callback that checks
 * response type and mode. If that succeeds, an error response builder is made from the accepted
 * redirect URI, state and response mode, and the OIDC-specific checks run: the 'request' parameter
 * is rejected, then prompt values are checked against the consent configuration. Each check
 * reports failure by throwing OAuth2AuthorizationRequestValidationException, which validate
 * catches and turns into a failed Result. Dependencies are held as Providers and resolved with
 * get() at each use.
 */
package com.taldezo.iam.oauth2.domain.service.codegrant;

import static com.taldezo.iam.base.misc.log.LogUtil.logSafeQuote;
import static com.taldezo.iam.oauth2.domain.model.AuthorizationErrorResult.errorResult;
import static com.taldezo.iam.oauth2.domain.model.logging.OAuth2LogTypes.OAUTH2_MESSAGE;
import static com.taldezo.iam.oauth2.domain.model.response.OAuth2ErrorResponseBuilder.errorResponseBuilder;
import static com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error.CONSENT_REQUIRED;
import static com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error.INVALID_REQUEST;
import static com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error.REQUEST_NOT_SUPPORTED;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ConsentConfig;
import com.taldezo.iam.oauth2.domain.model.AuthorizationErrorResult;
import com.taldezo.iam.oauth2.domain.model.OAuth2RequestedResponseMode;
import com.taldezo.iam.oauth2.domain.model.OAuth2ResponseMode;
import com.taldezo.iam.oauth2.domain.model.authorization.OAuth2ResponseType;
import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2AuthorizationRequestAttributes;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIdConnectAuthenticationRequest;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIdConnectAuthenticationRequestAttributes;
import com.taldezo.iam.oauth2.domain.model.codegrant.PromptValue;
import com.taldezo.iam.oauth2.domain.model.logger.IntegrationLoggerFactory;
import com.taldezo.iam.oauth2.domain.model.response.OAuth2ErrorResponseBuilder;
import com.taldezo.iam.oauth2.domain.model.settings.HybridFlowSettings;
import com.taldezo.iam.oauth2.domain.model.settings.OpenIdConnectAuthorizationCodeGrantSettings;
import com.taldezo.iam.oauth2.domain.model.validation.OAuth2Error;
import com.taldezo.iam.oauth2.domain.service.OpenIdProviderUserAgentStateService;
import com.taldezo.iam.oauth2.domain.service.codegrant.ResponseModeAndTypeValidator.ValidatedResponseModeAndType;
import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class OpenIdConnectAuthenticationRequestValidatorImpl implements OpenIdConnectAuthenticationCodeRequestValidator {

	private final Provider<CommonAuthorizationCodeRequestValidator> commonAuthorizationCodeRequestValidator;
	/**
	 * Present means consent is configured, empty means 'No Consent'; prompt=none is refused when
	 * present and prompt=consent is refused when empty.
	 */
	private final Provider<Optional<OAuth2ConsentConfig>> consentConfig;
	private final Provider<OpenIdProviderUserAgentStateService> sessionStateService;
	private final Provider<OpenIdConnectAuthorizationCodeGrantSettings> settings;
	private final ELogger logger;

	@Inject
	public OpenIdConnectAuthenticationRequestValidatorImpl(Provider<IntegrationLoggerFactory> loggerFactory,
			Provider<CommonAuthorizationCodeRequestValidator> oauth2RequestValidator,
			Provider<Optional<OAuth2ConsentConfig>> consentConfig,
			Provider<OpenIdProviderUserAgentStateService> sessionStateService,
			Provider<OpenIdConnectAuthorizationCodeGrantSettings> settings) {
		this.commonAuthorizationCodeRequestValidator = oauth2RequestValidator;
		this.consentConfig = consentConfig;
		this.sessionStateService = sessionStateService;
		this.settings = settings;

		// Unlike the other dependencies, the logger is resolved once, at construction.
		logger = getLogger(loggerFactory);
	}

	@Override
	public Result<OpenIdConnectAuthenticationRequestAttributes, AuthorizationErrorResult> validate(
			OpenIdConnectAuthenticationRequest request) {
		try {
			// Response type and mode checks are delegated back through the
			// validateResponseTypeAndMode callback; a failed result is passed on as is, and none
			// of the OIDC checks below run.
			Result<OAuth2AuthorizationRequestAttributes, AuthorizationErrorResult> result = commonAuthorizationCodeRequestValidator.get()
					.validate(request, this::validateResponseTypeAndMode);
			if (result.isFailure()) {
				return Result.failure(result.getFailure());
			}

			// Built only after common validation succeeds, because it needs that result's
			// effective redirect URI, state and response mode; every error raised by the later
			// checks therefore carries those values.
			OAuth2ErrorResponseBuilder errorResponseBuilder = errorResponseBuilder(sessionStateService.get().state(),
					request.getClientId(),
					result.get().effectiveRedirectUri(),
					result.get().state(),
					result.get().responseMode());

			// Runs before the prompt check, so a request that has both a request object and a bad
			// prompt is reported as request_not_supported.
			validateRequestObject(request, errorResponseBuilder);

			List<PromptValue> promptValues = validatePrompt(request, errorResponseBuilder);

			return Result.result(new OpenIdConnectAuthenticationRequestAttributes(result.get(),
					request.getAcr(),
					request.getNonce(),
					promptValues,
					request.getLoginHint(),
					request.getMaxAge()));

		} catch (OAuth2AuthorizationRequestValidationException e) {
			// If the exception's error result has an error redirect, it is wrapped as the failure;
			// otherwise the failure is an error result without a redirect.
			return Result.failure(e.getErrorResult()
					.getErrorRedirect()
					.map(AuthorizationErrorResult::errorResult)
					.orElse(AuthorizationErrorResult.errorResult()));
		}
	}

	private void validateRequestObject(OpenIdConnectAuthenticationRequest request,
			OAuth2ErrorResponseBuilder errorResponseBuilder) throws OAuth2AuthorizationRequestValidationException {
		// Any request object is refused outright with request_not_supported; it is never parsed.
		if (request.hasRequestObject()) {
			final String errorMessage = "Invalid OIDC Authentication Code Request: 'request' parameter is not supported";
			logger.info(OAUTH2_MESSAGE, errorMessage);
			throw new OAuth2AuthorizationRequestValidationException(
					errorResult(errorResponseBuilder.buildResponse(REQUEST_NOT_SUPPORTED, "'request' parameter is not supported")));
		}
	}

	private List<PromptValue> validatePrompt(OpenIdConnectAuthenticationRequest request,
			OAuth2ErrorResponseBuilder errorResponseBuilder) throws OAuth2AuthorizationRequestValidationException {
		List<String> prompts = request.getPrompts();
		if (prompts.isEmpty()) {
			// With no prompt values, none of the prompt checks apply and the attributes get an
			// empty list.
			return Collections.emptyList(); // explicitly no prompt parameter
		}
		// All raw values must be supported before the none and consent rules run, so ["none", "x"]
		// with an unsupported "x" fails as invalid_request rather than consent_required.
		List<PromptValue> promptValues = validatePromptParamIsValid(errorResponseBuilder, prompts);
		validatePromptParamNone(errorResponseBuilder, promptValues);
		validatePromptParamConsent(errorResponseBuilder, promptValues);
		return promptValues;
	}

	private List<PromptValue> validatePromptParamIsValid(OAuth2ErrorResponseBuilder errorResponseBuilder, List<String> prompts)
			throws OAuth2AuthorizationRequestValidationException {
		// The message lists every supported value and is built even when validation passes.
		String invalidPromptErrorMessage =
				"Invalid OIDC Authentication Code Request: Prompt contains invalid values. Only " + allowedPromptValues()
						+ " are allowed.";
		if (!prompts.stream().allMatch(PromptValue::isSupported)) {
			logger.info(OAUTH2_MESSAGE, invalidPromptErrorMessage);
			throw new OAuth2AuthorizationRequestValidationException(
					errorResult(errorResponseBuilder.buildResponse(INVALID_REQUEST,
							invalidPromptErrorMessage)));
		}
		// fromString is only reached once every string has passed isSupported.
		return prompts.stream().map(PromptValue::fromString).toList();
	}

	private void validatePromptParamNone(OAuth2ErrorResponseBuilder errorResponseBuilder, List<PromptValue> prompts)
			throws OAuth2AuthorizationRequestValidationException {
		if (prompts.contains(PromptValue.NONE)) {
			String errorMessage = "Invalid OIDC Authentication Code Request: Client suppressed user interaction (prompt="
					+ PromptValue.NONE.getParamValue() + "), but consent is required.";
			// The presence of a consent configuration is enough to refuse prompt=none; without
			// one, prompt=none passes.
			if (consentConfig.get().isPresent()) {
				logger.info(OAUTH2_MESSAGE, errorMessage);
				throw new OAuth2AuthorizationRequestValidationException(
						errorResult(errorResponseBuilder.buildResponse(CONSENT_REQUIRED, errorMessage)));
			}
		}
	}

	private void validatePromptParamConsent(OAuth2ErrorResponseBuilder errorResponseBuilder, List<PromptValue> prompts)
			throws OAuth2AuthorizationRequestValidationException {
		String noConsentRequiredPromptErrorMessage = "Invalid OIDC Authentication Code Request: Client enforced consent page (prompt="
				+ PromptValue.CONSENT
				+ "), but 'No Consent' is configured.";
		// prompt=consent needs a consent configuration; with 'No Consent' it fails with
		// consent_required.
		if (prompts.contains(PromptValue.CONSENT) && consentConfig.get().isEmpty()) {
			logger.info(OAUTH2_MESSAGE, noConsentRequiredPromptErrorMessage);
			throw new OAuth2AuthorizationRequestValidationException(errorResult(
					errorResponseBuilder.buildResponse(CONSENT_REQUIRED, noConsentRequiredPromptErrorMessage)));
		}
	}

	/**
	 * Quotes each supported parameter value and joins them with commas; two supported values a and
	 * b give "'a', 'b'".
	 */
	private static String allowedPromptValues() {
		return Arrays.stream(PromptValue.values())
				.filter(PromptValue::isSupported)
				.map(PromptValue::getParamValue)
				.map(s -> "'" + s + "'")
				.collect(Collectors.joining(", "));
	}

	@VisibleForTesting
	ValidatedResponseModeAndType validateResponseTypeAndMode(Optional<OAuth2RequestedResponseMode> requestedResponseMode,
			Optional<OAuth2ResponseType> requestedResponseType,
			OAuth2ErrorResponseBuilder errorResponseBuilder) throws OAuth2AuthorizationRequestValidationException {
		// A missing response type is reported as unsupported_response_type, not as
		// invalid_request.
		if (requestedResponseType.isEmpty()) {
			logger.warn(OAUTH2_MESSAGE, "Invalid OIDC Authentication Code request: missing response type.");
			throw new OAuth2AuthorizationRequestValidationException(
					errorResult(errorResponseBuilder.buildResponse(OAuth2Error.UNSUPPORTED_RESPONSE_TYPE,
							"Missing response type")));
		}

		OAuth2ResponseType oAuth2ResponseType = requestedResponseType.get();
		// The hybrid check comes first, so a type for which both predicates are true takes the
		// hybrid path.
		if (oAuth2ResponseType.impliesHybridFlow()) {
			return validateHybridFlowResponseTypeAndMode(oAuth2ResponseType,
					requestedResponseMode,
					errorResponseBuilder);
		}

		if (oAuth2ResponseType.impliesCodeFlow()) {
			return new ValidatedResponseModeAndType(validateAuthCodeFlowResponseMode(requestedResponseMode,
					errorResponseBuilder),
					oAuth2ResponseType);
		}

		// Reached only when the type implies neither flow; the value is passed through
		// logSafeQuote for both the log line and the error description.
		logger.warn(OAUTH2_MESSAGE, "Invalid OIDC Authentication Code request: Invalid response type: "
				+ logSafeQuote(oAuth2ResponseType.responseType()));
		throw new OAuth2AuthorizationRequestValidationException(
				errorResult(errorResponseBuilder.buildResponse(OAuth2Error.UNSUPPORTED_RESPONSE_TYPE,
						("Invalid response type: " + logSafeQuote(oAuth2ResponseType.responseType())))));
	}

	private ValidatedResponseModeAndType validateHybridFlowResponseTypeAndMode(OAuth2ResponseType oAuth2ResponseType,
			Optional<OAuth2RequestedResponseMode> requestedResponseMode,
			OAuth2ErrorResponseBuilder errorResponseBuilder) throws OAuth2AuthorizationRequestValidationException {

		Optional<HybridFlowSettings> hybridFlowSettings = settings.get().getHybridFlowSettings();
		// Absent hybrid settings mean hybrid flow is disabled, so any hybrid response type is
		// refused before its token parts are inspected.
		if (hybridFlowSettings.isEmpty()) {
			// fail fast if hybrid flow settings are missing
			logger.warn(OAUTH2_MESSAGE, "Invalid OIDC Authentication Code request: hybrid flow disabled but response type implies it: "
					+ logSafeQuote(oAuth2ResponseType.responseType()));
			throw new OAuth2AuthorizationRequestValidationException(
					errorResult(errorResponseBuilder.buildResponse(OAuth2Error.UNSUPPORTED_RESPONSE_TYPE,
							"Invalid response type: " + logSafeQuote(oAuth2ResponseType.responseType()))));
		}

		// Checks run in this order: access token, then ID token, then response mode; the first
		// failure is the one reported.
		validateAccessTokenResponseType(oAuth2ResponseType, errorResponseBuilder);
		validateIdTokenResponseType(oAuth2ResponseType, errorResponseBuilder);

		OAuth2ResponseMode validatedResponseMode = validateHybridFlowResponseMode(requestedResponseMode, errorResponseBuilder);

		return new ValidatedResponseModeAndType(validatedResponseMode, oAuth2ResponseType);
	}

	private void validateIdTokenResponseType(OAuth2ResponseType oAuth2ResponseType, OAuth2ErrorResponseBuilder errorResponseBuilder)
			throws OAuth2AuthorizationRequestValidationException {
		// Fails when the response type asks for an ID token but the hybrid settings have no ID
		// token settings.
		if (isIdTokenRequested(oAuth2ResponseType) && !isHybridFlowIdTokenConfigured()) {
			logger.warn(OAUTH2_MESSAGE, "Invalid OIDC Hybrid Flow request: ID token requested but not configured.");
			throw new OAuth2AuthorizationRequestValidationException(
					errorResult(errorResponseBuilder.buildResponse(OAuth2Error.UNSUPPORTED_RESPONSE_TYPE,
							"Invalid response type: " + logSafeQuote(oAuth2ResponseType.responseType()))));
		}
	}

	private OAuth2ResponseMode validateAuthCodeFlowResponseMode(Optional<OAuth2RequestedResponseMode> requestedResponseMode,
			OAuth2ErrorResponseBuilder errorResponseBuilder) throws OAuth2AuthorizationRequestValidationException {
		// With no response_mode given, the code flow defaults to the query string.
		OAuth2RequestedResponseMode responseMode = requestedResponseMode.orElse(OAuth2RequestedResponseMode.QUERY_STRING);
		if (!settings.get().getSupportedResponseModes().isSupportedInAuthCodeFlow(responseMode)) {
			logger.info(OAUTH2_MESSAGE, String.format("Invalid OpenID Connect authorization code flow authorization request: unsupported response mode requested: %s",
					logSafeQuote(responseMode.value())));
			throw new OAuth2AuthorizationRequestValidationException(
					errorResult(errorResponseBuilder.buildResponse(OAuth2Error.UNSUPPORTED_RESPONSE_MODE,
							"Invalid response mode: " + logSafeQuote(responseMode.value()))));
		}
		// Relies on every mode the settings accept for the code flow having a supported
		// equivalent; the hybrid path checks this explicitly instead.
		return responseMode.toSupportedResponseMode().orElseThrow();
	}

	private OAuth2ResponseMode validateHybridFlowResponseMode(Optional<OAuth2RequestedResponseMode> requestedResponseMode,
			OAuth2ErrorResponseBuilder errorResponseBuilder) throws OAuth2AuthorizationRequestValidationException {

		// With no response_mode given, the hybrid flow defaults to fragment.
		OAuth2RequestedResponseMode responseMode = requestedResponseMode.orElse(OAuth2RequestedResponseMode.FRAGMENT);
		// A mode must both be allowed for the hybrid flow by the settings and map to a supported
		// mode; either failing gives unsupported_response_mode.
		if (!settings.get().getSupportedResponseModes().isSupportedInHybridFlow(responseMode)
				|| responseMode.toSupportedResponseMode().isEmpty()) {
			logger.info(OAUTH2_MESSAGE, String.format("Invalid OpenID Connect hybrid flow authorization request: unsupported response mode requested: %s",
					logSafeQuote(responseMode.value())));
			throw new OAuth2AuthorizationRequestValidationException(
					errorResult(errorResponseBuilder.buildResponse(OAuth2Error.UNSUPPORTED_RESPONSE_MODE,
							"Invalid response mode: " + logSafeQuote(responseMode.value()))));
		}
		// Cannot be empty here, since the condition above rejected that case.
		return responseMode.toSupportedResponseMode().orElseThrow();
	}

	/**
	 * Only called after the hybrid settings were found present; if they were empty, this would
	 * return false.
	 */
	private boolean isHybridFlowIdTokenConfigured() {
		return settings.get()
				.getHybridFlowSettings() // hybridFlowSettings ensure existence of hybrid flow settings at this point 
				.flatMap(HybridFlowSettings::getIdTokenSettings)
				.isPresent();
	}

	interface ResponseMode {

		String getValue();
	}

	@Getter
	@AllArgsConstructor(access = AccessLevel.PRIVATE)
	enum SupportedResponseMode implements ResponseMode {

		QUERY("query"),
		FRAGMENT("fragment");

		private final String value;
	}

	private static boolean isIdTokenRequested(OAuth2ResponseType oAuth2ResponseType) {
		return oAuth2ResponseType.requestsIdToken();
	}

	private void validateAccessTokenResponseType(OAuth2ResponseType oAuth2ResponseType, OAuth2ErrorResponseBuilder errorResponseBuilder)
			throws OAuth2AuthorizationRequestValidationException {
		// Fails when the response type asks for an access token but the hybrid settings have no
		// access token settings.
		if (isAccessTokenRequested(oAuth2ResponseType) && !isAccessTokenConfigured()) {
			logger.warn(OAUTH2_MESSAGE, "Invalid OIDC Hybrid Flow request: Access token requested but not configured.");
			throw new OAuth2AuthorizationRequestValidationException(
					errorResult(
							errorResponseBuilder.buildResponse(OAuth2Error.UNSUPPORTED_RESPONSE_TYPE,
									"Invalid response type: " + logSafeQuote(oAuth2ResponseType.responseType()))));
		}
	}

	/**
	 * Same precondition as isHybridFlowIdTokenConfigured: hybrid settings were already checked to
	 * be present.
	 */
	private boolean isAccessTokenConfigured() {
		return settings.get()
				.getHybridFlowSettings() // hybridFlowSettings ensure existence of hybrid flow settings at this point
				.flatMap(HybridFlowSettings::getAccessTokenSettings)
				.isPresent();
	}

	private static boolean isAccessTokenRequested(OAuth2ResponseType oAuth2ResponseType) {
		return oAuth2ResponseType.requestsAccessToken();
	}

	private static ELogger getLogger(Provider<IntegrationLoggerFactory> loggerFactory) {
		return loggerFactory.get().create(OpenIdConnectAuthenticationRequestValidatorImpl.class);
	}
}
