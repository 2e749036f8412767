/*
 * Reports stealth mode exactly when the current public self-service user is not allowed public
 * self-service, that is, when a restriction violation was recorded. The user is taken from the
 * Provider on each call, so the answer follows the user current at call time.
 */
package com.taldezo.iam.publicselfservice.domain.model.user;

import com.taldezo.iam.flow.shared.domain.model.step.continuation.StealthModeIndicator;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceUser;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public final class PublicSelfServiceStealthModeIndicator implements StealthModeIndicator {

	private final Provider<PublicSelfServiceUser> user;

	@Inject
	public PublicSelfServiceStealthModeIndicator(final Provider<PublicSelfServiceUser> user) {
		this.user = user;
	}

	@Override
	public boolean isInStealthMode() {
		return !user.get().isPublicSelfServiceAllowed();
	}

}
