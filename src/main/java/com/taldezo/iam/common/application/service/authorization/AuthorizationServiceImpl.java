/*
 * Decides access by asking an optional AccessController and wrapping its answer in an
 * AccessCheckResult. With no controller, every check passes. Otherwise the allowed or denied
 * answer carries the authentee's user identity, and an AccessControllerException becomes a faulty
 * result instead of being thrown.
 */
package com.taldezo.iam.common.application.service.authorization;

import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.core.misc.authorization.AccessController;
import com.taldezo.iam.core.misc.authorization.AccessControllerException;

import jakarta.inject.Inject;

import java.util.Optional;
import java.util.function.Supplier;

public final class AuthorizationServiceImpl implements AuthorizationService {

	private final Optional<AccessController> accessController;

	@Inject
	public AuthorizationServiceImpl(final Optional<AccessController> accessController) {
		this.accessController = accessController;
	}

	@Override
	public AccessCheckResult checkAccess(final Supplier<Authentee> authentee, final String requestedAccessAction) {
		// Returning here, before the supplier is called, means the authentee is never fetched when
		// no controller is configured.
		if (accessController.isEmpty()) {
			return AccessCheckResult.notConfiguredAccessCheck();
		}

		// Only AccessControllerException is turned into a result, whether the supplier or the
		// controller raised it; other exceptions propagate to the caller.
		try {
			final Authentee authenteeInstance = authentee.get();

			if (accessController.get().isActionAllowedFor(requestedAccessAction, authenteeInstance)) {
				return AccessCheckResult.successfulAccessCheck(authenteeInstance.userIdentity());
			} else {
				return AccessCheckResult.failedAccessCheck(authenteeInstance.userIdentity());
			}

		} catch (AccessControllerException e) {
			return AccessCheckResult.faultyAccessCheck(e);
		}
	}

}
