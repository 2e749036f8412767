package com.taldezo.iam.core.misc.impl.authen.credential;

import com.taldezo.iam.core.misc.authen.credential.CertificateUserCredential;

import java.security.cert.X509Certificate;
import java.util.Objects;

public class CertificateUserCredentialImpl extends UserCredentialImpl implements CertificateUserCredential {

	/**
	 * Never null after construction.
	 */
	private final X509Certificate cert;

	/**
	 * Instantiate a new credential. The username and certificate parameter must not be null (an
	 * {@link IllegalArgumentException} is thrown for the username, a {@link NullPointerException} for the certificate).
	 *
	 * @param userName
	 *            the user name, must not be null ({@link IllegalArgumentException}).
	 * @param certificate
	 *            the client certificate, must not be null ({@link NullPointerException}).
	 */
	public CertificateUserCredentialImpl(String userName, X509Certificate certificate) {
		// A null user name throws IllegalArgumentException here, before the certificate check,
		// which throws NullPointerException instead.
		super(userName);
		Objects.requireNonNull(certificate, "certificate must not be null");

		this.cert = certificate;
	}


	@Override
	public X509Certificate getCertificate() { return cert; }

}
