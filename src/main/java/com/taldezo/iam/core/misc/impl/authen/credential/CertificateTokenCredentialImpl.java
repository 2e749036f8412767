package com.taldezo.iam.core.misc.impl.authen.credential;

import com.taldezo.iam.core.misc.authen.credential.CertificateTokenCredential;

import java.security.cert.X509Certificate;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 *
 * Internal implementation of {@link CertificateTokenCredential} for use with the model.
 * 
 */
@Getter
@RequiredArgsConstructor
public final class CertificateTokenCredentialImpl extends AbstractCredential implements CertificateTokenCredential {

	/**
	 * @see CertificateTokenCredential#getCertificate()
	 */
	@NonNull
	private final X509Certificate certificate;
	/**
	 * @see CertificateTokenCredential#getToken()
	 */
	@NonNull
	private final String token;
	
}
