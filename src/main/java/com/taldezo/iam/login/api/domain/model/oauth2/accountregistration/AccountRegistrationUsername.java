/*
 * Immutable value that wraps a username string, with equality and hashing based on it.
 */
package com.taldezo.iam.login.api.domain.model.oauth2.accountregistration;

import lombok.Value;

@Value
public class AccountRegistrationUsername {

	String username;
}
