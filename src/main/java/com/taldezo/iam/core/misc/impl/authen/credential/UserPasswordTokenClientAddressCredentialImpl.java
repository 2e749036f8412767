package com.taldezo.iam.core.misc.impl.authen.credential;

import com.taldezo.iam.core.misc.authen.credential.UserPasswordTokenClientAddressCredential;

import java.net.InetAddress;
import java.util.Objects;

public class UserPasswordTokenClientAddressCredentialImpl extends UserPasswordClientAddressCredentialImpl
		implements UserPasswordTokenClientAddressCredential {

	private final String token;

	/**
	 * Instantiate a new credential. The parameters must not be null (a {@link NullPointerException} will be thrown
	 * if they are).
	 *
	 * @param username
	 *            the user name, must not be null ({@link NullPointerException}).
	 * @param password
	 *            the user provided password, must not be null ({@link NullPointerException}).
	 * @param token
	 *            the server provided token, must not be null ({@link NullPointerException}).
	 */
	public UserPasswordTokenClientAddressCredentialImpl(String username, String password, String token,
			InetAddress clientAddress) {
		// Checks run in the order user name, address, password, token, each throwing
		// NullPointerException. The first null found decides the message.
		super(username, password, clientAddress);
		Objects.requireNonNull(token, "token must not be null");
		this.token = token;
	}

	@Override
	public String getToken() { return token; }

}
