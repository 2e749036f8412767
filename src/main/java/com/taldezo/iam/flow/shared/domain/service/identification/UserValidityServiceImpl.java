/*
 * Decides whether the current user principal may continue by running checks in a fixed order and
 * returning the first failure as an IdentificationResult: not found, invalid, locked, then
 * temporarily locked. A user is reported as identified only when every check passes. Each failure
 * writes an info log with the quoted user id. The principal and the optional temporary-locking
 * component are both obtained through providers on each call.
 */
package com.taldezo.iam.flow.shared.domain.service.identification;

import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.locking.LockReasons;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.common.domain.model.templock.TemporaryLocking;
import com.taldezo.iam.common.domain.model.user.Lockable;
import com.taldezo.iam.common.domain.model.user.UserLockState;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/** Implementation of {@link UserValidityService}. */
public final class UserValidityServiceImpl implements UserValidityService {

	private static final ELogger LOG = ELoggerFactory.getLogger(UserValidityServiceImpl.class);

	private final Provider<UserPrincipal> userPrincipal;
	private final Provider<Optional<TemporaryLocking>> temporaryLocking;

	@Inject
	public UserValidityServiceImpl(Provider<UserPrincipal> userPrincipal,
			Provider<Optional<TemporaryLocking>> temporaryLocking) {
		this.userPrincipal = userPrincipal;
		this.temporaryLocking = temporaryLocking;
	}

	@Override
	public IdentificationResult checkValidity(UserIdentity userIdentity) {
		// The principal is fetched once, so every check below inspects the same instance.
		UserPrincipal principal = userPrincipal.get();
		// user read
		if (!principal.exists()) {
			LOG.info(String.format("User %s not identified.", LogUtil.logSafeQuote(userIdentity.id())));
			return IdentificationResult.userNotFound(userIdentity);
		}

		// Once the principal exists, its validity is expected to be present; if it is empty,
		// orElseThrow throws NoSuchElementException instead of returning a result.
		if (!principal.getValidity().orElseThrow().isValid()) {
			LOG.info(String.format("User %s was identified, but is invalid.", LogUtil.logSafeQuote(userIdentity.id())));
			return IdentificationResult.userInvalid(userIdentity);
		}

		if (principal.asLockable().orElseThrow().isLocked()) {
			LOG.info(String.format("User %s was identified, but is locked.", LogUtil.logSafeQuote(userIdentity.id())));
			// The lock reason comes from the lock state when it has one; otherwise the result
			// carries the reason built from "unknown".
			return IdentificationResult.userLocked(
					userIdentity,
					principal.asLockable()
							.map(Lockable::lockState)
							.flatMap(UserLockState::getReason)
							.orElse(LockReasons.toLockReason("unknown"))
			);
		}

		// Temporary locking is an optional binding. When it is absent, this check is skipped and
		// an unlocked valid user counts as identified.
		if (temporaryLocking.get().isPresent()) {
			Optional<TemporaryLocking.TemporaryLock> temporaryLock = temporaryLocking.get().orElseThrow().checkTemporaryLock(principal.user());
			if (temporaryLock.isPresent()) {
				LOG.info(String.format("User %s was identified, but is temporarily locked.", LogUtil.logSafeQuote(userIdentity.id())));
				return IdentificationResult.userTempLocked(userIdentity);
			}
		}

		// This is reached only after the existence, validity, lock and temporary-lock checks have
		// all passed.
		return IdentificationResult.identified(userIdentity);
	}
}
