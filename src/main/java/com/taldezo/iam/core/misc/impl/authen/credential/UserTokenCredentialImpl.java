package com.taldezo.iam.core.misc.impl.authen.credential;

import com.taldezo.iam.core.misc.authen.credential.UserTokenCredential;

public class UserTokenCredentialImpl extends UserCredentialImpl implements UserTokenCredential {

	private final String token;

	/**
	 * Instantiate a new credential. The parameters must not be null (an {@link IllegalArgumentException} will be thrown
	 * if they are).<br>
	 * If the user name should not be used, use an empty string instead.
	 *
	 * @param username
	 *            the user name, must not be null ({@link IllegalArgumentException}).
	 * @param token
	 *            the server provided token, must not be null ({@link IllegalArgumentException}).
	 */
	public UserTokenCredentialImpl(String username, String token) {
		super(username);
		// Runs after the user name check in UserCredentialImpl. Both throw
		// IllegalArgumentException, and empty values are accepted.
		if (token == null) {
			throw new IllegalArgumentException("token null");
		}
		this.token = token;
	}

	@Override
	public String getToken() { return token; }

}
