/*
 * Configuration plugin type whose logic() supplies the AccountRegistrationUsernameProvider that
 * chooses registration usernames.
 */
package com.taldezo.iam.login.api.application.configuration.oauth2.accountregistration;

import com.taldezo.iam.login.api.domain.model.oauth2.accountregistration.AccountRegistrationUsernameProvider;

public interface AccountRegistrationUsernameProviderConfig {

	AccountRegistrationUsernameProvider logic();
}
