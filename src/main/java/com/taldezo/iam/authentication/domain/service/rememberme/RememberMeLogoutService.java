package com.taldezo.iam.authentication.domain.service.rememberme;

public interface RememberMeLogoutService {
	/**
	 * Logs the current user out, by removing any remember me authentication secret.
	 * Implementation depends on configuration RememberMeConfig.LogoutBehaviour.
	 */
	void logout();
}
