/*
 * Maps a password authentication result to an authentication step result. It checks lock, then
 * validity, then password correctness. Each failure writes its reason to the helpdesk log under
 * the known user's id. A locked or invalid user fails outright, while a wrong password yields a
 * retryable failure.
 */
package com.taldezo.iam.authentication.domain.service.password;

import com.taldezo.iam.authentication.api.domain.model.error.UserValidityError;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.password.PasswordAuthenticationResult;
import com.taldezo.iam.common.domain.model.password.PasswordCheckFailure;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;
import lombok.NonNull;

/**
 * Factory that constructs an {@link AuthenticationStepResultBuilder} from a {@link PasswordAuthenticationResult}.
 *
 */
public final class PasswordAuthenticationStepResultFactoryImpl implements PasswordAuthenticationStepResultFactory {

	private static final ELogger LOG = ELoggerFactory.getLogger(PasswordAuthenticationStepResultFactoryImpl.class);

	private final Provider<AuthenticationStepResultFactory> stepResultFactory;

	private final Provider<HelpdeskLogger> helpdeskLogger;

	/**
	 * The {@link StepError} to be used when password does not match.
	 */
	private final Provider<StepError> stepError;

	/**
	 * The {@link StepAction} to be used when password does not match.
	 */
	private final Provider<StepAction> stepAction;

	private final Provider<PrincipalInfo> principalInfo;

	@Inject
	@Builder
	public PasswordAuthenticationStepResultFactoryImpl(@NonNull Provider<AuthenticationStepResultFactory> stepResultFactory,
			@NonNull Provider<HelpdeskLogger> helpdeskLogger, @NonNull Provider<StepError> stepError,
			@NonNull Provider<StepAction> stepAction, @NonNull Provider<PrincipalInfo> principalInfo) {
		this.stepResultFactory = stepResultFactory;
		this.helpdeskLogger = helpdeskLogger;
		this.stepError = stepError;
		this.stepAction = stepAction;
		this.principalInfo = principalInfo;
	}

	@Override
	public AuthenticationStepResultBuilder createFromResult(PasswordAuthenticationResult result) {

		// Checked first, so a user who is locked and also invalid or mistyped is reported as
		// locked.
		if (result.isUserLocked()) {
			// The failure's own description is preferred; the literal text applies only when the
			// result carries no failure.
			String reason = result.getPasswordCheckFailure().map(PasswordCheckFailure::getDescription).orElse("the user is locked");
			// userId() throws FailureException when no identity is known, so every failure branch
			// needs a known principal.
			helpdeskLogger.get().log(userId(), "Password check failed because " + reason + ".");
			return stepResultFactory.get().fail(UserValidityError.USER_LOCKED);
		}

		if (result.isUserInvalid()) {
			String reason = result.getPasswordCheckFailure().map(PasswordCheckFailure::getDescription)
					.orElse("the user is not valid");
			helpdeskLogger.get().log(userId(), "Password check failed because " + reason + ".");
			return stepResultFactory.get().fail(UserValidityError.USER_INVALID);
		}

		if (!result.isPasswordCorrect()) {
			String reason = result.getPasswordCheckFailure().map(PasswordCheckFailure::getDescription)
					.orElse("the password is not correct");
			helpdeskLogger.get().log(userId(), "Password check failed because " + reason + ".");
			// A decryption failure replaces the configured error, but the same retry action is
			// still used.
			StepError error = result.isFailedDecrpytion() ? GenericStepError.DECRYPTION_FAILED : stepError.get();
			return stepResultFactory.get().failRetry(error, stepAction.get());
		}

		// Reached only when the user is unlocked, valid and the password correct; this path
		// neither logs nor looks up the principal.
		return stepResultFactory.get().success();
	}

	private UserId userId() {
		return knownIdentity().id();
	}

	/**
	 * Throws FailureException when the principal has no known identity.
	 */
	private UserIdentity knownIdentity() {
		return principalInfo.get().getKnownIdentity()
				.orElseThrow(() -> new FailureException("User Identity must be known when mapping flow result"));
	}
}
