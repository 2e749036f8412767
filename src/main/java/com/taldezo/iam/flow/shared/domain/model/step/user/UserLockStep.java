/*
 * Locks the current user as a flow step, using the lock reason from the configuration, and skips
 * the step when the user is already locked. On initialization it locks the user and lets the
 * session token service react to the lock. It then writes a helpdesk log entry and a signing log
 * entry, publishes a user-locked event and reports success.
 */
package com.taldezo.iam.flow.shared.domain.model.step.user;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.locking.LockReason;
import com.taldezo.iam.common.domain.model.event.UserEventFactory;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.model.user.Lockable;
import com.taldezo.iam.common.domain.service.token.UserSessionTokenService;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.application.configuration.step.user.UserLockStepConfig;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(UserLockStepConfig.class)
public final class UserLockStep implements FlowStep {

	private static final ELogger LOG = ELoggerFactory.getLogger(UserLockStep.class);

	private final UserLockStepConfig config;
	/**
	 * Each provider is resolved with get() at every use rather than once, so each call reads the
	 * principal from the injection context as it is at that moment.
	 */
	private final Provider<UserPrincipal> user;
	private final SigningLogger signingLogger;
	private final HelpdeskLogger helpdeskLogger;
	private final Provider<UserEventFactory> eventFactory;
	private final Provider<UserSessionTokenService> userSessionTokenService;

	@Inject
	public UserLockStep(final UserLockStepConfig config,
						final Provider<UserPrincipal> user,
						final SigningLogger signingLogger,
						final HelpdeskLogger helpdeskLogger,
						final Provider<UserEventFactory> eventFactory,
						final Provider<UserSessionTokenService> userSessionTokenService) {
		this.config = config;
		this.user = user;
		this.signingLogger = signingLogger;
		this.helpdeskLogger = helpdeskLogger;
		this.eventFactory = eventFactory;
		this.userSessionTokenService = userSessionTokenService;
	}

	@Override
	public StepResult initialize() {
		// The lock state is read through the lockable view, and orElseThrow raises
		// NoSuchElementException if the principal has none, so the step needs a lockable user. An
		// already locked user is skipped, which means the lock reason, the log entries and the
		// event are not written a second time.
		if (user.get().asLockable().orElseThrow().isLocked()) {
			LOG.info("User is already locked, skipping lock step.");
			return stepResultFactory().skip().build();
		}
		final UserId userId = user.get().getId();
		final LockReason lockReason = config.getLockReason();
		// The lock is applied before the session token handling, the log entries and the event, so
		// all of those follow a completed lock.
		user.get().asLockable().orElseThrow().lock(lockReason);

		userSessionTokenService.get().handleUserLocked(userId);

		helpdeskLogger.log(user.get().getName(), "Intentionally locked with reason \"%s\" using self-service",
				lockReason.getResourceKey());
		signingLogger.log("User \"%s\" was intentionally locked with reason \"%s\" using self-service.",
				user.get().getName(), lockReason.getResourceKey());
		eventFactory.get().publishUserLockedEvent(userId, lockReason);

		return stepResultFactory().success().build();
	}

	@Override
	public String getDescription() {
		return "Lock Self-Service Step";
	}

}
