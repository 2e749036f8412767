package com.taldezo.iam.core.misc.impl.authen.credential;

import com.taldezo.iam.core.misc.authen.credential.QueryAuthenticationCredential;

/**
 * Adds no state. The user name rule is enforced by UserCredentialImpl: it must not be null, and
 * empty is allowed.
 */
public class QueryAuthenticationCredentialImpl extends UserCredentialImpl
		implements QueryAuthenticationCredential {

	/**
	 * Instantiate a new Credential.<br>
	 * The username parameter must not be null (an exception will be thrown if it is). If the user name should not be
	 * used, use an empty string instead.
	 *
	 * @param userName the user name, must not be null ({@link IllegalArgumentException})
	 */
	public QueryAuthenticationCredentialImpl(String userName) {
		super(userName);
	}

}
