package com.taldezo.iam.core.misc.impl.authen.credential;

import com.taldezo.iam.core.misc.authen.credential.CancelAuthenticationCredential;

/**
 * Adds no state of its own; the user name check, with its IllegalArgumentException on null, comes
 * from UserCredentialImpl.
 */
public class CancelAuthenticationCredentialImpl extends UserCredentialImpl implements CancelAuthenticationCredential {
	/**
	 * Instantiate a new Credential.<br>
	 * The username parameter must not be null (an exception will be thrown if it is). If the user name should not be
	 * used, use an empty string instead.
	 * 
	 * @param userName the user name, must not be null ({@link IllegalArgumentException})
	 */
	public CancelAuthenticationCredentialImpl(String userName) {
		super(userName);
	}
}
