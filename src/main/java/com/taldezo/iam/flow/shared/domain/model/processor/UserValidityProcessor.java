/*
 * Decides at each flow hook whether the flow's user may still continue, and terminates the user
 * session when not. Every validity hook funnels into the no-argument
 * checkPermanentValidityFailure, which first applies the failed-login lock, then tests validity,
 * then tests lock state with two exemptions: representation and configured lock reasons. A
 * returned error becomes either a flow-start failure or a replacement step result. Separately, a
 * flow session that carries a user identity whose principal no longer exists makes the flow throw
 * or fail. Every dependency is fetched through its Provider when used, never kept in a field.
 */
package com.taldezo.iam.flow.shared.domain.model.processor;

import com.taldezo.iam.authentication.api.domain.model.error.UserValidityError;
import com.taldezo.iam.authentication.api.domain.model.step.UserIdentifyingStep;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.authentication.failed.FailedLoginsByAuthMethod;
import com.taldezo.iam.common.api.domain.model.store.user.exception.UserEntityNotFoundException;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.api.domain.model.user.validity.UserValidity;
import com.taldezo.iam.common.domain.model.principal.MaxFailedAttempts;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.model.user.Lockable;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessorFailureResult;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessorResult;
import com.taldezo.iam.flow.api.domain.model.step.AdditionalAttributes;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepResultFactory;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserDependentFlowSession;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionStatus;
import com.taldezo.iam.flow.shared.application.configuration.processor.UserValidityProcessorConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

/**
 * Validates, if user is still valid during flow.
 *
 * <p>
 * If user is permanently invalid, user session will be terminated and flow fails.
 * </p>
 */
@LogicForConfig(UserValidityProcessorConfig.class)
public final class UserValidityProcessor implements FlowProcessor {

	private static final ELogger LOG = ELoggerFactory.getLogger(UserValidityProcessor.class);

	private final Provider<UserPrincipal> userPrincipal;
	private final Provider<UserDependentFlowSession> flowSession;
	private final Provider<MaxFailedAttempts> maxFailedAttempts;
	private final Provider<UserSession> userSession;
	private final Provider<UserValidityProcessorConfig> config;

	@Inject
	public UserValidityProcessor(
			Provider<UserPrincipal> userPrincipal,
			Provider<UserDependentFlowSession> flowSession,
			Provider<MaxFailedAttempts> maxFailedAttempts,
			Provider<UserSession> userSession,
			Provider<UserValidityProcessorConfig> config
	) {
		this.userPrincipal = userPrincipal;
		this.flowSession = flowSession;
		this.maxFailedAttempts = maxFailedAttempts;
		this.userSession = userSession;
		this.config = config;
	}

	@Override
	public Optional<FlowProcessorFailureResult> preFlowStarted() {
		// Runs before the validity check, so a deleted user aborts flow start with an exception
		// rather than a failure result.
		checkUserIdInFlowSessionOnlyForExistingUsers();

		// Only USER_LOCKED failures carry the lockReasonAllowsSelfUnlock attribute; USER_INVALID
		// gets empty attributes.
		return checkPermanentValidityFailure()
				.map(code -> FlowProcessorFailureResult.builder()
						.error(code)
						.additionalAttributes(getFailureResultAdditionalAttributes(code))
						.build());
	}

	@Override
	public FlowProcessorResult preInitializeStep(FlowStep currentStep) {
		return checkPermanentValidityFailure(currentStep.stepResultFactory());
	}

	@Override
	public FlowProcessorResult preStepMethod(FlowStep currentStep, String methodName, Collection<Object> arguments) {
		// checkPermanentValidityFailure returns empty for a nonexistent user, so without this
		// branch a user deleted mid-flow would pass; here the session is terminated and the step
		// fails with USER_NOT_FOUND.
		if (userIdentity().isPresent() && !userPrincipal.get().exists()) {
			LOG.info("User has been deleted during flow, terminating session.");
			userSession.get().terminate();
			return FlowProcessorResult.changedResult(currentStep.stepResultFactory()
					.fail(UserIdentifyingStep.UserIdentifyingStepError.USER_NOT_FOUND)
					.build());
		} else {
			return checkPermanentValidityFailure(currentStep.stepResultFactory());
		}
	}

	@Override
	public FlowProcessorResult postProcessStepResult(StepResult stepResult, FlowStep currentStep) {
		// An internal error result is passed through untouched, so a lock or invalidity found now
		// cannot replace it.
		if (stepResult.hasType(StepResult.StepResultType.INTERNAL_ERROR)) {
			return FlowProcessorResult.unchangedResult();
		} else {
			return checkPermanentValidityFailure(currentStep.stepResultFactory());
		}
	}

	@Override
	public void flowSucceeded() {
		// This hook returns nothing, so it can only throw for a deleted user or terminate the
		// session.
		checkUserIdInFlowSessionOnlyForExistingUsers();

		// We do not want this check for user representation though.
		terminateSessionIfUserLocked();
	}

	/**
	 * Unlike checkPermanentValidityFailure, this skips lock sanitization and ignores configured
	 * allowed lock reasons, so any lock terminates the session unless it is already TERMINATED or
	 * the user is represented. The principal must be lockable, or orElseThrow fails.
	 */
	private void terminateSessionIfUserLocked() {
		UserPrincipal user = userPrincipal.get();
		Lockable lockable = user.asLockable().orElseThrow();
		if (lockable.isLocked() && userSession.get().getStatus() != UserSessionStatus.TERMINATED
				&& !isUserBeingRepresented()) {
			terminateSessionForLockedUser(user);
		}
	}

	private void checkUserIdInFlowSessionOnlyForExistingUsers() {
		Optional<UserIdentity> userId = userIdentity();
		if (userId.isPresent() && !userPrincipal.get().exists()) {
			throw UserEntityNotFoundException.userNotFound(userId.get().id());
		}
	}

	/**
	 * An empty check maps to unchangedResult; an error code becomes a changed result that wraps a
	 * failed step result.
	 */
	private FlowProcessorResult checkPermanentValidityFailure(StepResultFactory stepResultFactory) {
		return checkPermanentValidityFailure()
				.map(code -> failureStepResult(stepResultFactory, code))
				.map(FlowProcessorResult::changedResult)
				.orElseGet(FlowProcessorResult::unchangedResult);
	}

	private StepResult failureStepResult(StepResultFactory stepResultFactory, StepError code) {
		StepResultBuilder stepResult = stepResultFactory.fail(code);
		// Only a lock adds the self-unlock flag, read from the principal's current lock state.
		if (code.equals(UserValidityError.USER_LOCKED)) {
			stepResult.addAdditionalAttribute("lockReasonAllowsSelfUnlock", isSelfUnlockSupported());
		}
		return stepResult.build();
	}

	/**
	 * Builds the same self-unlock attribute as failureStepResult, but in the form a flow-start
	 * failure needs.
	 */
	private AdditionalAttributes getFailureResultAdditionalAttributes(StepError code) {
		if (code.equals(UserValidityError.USER_LOCKED)) {
			return new AdditionalAttributes(Map.of("lockReasonAllowsSelfUnlock", isSelfUnlockSupported()));
		}
		return new AdditionalAttributes();
	}

	private boolean isSelfUnlockSupported() {
		return userPrincipal.get().asLockable().orElseThrow().isSelfUnlockSupported();
	}

	/**
	 * Order matters. Sanitization runs first, so a user who has just exceeded the maximum failed
	 * attempts is locked in this same pass and caught below. Invalidity outranks every lock
	 * exemption: an invalid user who is also represented still gets USER_INVALID and a terminated
	 * session. A nonexistent user returns empty without termination; callers handle deletion.
	 */
	private Optional<StepError> checkPermanentValidityFailure() {
		UserPrincipal user = userPrincipal.get();
		if (!user.exists()) {
			return Optional.empty();
		}

		performLockFlagSanitization(user);

		UserValidity validity = user.getValidity().orElseThrow();
		if (!validity.isValid()) {
			LOG.info("User " + LogUtil.quote(user.getName()) + " is invalid. Terminating session.");
			userSession.get().terminate();
			return Optional.of(UserValidityError.USER_INVALID);
		}

		Lockable lockable = user.asLockable().orElseThrow();
		if (!lockable.isLocked()) {
			return Optional.empty();
		}

		// A locked user being represented keeps the session. For example, an identity with a
		// representer id returns empty here even when the lock reason is not allowed.
		if (isUserBeingRepresented()) {
			LOG.info("User " + LogUtil.quote(user.getName())
					+ " is locked. Not terminating session because user is represented.");
			return Optional.empty();
		}

		// A lock with no reason is never allowed, because the empty Optional falls back to false.
		if (isLockReasonAllowed(lockable)) {
			LOG.info("User " + LogUtil.quote(user.getName())
					+ " is locked. Not terminating session because lock reason is allowed by configuration.");
			return Optional.empty();
		}

		terminateSessionForLockedUser(user);
		return Optional.of(UserValidityError.USER_LOCKED);
	}

	private boolean isUserBeingRepresented() {
		// A flow session with no user identity counts as not represented.
		return userIdentity().flatMap(UserIdentity::representerId).isPresent();
	}

	private boolean isLockReasonAllowed(Lockable lockable) {
		// The configured set is matched against the reason's resource key, not against the reason
		// object.
		return lockable.lockState()
				.getReason()
				.map(r -> config.get().getAllowedLockReasons().contains(r.getResourceKey()))
				.orElse(false);
	}

	private void terminateSessionForLockedUser(UserPrincipal user) {
		LOG.info("User " + LogUtil.quote(user.getName()) + " is locked. Terminating session.");
		userSession.get().terminate();
	}

	private Optional<UserIdentity> userIdentity() {
		return flowSession.get().getUserIdentity();
	}

	// Locks the user if the failed login attempts exceed the configured maximum.
	private void performLockFlagSanitization(UserPrincipal principal) {
		// Failed logins across every authentication method are handed to lockIfExceeded together
		// with the principal's lockable view.
		FailedLoginsByAuthMethod allFailedLogins = principal.user().getAllFailedLogins();
		maxFailedAttempts.get().lockIfExceeded(allFailedLogins, principal.asLockable().orElseThrow());
	}
}
