/*
 * Flow step that issues a fresh remember-me token for the already identified user and hands its
 * secret to the client as a cookie. initialize reads the known identity from PrincipalInfo, asks
 * the generation service for a token, puts the secret into a cookie from the preconfigured
 * builder, then records the token ID and secret hash in the signing and helpdesk logs. Every
 * collaborator is a Provider, so each is resolved when used rather than at construction. The step
 * fails with FailureException when no identity is known.
 */
package com.taldezo.iam.authentication.domain.model.rememberme;

import com.taldezo.iam.authentication.application.configuration.rememberme.RememberMeTokenGeneratingStepConfig;
import com.taldezo.iam.authentication.domain.service.rememberme.RememberMeTokenGenerationService;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeSecret;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

@LogicForConfig(RememberMeTokenGeneratingStepConfig.class)
public class RememberMeTokenGeneratingStep implements FlowStep {
	private final Provider<RememberMeTokenGenerationService> tokenGenerationService;
	private final Provider<PrincipalInfo> user;
	private final Provider<RememberMeResponse> response;
	/**
	 * Supplies a builder already carrying the shared cookie settings; only the value is set here,
	 * so maxAge and the other attributes come from that configuration.
	 */
	private final Provider<RememberMeCookie.RememberMeCookieBuilder> preconfiguredCookieBuilder;
	private final Provider<HelpdeskLogger> helpdeskLogger;
	private final Provider<SigningLogger> signingLogger;

	@Inject
	public RememberMeTokenGeneratingStep(Provider<RememberMeTokenGenerationService> tokenGenerationService,
	                                     Provider<PrincipalInfo> user,
	                                     Provider<RememberMeResponse> response,
	                                     Provider<RememberMeCookie.RememberMeCookieBuilder> preconfiguredCookieBuilder,
	                                     Provider<HelpdeskLogger> helpdeskLogger,
	                                     Provider<SigningLogger> signingLogger) {
		this.tokenGenerationService = tokenGenerationService;
		this.user = user;
		this.response = response;
		this.preconfiguredCookieBuilder = preconfiguredCookieBuilder;
		this.helpdeskLogger = helpdeskLogger;
		this.signingLogger = signingLogger;
	}

	public StepResult initialize() {
		// A missing identity aborts the step before createToken is called.
		RememberMeTokenResult result = tokenGenerationService
				.get()
				.createToken(userId().orElseThrow(() -> new FailureException("No known user identity")));

		// logGeneratedToken looks the identity up again and calls orElseThrow without a message,
		// relying on the check above.
		setRememberMeCookieInResponse(result.secret());
		logGeneratedToken(result);

		return stepResultFactory().success().build();
	}

	private void setRememberMeCookieInResponse(RememberMeSecret secret) {
		// The secret is base64Url-encoded for the cookie value; unlike the renewed cookies in the
		// identifying step, no maxAge is set here.
		RememberMeCookie cookie = preconfiguredCookieBuilder.get()
		                                                    .value(secret.base64Url())
		                                                    .build();
		response.get().addRememberMeCookie(cookie);
	}

	private void logGeneratedToken(RememberMeTokenResult result) {
		UserId userId = userId().orElseThrow();
		String message = String.format(
				"Issued new Remember-Me cookie for user %s with ID %s and hash %s",
				LogUtil.logSafeQuote(userId),
				LogUtil.quote(result.token().getId()),
				LogUtil.quote(result.secret().hash()));
		// The same message goes to both logs; it carries the secret's hash, not the secret itself.
		signingLogger.get().log(message);
		helpdeskLogger.get().log(userId, message);
	}

	private Optional<UserId> userId() {
		return user.get().getKnownIdentity().map(UserIdentity::id);
	}

	public String getDescription() {
		return "Remember-Me Token Generating Step";
	}
}
