/*
 * Holds a user name in the user-name credential base, which rejects null, and adds no fields or
 * behavior.
 */
package com.taldezo.iam.core.misc.impl.authen.credential;

import com.taldezo.iam.core.misc.authen.credential.FallbackAuthenticationCredential;

public class FallbackAuthenticationCredentialImpl extends UserCredentialImpl
		implements FallbackAuthenticationCredential {

	/**
	 * @param userName the user name
	 */
	public FallbackAuthenticationCredentialImpl(String userName) {
		super(userName);
	}
}
