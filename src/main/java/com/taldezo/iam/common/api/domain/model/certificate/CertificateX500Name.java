package com.taldezo.iam.common.api.domain.model.certificate;

import javax.security.auth.x500.X500Principal;

import lombok.EqualsAndHashCode;

/**
 * Raw DER-encoded X500Name representation usually found in a X.509 certificate.
 */
@EqualsAndHashCode
public final class CertificateX500Name {

	/**
	 * Equality and hash code follow the wrapped principal.
	 */
	private final X500Principal principal;

	public CertificateX500Name(X500Principal principal) {
		this.principal = principal;
	}

	public byte[] getEncoded() {
		return principal.getEncoded();
	}

}
