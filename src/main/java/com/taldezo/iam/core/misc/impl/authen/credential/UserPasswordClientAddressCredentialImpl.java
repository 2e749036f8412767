package com.taldezo.iam.core.misc.impl.authen.credential;

import com.taldezo.iam.core.misc.authen.credential.UserPasswordClientAddressCredential;

import java.net.InetAddress;
import java.util.Objects;

/**
 * Every null check in this hierarchy throws NullPointerException, unlike
 * UserPasswordCredentialImpl, which throws IllegalArgumentException.
 */
public class UserPasswordClientAddressCredentialImpl extends UserClientAddressCredentialImpl
		implements UserPasswordClientAddressCredential {

	private final String password;

	/**
	 * Instantiate a new credential. The username and password parameters must not be null (a
	 * {@link NullPointerException} will be thrown if they are).
	 *
	 * @param username
	 *            the user name, must not be null ({@link NullPointerException}).
	 * @param password
	 *            the user provided password, must not be null ({@link NullPointerException}).
	 */
	public UserPasswordClientAddressCredentialImpl(String username, String password, InetAddress clientAddress) {
		// The superclass checks the user name and then the address, so the password is checked
		// only after both are non-null.
		super(username, clientAddress);
		Objects.requireNonNull(password, "password must not be null");
		this.password = password;
	}

	@Override
	public String getPassword() { return password; }

}
