package com.taldezo.iam.core.misc.impl.authen.credential;

import com.taldezo.iam.core.misc.authen.credential.UserCredential;

/**
 * Default implementation of the UserCredential interface.<br>
 * 
 */
public class UserCredentialImpl extends AbstractCredential implements UserCredential {

	private final String username;

	/**
	 * Instantiate a new credential. The username parameter must not be null (an {@link IllegalArgumentException} will
	 * be thrown if it is).<br>
	 * If the username should not be used, set it to an empty string.
	 * 
	 * @param username
	 *            the user name, must not be null ({@link IllegalArgumentException}).
	 */
	public UserCredentialImpl(String username) {
		// Only null is rejected; an empty string means the user name is not used. Subclasses call
		// this constructor first, so this check always runs before theirs.
		if (username == null) {
			throw new IllegalArgumentException("username null");
		}
		this.username = username;
	}

	/**
	 * @return the user name contained in this credential, will not be null.
	 * @see com.taldezo.iam.core.misc.authen.credential.UserCredential#getUserName()
	 */
	@Override
	public String getUserName() { return username; }

}
