/*
 * Verifies an OAuth 2.0 client authentication payload and reports the outcome as factor-use and
 * login events. authorize first picks the first enforced method that matches the payload's method.
 * If none matches, it reports a failure and returns empty without calling the verifier. Otherwise
 * the verifier decides, and success or failure is reported with the authentication factor mapped
 * from the method. The NONE method is never reported, and a method with no mapped factor is only
 * logged.
 */
package com.taldezo.iam.oauth2.application.service.authentication;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.authentication.factor.AuthenticationFactor;
import com.taldezo.iam.common.domain.model.authentication.factor.AuthenticationFactorConverter;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactor;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2AuthClientId;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthentication;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationPayload;
import com.taldezo.iam.oauth2.api.domain.model.clientauthentication.OAuth2ClientAuthenticationVerificationMethod;
import com.taldezo.iam.oauth2.api.domain.service.clientauthentication.OAuth2ClientAuthenticationVerifier;
import com.taldezo.iam.oauth2.domain.model.clientauthentication.method.KnownClientAuthenticationMethod;
import com.taldezo.iam.oauth2.domain.service.clientauthentication.OAuth2ClientAuthenticationService;
import com.taldezo.iam.oauth2.domain.service.reporting.OAuth2ReportingService;
import com.taldezo.iam.reporting.api.domain.model.data.AuthnFactor;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Default application service which verifies OAuth 2.0 client authentications and reports the results.
 *
 * @param <T> The type of client authentication payload handled by the service.
 */
@RequiredArgsConstructor
public final class DefaultOAuth2ClientAuthenticationService<T extends OAuth2ClientAuthenticationPayload>
		implements OAuth2ClientAuthenticationService<T> {

	private static final ELogger LOG = ELoggerFactory.getLogger(DefaultOAuth2ClientAuthenticationService.class);

	/**
	 * Both client-secret methods map to the password factor. Lookups use the method object's
	 * equals, so an enforced method that is not one of these four keys has no factor and cannot be
	 * reported.
	 */
	private static final Map<? extends OAuth2ClientAuthenticationVerificationMethod, AuthenticationFactor> KNOWN_METHOD_TO_AUTH_FACTOR = Map.of(
			KnownClientAuthenticationMethod.BASIC_AUTH_CLIENT_SECRET, KnownAuthenticationFactor.PASSWORD,
			KnownClientAuthenticationMethod.POST_PARAMETERS_CLIENT_SECRET, KnownAuthenticationFactor.PASSWORD,
			KnownClientAuthenticationMethod.MTLS_CERTIFICATE, KnownAuthenticationFactor.CERTIFICATE,
			KnownClientAuthenticationMethod.PRIVATE_KEY_JWT, KnownAuthenticationFactor.TOKEN);

	@NonNull
	private final OAuth2ClientAuthenticationVerifier<T> verifier;
	@NonNull
	private final List<? extends OAuth2ClientAuthenticationVerificationMethod> enforcedMethods;
	@NonNull
	private final OAuth2ReportingService reportingService;

	@Override
	public Optional<OAuth2ClientAuthentication> authorize(T authenticationPayload) {
		// The order of enforcedMethods matters because the first matching method wins and is the
		// one charged with a failure. An empty list rejects every payload here.
		Optional<? extends OAuth2ClientAuthenticationVerificationMethod> verifiedMethod = enforcedMethods.stream()
				.filter(method -> method.matches(authenticationPayload.method()))
				.findFirst();

		if (verifiedMethod.isEmpty()) {
			// No enforced method matched, so the failure is charged to the first enforced method
			// that has a known factor. Falling back to the first enforced method lets report skip
			// it if it is NONE or log it as unknown. With an empty enforcedMethods list nothing is
			// reported.
			firstReportableEnforcedMethod().or(this::firstEnforcedMethod)
					.ifPresent(method -> report(authnFactor -> reportFailure(authenticationPayload.clientId(), authnFactor), method));
			return Optional.empty();
		}

		Optional<OAuth2ClientAuthentication> result = verifier.verify(authenticationPayload);

		if (result.isPresent()) {
			OAuth2ClientAuthenticationPayload payload = result.get()
					.getPayload();
			// Success is reported with the method of the payload returned by the verifier, not the
			// matched enforced method. Checking the matched method first keeps unauthenticated
			// (NONE) clients out of the success events.
			if (!verifiedMethod.get()
					.matches(KnownClientAuthenticationMethod.NONE)) {
				report(authnFactor -> reportSuccess(payload.clientId(), authnFactor), payload.method());
			}
		} else {
			report(authnFactor -> reportFailure(authenticationPayload.clientId(), authnFactor), verifiedMethod.get());
		}

		return result;
	}

	/**
	 * @return the first of the {@link #enforcedMethods enforced methods} that has a known authentication factor,
	 *         otherwise {@link Optional#empty()}.
	 */
	private Optional<OAuth2ClientAuthenticationVerificationMethod> firstReportableEnforcedMethod() {
		return enforcedMethods.stream()
				.filter(KNOWN_METHOD_TO_AUTH_FACTOR::containsKey)
				.findFirst()
				.map(Function.identity());
	}

	/**
	 * @return the first of the {@link #enforcedMethods enforced methods}, if any.
	 */
	private Optional<OAuth2ClientAuthenticationVerificationMethod> firstEnforcedMethod() {
		return enforcedMethods.stream()
				.findFirst()
				.map(Function.identity());
	}

	/**
	 * A failure without a client id still counts the factor use, just not against a client. A
	 * login failure is reported in both cases.
	 */
	private void reportFailure(Optional<OAuth2AuthClientId> clientId, AuthnFactor authnFactor) {
		clientId.map(id -> OAuth2ClientId.oAuth2ClientId(id.id()))
				.ifPresentOrElse(id -> reportingService.reportFactorUseFailure(id, authnFactor),
						() -> reportingService.reportFactorUseFailure(authnFactor));
		reportingService.reportLoginFailure();
	}

	/**
	 * orElseThrow throws NoSuchElementException if the verified payload has no client id, so
	 * success reporting relies on the verifier returning authentications that carry one.
	 */
	private void reportSuccess(Optional<OAuth2AuthClientId> clientId, AuthnFactor authnFactor) {
		reportingService.reportFactorUseSuccess(OAuth2ClientId.oAuth2ClientId(clientId.orElseThrow()
				.id()), authnFactor);
		reportingService.reportLoginSuccess();
	}

	/**
	 * Every report passes through here. NONE is skipped entirely. A method missing from
	 * KNOWN_METHOD_TO_AUTH_FACTOR is only logged at info level, so neither factor nor login events
	 * are emitted for it.
	 */
	private static void report(Consumer<AuthnFactor> report, OAuth2ClientAuthenticationVerificationMethod method) {
		if (method.matches(KnownClientAuthenticationMethod.NONE)) {
			return;
		}

		Optional.ofNullable(KNOWN_METHOD_TO_AUTH_FACTOR.get(method))
				.ifPresentOrElse(factor -> report.accept(AuthenticationFactorConverter.convertFactor(factor)),
						() -> LOG.info(String.format("Unable to report for unknown OAuth 2.0 authentication verification method (class: %s).", LogUtil.quote(method.getClass()))));
	}
}
