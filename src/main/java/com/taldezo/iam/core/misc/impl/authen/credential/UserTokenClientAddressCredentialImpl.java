package com.taldezo.iam.core.misc.impl.authen.credential;

import com.taldezo.iam.core.misc.authen.credential.UserTokenClientAddressCredential;

import java.net.InetAddress;
import java.util.Objects;

public class UserTokenClientAddressCredentialImpl extends UserClientAddressCredentialImpl
		implements UserTokenClientAddressCredential {

	private final String token;

	/**
	 * Instantiate a new credential. The parameters must not be null (a {@link NullPointerException} will be thrown
	 * if they are).
	 *
	 * @param username
	 *            the user name, must not be null ({@link NullPointerException}).
	 * @param token
	 *            the server provided token, must not be null ({@link NullPointerException}).
	 * @param clientAddress the client address, must not be null ({@link NullPointerException}).
	 */
	public UserTokenClientAddressCredentialImpl(String username, String token, InetAddress clientAddress) {
		// Checks run in the order user name, address, token, each throwing NullPointerException
		// with its own message.
		super(username, clientAddress);
		Objects.requireNonNull(token, "token must not be null");
		this.token = token;
	}

	@Override
	public String getToken() { return token; }

}
