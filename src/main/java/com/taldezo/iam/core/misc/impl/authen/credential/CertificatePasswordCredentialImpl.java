package com.taldezo.iam.core.misc.impl.authen.credential;

import com.taldezo.iam.core.misc.authen.credential.CertificatePasswordCredential;

import java.security.cert.X509Certificate;
import java.util.Objects;

public class CertificatePasswordCredentialImpl extends PasswordCredentialImpl implements CertificatePasswordCredential {

	/**
	 * Never null after construction.
	 */
	private final X509Certificate cert;

	/**
	 * Instantiate a new credential. The password parameter must not be null (a {@link NullPointerException} will be
	 * thrown if it is). The certificate must not be null, either, (a {@link NullPointerException} will be
	 * thrown if it is).<br>
	 * If there is no password associated with the credential, set it to an empty string.
	 *
	 * @param password
	 *            the user provided password, must not be null ({@link NullPointerException}).
	 * @param certificate
	 *            the client certificate, must not be null ({@link NullPointerException}).
	 */
	public CertificatePasswordCredentialImpl(String password, X509Certificate certificate) {
		// PasswordCredentialImpl checks the password first. If both arguments are null, the
		// NullPointerException message names the password, not the certificate.
		super(password);
		Objects.requireNonNull(certificate, "certificate must not be null");
		this.cert = certificate;
	}

	@Override
	public X509Certificate getCertificate() { return cert; }

}
