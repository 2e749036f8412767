package com.taldezo.iam.authentication.domain.service.newdevice;

import com.taldezo.iam.flow.shared.domain.model.newdevice.LoginFromNewDeviceKnownUsers;

/**
 * Writes the {@link LoginFromNewDeviceKnownUsers} to the response.
 *
 */
public interface LoginFromNewDeviceResponse {

	/**
	 * Sets the given {@link LoginFromNewDeviceKnownUsers} to the response.
	 *
	 * @param knownUsers to be set, must not be {@code null}
	 */
	void setKnownUsers(LoginFromNewDeviceKnownUsers knownUsers);
}
