package com.taldezo.iam.core.misc.impl.authen.credential;

import com.taldezo.iam.core.misc.authen.credential.CertificateUserPasswordCredential;

import java.security.cert.X509Certificate;
import java.util.Objects;

public class CertificateUserPasswordCredentialImpl extends UserPasswordCredentialImpl
		implements CertificateUserPasswordCredential {

	/**
	 * Never null after construction.
	 */
	private final X509Certificate cert;

	/**
	 * Instantiate a new credential. The parameters must not be null (an {@link IllegalArgumentException} is thrown for
	 * the username and password, a {@link NullPointerException} for the certificate).
	 *
	 * @param userName
	 *            the user name, must not be null ({@link IllegalArgumentException}).
	 * @param password
	 *            the user provided password, must not be null ({@link IllegalArgumentException}).
	 * @param certificate
	 *            the client certificate, must not be null ({@link NullPointerException}).
	 */
	public CertificateUserPasswordCredentialImpl(String userName, String password, X509Certificate certificate) {
		// The superclass checks the user name and then the password, each with
		// IllegalArgumentException. The certificate is checked only after both pass, and it throws
		// NullPointerException.
		super(userName, password);
		Objects.requireNonNull(certificate, "certificate must not be null");

		this.cert = certificate;
	}


	@Override
	public X509Certificate getCertificate() { return cert; }

}
