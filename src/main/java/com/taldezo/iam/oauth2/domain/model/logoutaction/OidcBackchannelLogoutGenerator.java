package com.taldezo.iam.oauth2.domain.model.logoutaction;

import java.util.List;

/**
 * Interface for generating a list of back-channel logouts from an {@link com.taldezo.iam.oauth2.domain.model.OAuth2Session}.
 */
public interface OidcBackchannelLogoutGenerator {

	/**
	 * Generate back-channel logouts for all OAuth2Sessions of a user.
	 *
	 * @return A list of back-channel logouts
	 */
	List<BackchannelLogout> generateLogouts();
}
