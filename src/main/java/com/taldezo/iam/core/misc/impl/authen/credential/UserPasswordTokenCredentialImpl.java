package com.taldezo.iam.core.misc.impl.authen.credential;

import com.taldezo.iam.core.misc.authen.credential.UserPasswordTokenCredential;

public class UserPasswordTokenCredentialImpl extends UserPasswordCredentialImpl
		implements UserPasswordTokenCredential {

	private final String token;

	/**
	 * Instantiate a new credential. The parameters must not be null (an {@link IllegalArgumentException} will be thrown
	 * if they are).
	 *
	 * @param username
	 *            the user name, must not be null ({@link IllegalArgumentException}).
	 * @param password
	 *            the user provided password, must not be null ({@link IllegalArgumentException}).
	 * @param token
	 *            the server provided token, must not be null ({@link IllegalArgumentException}).
	 */
	public UserPasswordTokenCredentialImpl(String username, String password, String token) {
		super(username, password);
		// Checked last, after the user name and password. All three throw
		// IllegalArgumentException, and an empty token is accepted.
		if (token == null) {
			throw new IllegalArgumentException("token null");
		}
		this.token = token;
	}

	@Override
	public String getToken() { return token; }

}
