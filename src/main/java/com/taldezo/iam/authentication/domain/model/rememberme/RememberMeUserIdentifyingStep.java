/*
 * Identifies a user from a remember-me cookie during authentication. initialize prefers a JSP
 * secret: it deletes that cookie, verifies the JSP token, identifies its owner and replaces it
 * with a newly created token. Otherwise it verifies the current secret, identifies the owner,
 * renews the token and sends the new secret in a cookie that expires at the token's first use plus
 * the configured lifetime. Verification failures and most identification failures yield a skip
 * result; a concurrent-access failure is converted into its own result. Successes are logged to
 * the signing and helpdesk loggers and carry the user identity as internal result data.
 */
package com.taldezo.iam.authentication.domain.model.rememberme;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResult;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResultConverter;
import com.taldezo.iam.authentication.application.configuration.rememberme.RememberMeUserIdentifyingStepConfig;
import com.taldezo.iam.authentication.domain.service.rememberme.RememberMeTokenGenerationService;
import com.taldezo.iam.authentication.domain.service.rememberme.RememberMeTokenVerificationService;
import com.taldezo.iam.authentication.impl.domain.model.authentication.UserIdentificationResultData;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.authmethod.AuthenticationMethod;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.core.domain.model.authentication.factor.KnownAuthenticationFactorDetail;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeSecret;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeSecretHash;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeToken;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeTokenLifetime;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeTokenRepository;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

@LogicForConfig(RememberMeUserIdentifyingStepConfig.class)
public final class RememberMeUserIdentifyingStep
		implements AuthenticationFlowStep, IdentityProvidingFlowStep {
	private static final ELogger LOG = ELoggerFactory.getLogger(RememberMeUserIdentifyingStep.class);

	private final RememberMeTokenVerificationService tokenVerificationService;
	private final RememberMeTokenGenerationService tokenGenerationService;
	/**
	 * Request and response are Providers resolved on every use, while the services, repository and
	 * loggers are injected directly.
	 */
	private final Provider<RememberMeRequest> request;
	private final Provider<RememberMeResponse> response;
	private final RememberMeTokenRepository tokenRepository;
	private final Provider<RememberMeCookie.RememberMeCookieBuilder> preconfiguredCookieBuilder;
	private final RememberMeTokenLifetime tokenLifetime;
	private final SigningLogger signingLogger;
	private final HelpdeskLogger helpdeskLogger;
	private final TimeProvider time;
	private final AuthenticationMethod authMethod;

	@Inject
	public RememberMeUserIdentifyingStep(RememberMeTokenVerificationService tokenVerificationService,
	                                     RememberMeTokenGenerationService tokenGenerationService,
	                                     Provider<RememberMeRequest> request,
	                                     Provider<RememberMeResponse> response,
	                                     RememberMeTokenRepository tokenRepository,
	                                     Provider<RememberMeCookie.RememberMeCookieBuilder> preconfiguredCookieBuilder,
	                                     RememberMeTokenLifetime tokenLifetime,
	                                     SigningLogger signingLogger,
	                                     HelpdeskLogger helpdeskLogger,
	                                     TimeProvider time, AuthenticationMethod authMethod) {
		this.tokenVerificationService = tokenVerificationService;
		this.tokenGenerationService = tokenGenerationService;
		this.request = request;
		this.response = response;
		this.tokenRepository = tokenRepository;
		this.preconfiguredCookieBuilder = preconfiguredCookieBuilder;
		this.tokenLifetime = tokenLifetime;
		this.signingLogger = signingLogger;
		this.helpdeskLogger = helpdeskLogger;
		this.time = time;
		this.authMethod = authMethod;
	}

	@Override
	public AuthenticationStepResult initialize() {
		// A JSP secret takes precedence; when both cookies are present, the current-format secret
		// is not examined in this call.
		Optional<RememberMeJspSecret> jspSecret = request.get().findRememberMeJspSecret();
		if (jspSecret.isPresent()) {
			return verifyAndMigrateJspRememberMeToken(jspSecret.get());
		}
		return findAndVerifyFlowRememberMeSecret();
	}

	private AuthenticationStepResult findAndVerifyFlowRememberMeSecret() {
		Optional<RememberMeSecret> optionalSecret = request.get().findRememberMeSecret();
		// No cookie means nothing to verify, so the step is skipped rather than failed.
		if (optionalSecret.isEmpty()) {
			LOG.debug(String.format("No Remember-Me cookie found in request. Skipping '%s'.", getDescription()));
			return skip();
		}
		RememberMeSecret secret = optionalSecret.get();
		return verifyRememberMeSecret(secret);
	}

	private AuthenticationStepResult verifyRememberMeSecret(RememberMeSecret secret) {
		Result<RememberMeToken, RememberMeTokenVerificationService.RememberMeVerificationFailure> result =
				tokenVerificationService.verifyToken(secret);

		// handleFailedTokenVerification also deletes the cookie, and for an expired token deletes
		// the stored token; any other failure kind throws instead of reaching the skip.
		if (result.isFailure()) {
			handleFailedTokenVerification(result.getFailure(), secret.hash());
			signingLogger.log(
					"Skipping '%s' due to invalid Remember-Me token with hash %s.",
					getDescription(), LogUtil.logSafeQuote(secret.hash().toString()));
			return skip();
		}

		RememberMeToken token = result.get();

		// Identification uses the user ID stored on the token, not anything taken from the
		// request.
		var identificationResult = tokenVerificationService.identifyTokenOwner(token.iamUserId());

		if (identificationResult.isFailure()) {
			var identificationFailure = identificationResult.getFailure().orElseThrow();
			// CONCURRENT_ACCESS is returned as a converted result rather than a skip; every other
			// identification error falls through to a skip.
			if (IdentificationResult.IdentificationFailure.IdentificationError.CONCURRENT_ACCESS
					.equals(identificationFailure.error())) {
				LOG.info("Concurrent access during Remember-Me token verification.");
				return IdentificationResultConverter
						.convertToAuthStepResult(identificationFailure, stepResultFactory()).build();
			}
			// The cookie is left in place here, unlike after a verification failure.
			return identificationFailedAndSkipStep(token.iamUserId());
		}

		// Read before renewToken so the log can report the hash the client presented alongside the
		// new one.
		RememberMeSecretHash oldTokenHash = token.secretHash();
		RememberMeTokenResult tokenResult = tokenGenerationService.renewToken(token);

		// Success is only returned after the renewed cookie has been added to the response.
		response.get().addRememberMeCookie(renewedCookie(tokenResult.token(), tokenResult.secret()));

		return identificationSuccess(identificationResult, oldTokenHash, tokenResult.token());
	}

	/**
	 * Verifies a JSP Remember-Me token and migrates it to a new Remember-Me token.
	 */
	private AuthenticationStepResult verifyAndMigrateJspRememberMeToken(RememberMeJspSecret secret) {
		// The JSP cookie is removed first, so it is gone on every outcome below that returns
		// normally.
		response.get().deleteJspRememberMeCookie();

		Optional<RememberMeJspToken> result = tokenVerificationService.verifyJspToken(secret);
		// An invalid JSP token only skips; unlike current tokens, there is no expiry branch or
		// repository cleanup here.
		if (result.isEmpty()) {
			signingLogger.log("Skipping '%s' due to invalid JSP Remember-Me token.", getDescription());
			return skip();
		}

		RememberMeJspToken token = result.get();
		UserId userId = token.iamUserId();

		var identificationResult = tokenVerificationService.identifyTokenOwner(token.iamUserId());

		if (identificationResult.isFailure()) {
			return identificationFailedAndSkipStep(userId);
		}

		// Migration creates a new token with createToken rather than renewToken, since
		// verifyJspToken yields a RememberMeJspToken, not a RememberMeToken.
		RememberMeTokenResult newTokenResult = tokenGenerationService.createToken(userId);

		// Logged before the cookie is set; identificationFromJspSuccess logs again with the new
		// token ID and hash.
		log(userId, String.format("Remember-Me token migration for user %s successful.", LogUtil.logSafeQuote(userId)));

		response.get().addRememberMeCookie(renewedCookie(newTokenResult.token(), newTokenResult.secret()));

		return identificationFromJspSuccess(identificationResult, newTokenResult.token());
	}


	/**
	 * Builds the cookie for a renewed or migrated token. Example: lifetime 30 days and first use
	 * 10 days ago put expiresAt 20 days ahead, so maxAge is 1,728,000 seconds.
	 */
	private RememberMeCookie renewedCookie(RememberMeToken token, RememberMeSecret newSecret) {
		// Cookie expires relative to the first usage of this token:
		Instant expiresAt = token.firstUsedAt().plus(tokenLifetime.lifetime());
		return preconfiguredCookieBuilder.get()
		                                 .maxAge((int) Duration.between(time.getCurrentInstant(), expiresAt).toSeconds())
		                                 .value(newSecret.base64Url())
		                                 .build();
	}

	private void handleFailedTokenVerification(RememberMeTokenVerificationService.RememberMeVerificationFailure failure,
	                                           RememberMeSecretHash hash) {
		// Only the not-found and expired cases are handled; any other failure kind throws
		// FailureException before the cookie is deleted.
		switch (failure) {
			case REMEMBER_ME_TOKEN_NOT_FOUND:
				LOG.debug(String.format("Retrieved unknown Remember-Me token hash: %s", hash.toString()));
				break;
			case REMEMBER_ME_TOKEN_EXPIRED:
				LOG.debug(String.format("Retrieved expired Remember-Me token hash: %s", hash.toString()));
				// Expired tokens are removed from storage by hash; an unknown hash has nothing to
				// remove.
				tokenRepository.deleteBy(hash);
				break;
			default:
				throw new FailureException("Unexpected token verification failure: " + failure);
		}
		// Reached for both handled cases, so the client stops sending a cookie that cannot verify.
		response.get().deleteRememberMeCookie();
	}

	private AuthenticationStepResult identificationFailedAndSkipStep(UserId userId) {
		log(userId, String.format("Identification of user %s failed.", LogUtil.logSafeQuote(userId)));
		return skip();
	}

	/**
	 * Logs the token ID with old and new hashes, then returns success carrying the identity as
	 * internal result data.
	 */
	private AuthenticationStepResult identificationSuccess(
			IdentificationResult identificationResult,
			RememberMeSecretHash oldTokenHash,
			RememberMeToken renewedToken) {
		// The identity is expected here because callers only reach this method after isFailure
		// returned false.
		UserIdentity userIdentity = identificationResult.getUserIdentity().orElseThrow();
		log(userIdentity.id(), String.format(
				"User %s successfully identified and renewed Remember-Me token with ID %s and old hash %s to"
						+ " new hash %s",
				LogUtil.logSafeQuote(userIdentity.id()), LogUtil.quote(renewedToken.getId()),
				LogUtil.quote(oldTokenHash), LogUtil.quote(renewedToken.secretHash())));
		return stepResultFactory().success()
		                          .internalResultData(new UserIdentificationResultData(userIdentity))
		                          .build();
	}

	private AuthenticationStepResult identificationFromJspSuccess(
			IdentificationResult identificationResult,
			RememberMeToken renewedToken) {
		UserIdentity userIdentity = identificationResult.getUserIdentity().orElseThrow();
		log(userIdentity.id(), String.format(
				"User %s successfully identified and renewed JSP Remember-Me token to new token with ID %s and hash %s",
				LogUtil.logSafeQuote(userIdentity.id()), LogUtil.quote(renewedToken.getId()),
				LogUtil.quote(renewedToken.secretHash())));
		return stepResultFactory().success()
		                          .internalResultData(new UserIdentificationResultData(userIdentity))
		                          .build();
	}

	/**
	 * Skip results carry the TOKEN_REMEMBER_ME factor detail through stepResultFactory.
	 */
	private AuthenticationStepResult skip() {
		return stepResultFactory().skip().build();
	}

	/**
	 * Writes the same message to the signing log and to the helpdesk log, keyed there by the raw
	 * user ID value.
	 */
	private void log(UserId userId, String message) {
		signingLogger.log(message);
		helpdeskLogger.log(userId.getValue(), message);
	}

	@Override
	public AuthenticationStepResultFactory stepResultFactory() {
		// Every result of this step, whether success, skip or converted failure, is built from
		// this factory with the remember-me token factor detail.
		return AuthenticationStepResultFactory.forFactorDetail(KnownAuthenticationFactorDetail.TOKEN_REMEMBER_ME);
	}

	@Override
	public AuthenticationMethod getAuthenticationMethod() {
		return authMethod;
	}

	public String getDescription() {
		return "Remember-Me User Identifying Step";
	}
}
