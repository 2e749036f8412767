package com.taldezo.iam.authentication.domain.service.newdevice;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceKnownUsers;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Instant;

/**
 * Responsible for updating the last seen date of the {@link LoginFromNewDeviceKnownUsers}.
 *
 */
public final class LoginFromNewDeviceKnownUsersWriter {

	/**
	 * The providers are resolved on every call, so the time and response come from the current
	 * context.
	 */
	private final Provider<TimeProvider> time;

	private final Provider<LoginFromNewDeviceResponse> response;

	/**
	 * Creates a {@link LoginFromNewDeviceKnownUsersWriter}.
	 *
	 * @param time the provider of the current time, must not be {@code null}
	 * @param response writes the updated {@link LoginFromNewDeviceKnownUsers} to the response, must not be {@code null}
	 */
	@Inject
	public LoginFromNewDeviceKnownUsersWriter(Provider<TimeProvider> time,
			Provider<LoginFromNewDeviceResponse> response) {
		this.time = time;
		this.response = response;
	}

	/**
	 * Updates the given {@link LoginFromNewDeviceKnownUsers} with the last seen date of the given {@link UserId}.
	 *
	 * @param knownUsers to be updated, must not be {@code null}
	 * @param userId to specify which user to update, must not be {@code null}
	 */
	public void updateKnownUsers(LoginFromNewDeviceKnownUsers knownUsers, UserId userId) {

		// The result of forUserSeenAt is written to the response, not the knownUsers argument.
		LoginFromNewDeviceKnownUsers updatedKnownUsers = knownUsers.forUserSeenAt(userId, now());
		response.get().setKnownUsers(updatedKnownUsers);
	}

	/**
	 * Read at call time, so the last-seen value is the moment of this update.
	 */
	private Instant now() {
		return time.get().getCurrentInstant();
	}
}
