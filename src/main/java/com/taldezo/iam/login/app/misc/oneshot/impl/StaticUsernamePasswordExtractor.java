/*
 * Credential extractor that builds a username and password credential from values fixed at
 * construction, whatever the request holds.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.common.domain.model.credential.CredentialInfo;
import com.taldezo.iam.common.infrastructure.credential.CredentialExtractor;
import com.taldezo.iam.core.misc.impl.authen.credential.UserPasswordCredentialImpl;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Ignores the request and always gives the configured username and password, for testing.
 */
public class StaticUsernamePasswordExtractor implements CredentialExtractor {

	private final String username;
	private final String password;

	public StaticUsernamePasswordExtractor(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	public CredentialInfo extract(final HttpServletRequest request) {
		// The same username is used both inside the credential and as the second argument of
		// CredentialInfo.
		return new CredentialInfo(new UserPasswordCredentialImpl(username, password), username);
	}
}
