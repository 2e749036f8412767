package com.taldezo.iam.core.misc.impl.authen.credential;

import com.taldezo.iam.core.misc.authen.credential.UserClientAddressCredential;

import java.net.InetAddress;
import java.util.Objects;

/**
 * Extends AbstractCredential directly, not UserCredentialImpl, so a null user name throws
 * NullPointerException here instead of IllegalArgumentException.
 */
public class UserClientAddressCredentialImpl extends AbstractCredential implements UserClientAddressCredential {

	private final String username;

	private final InetAddress clientAddress;

	/**
	 * Instantiate a new credential. The username parameter must not be null (a {@link NullPointerException} will be
	 * thrown if it is).<br>
	 * If the username should not be used, set it to an empty string.
	 *
	 * @param username
	 *            the user name, must not be null ({@link NullPointerException}).
	 */
	public UserClientAddressCredentialImpl(String username, InetAddress clientAddress) {
		Objects.requireNonNull(username, "username must not be null");
		this.username = username;

		// Checked after the user name, so if both are null the exception message names the
		// username.
		Objects.requireNonNull(clientAddress, "clientAddress must not be null");
		this.clientAddress = clientAddress;
	}

	/**
	 * @return the user name contained in this credential, will not be null.
	 * @see com.taldezo.iam.core.misc.authen.credential.UserCredential#getUserName()
	 */
	@Override
	public String getUserName() { return username; }

	/**
	 * @return the client address, will not be null.
	 * @see com.taldezo.iam.core.misc.authen.credential.ClientAddressCredential#getInetAddress()
	 */
	@Override
	public InetAddress getInetAddress() { return clientAddress; }
}
