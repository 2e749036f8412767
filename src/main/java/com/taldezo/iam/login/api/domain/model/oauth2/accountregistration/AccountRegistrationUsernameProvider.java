/*
 * Strategy that chooses the username for a new account from an OAuth 2.0 credential, and is also
 * given the user store.
 */
package com.taldezo.iam.login.api.domain.model.oauth2.accountregistration;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.login.api.domain.model.oauth2.OAuth2Credential;

public interface AccountRegistrationUsernameProvider {

	AccountRegistrationUsername provide(
			OAuth2Credential credential,
			UserStore userStore);
}
