package com.taldezo.iam.core.misc.impl.authen.credential;

import com.taldezo.iam.core.misc.authen.credential.PasswordCredential;

import java.util.Objects;

/**
 * Default implementation of the PasswordCredential interface.
 */
public class PasswordCredentialImpl extends AbstractCredential implements PasswordCredential {

	private final String password;

	/**
	 * Instantiate a new credential.<br>
	 * The password parameter must not be null (an exception will be thrown if it is). If the user provided password
	 * should not be used, use an empty string instead.
	 *
	 * @param password the user provided password, must not be null ({@link NullPointerException}).
	 */
	public PasswordCredentialImpl(String password) {
		// Only null is rejected, with NullPointerException. An empty password is stored as given.
		Objects.requireNonNull(password, "password must not be null");
		this.password = password;
	}

	@Override
	public String getPassword() { return password; }

}
