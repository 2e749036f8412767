package com.taldezo.iam.core.misc.impl.authen.credential;

import com.taldezo.iam.core.misc.authen.credential.UserPasswordCredential;

/**
 * 
 * Default implementation of the {@link UserPasswordCredential} interface.<br>
 * Handles user name and user provided password.
 *
 */
public class UserPasswordCredentialImpl extends UserCredentialImpl implements UserPasswordCredential {

	/**
	 * Never null after construction; may be empty.
	 */
	private final String password;

	/**
	 * Instantiate a new credential. The username and password parameters must not be null (an
	 * {@link IllegalArgumentException} will be thrown if they are).<br>
	 * If the user name should not be used, use an empty string instead.<br>
	 * If the user provided password should not be used, use an empty string instead.
	 *
	 * @param username
	 *            the user name, must not be null ({@link IllegalArgumentException}).
	 * @param password
	 *            the user provided password, must not be null ({@link IllegalArgumentException}).
	 */
	public UserPasswordCredentialImpl(String username, String password) {
		super(username);
		// Checked after the user name, so if both are null the IllegalArgumentException reports
		// the user name.
		if ( password == null ) {
			throw new IllegalArgumentException("password null");
		}
		this.password = password;
	}

	@Override
	public String getPassword() { return password; }

}
