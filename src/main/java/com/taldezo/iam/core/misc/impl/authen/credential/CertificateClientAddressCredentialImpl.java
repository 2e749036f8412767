package com.taldezo.iam.core.misc.impl.authen.credential;

import com.taldezo.iam.core.misc.authen.credential.CertificateClientAddressCredential;

import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.Objects;

public class CertificateClientAddressCredentialImpl extends CertificateCredentialImpl
		implements CertificateClientAddressCredential {

	private final InetAddress clientAddress;

	/**
	 * Instantiate a new credential. The certificate parameter must not be null (an {@link IllegalArgumentException} will
	 * be thrown if it is).
	 * 
	 * @param certificate the client certificate, must not be null.
	 */
	public CertificateClientAddressCredentialImpl(X509Certificate certificate, InetAddress clientAddress) {
		// The superclass checks the certificate first, so a null certificate throws
		// IllegalArgumentException before the address is examined.
		super(certificate);
		// A null address throws NullPointerException, not the IllegalArgumentException that the
		// superclass uses for the certificate.
		Objects.requireNonNull(clientAddress, "clientAddress must not be null");
		this.clientAddress = clientAddress;
	}

	/**
	 * @return the client address, will not be null.
	 * @see com.taldezo.iam.core.misc.authen.credential.ClientAddressCredential#getInetAddress()
	 */
	@Override
	public InetAddress getInetAddress() { return clientAddress; }
}
