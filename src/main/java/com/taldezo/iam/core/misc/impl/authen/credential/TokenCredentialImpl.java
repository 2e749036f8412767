package com.taldezo.iam.core.misc.impl.authen.credential;

import com.taldezo.iam.core.misc.authen.credential.TokenCredential;

import lombok.EqualsAndHashCode;

/**
 * Default implementation of the {@link TokenCredential} interface.<br>
 */
@EqualsAndHashCode(callSuper = true)
public class TokenCredentialImpl extends AbstractCredential implements TokenCredential {

	/**
	 * The generated equals and hashCode use this field together with AbstractCredential's own
	 * equals and hashCode.
	 */
	private final String token;

	/**
	 * Instantiate a new TokenCredential.
	 * 
	 * @param token
	 *            the server provided token; must not be null ({@link IllegalArgumentException}).
	 */
	public TokenCredentialImpl(String token) {
		// Only null is rejected, with IllegalArgumentException. An empty token is accepted.
		if (token == null) {
			throw new IllegalArgumentException("token null");
		}
		this.token = token;
	}

	@Override
	public String getToken() { return this.token; }

}
