/*
 * Shared base for PSD2 certificate authenticators, built on the minimal certificate authenticator
 * that receives the validity-period flag and status checkers. Subclasses call extractCertificate
 * and extractOrganizationId to get the certificate and the subject's organization identifier.
 */
package com.taldezo.iam.login.app.application.configuration.psd2;

import com.taldezo.iam.common.api.domain.model.certificate.OrganizationIdentifier;
import com.taldezo.iam.common.domain.model.certificate.CertificateImpl;
import com.taldezo.iam.core.misc.authen.AuthenticationSession;
import com.taldezo.iam.core.misc.authen.AuthenticatorException;
import com.taldezo.iam.core.misc.authen.credential.CertificateCredential;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.core.misc.impl.authen.EmptyAuthenticationSession;
import com.taldezo.iam.core.misc.impl.authen.certificate.MinimalCertificateAuthenticator;
import com.taldezo.iam.security.certificate.CertificateStatusChecker;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
abstract class Psd2CertificateAuthenticator extends MinimalCertificateAuthenticator {

	protected Psd2CertificateAuthenticator(boolean checkValidityPeriod, List<CertificateStatusChecker> certStatusCheckers) {
		super(checkValidityPeriod, certStatusCheckers);
	}

	protected static X509Certificate extractCertificate(Credential credential) throws AuthenticatorException {
		// Rejects null first, so that castTo's error message can call getClass on the credential.
		Objects.requireNonNull(credential, "credential null");
		return castTo(credential, CertificateCredential.class).getCertificate();
	}

	protected static <T extends Credential> T castTo(Credential credential, Class<T> clazz) throws AuthenticatorException {
		// Any credential that is not a certificate credential becomes an AuthenticatorException
		// naming both types.
		if (!clazz.isInstance(credential)) {
			throw new AuthenticatorException("Expecting credential of type " + clazz.getName() + " but got credential of type "
					+ credential.getClass().getName());
		}
		// The isInstance check above guarantees this unchecked cast succeeds.
		return (T)credential;
	}

	protected static Optional<OrganizationIdentifier> extractOrganizationId(X509Certificate certificate) {
		return new CertificateImpl(certificate).getSubjectOrganizationIdentifier();
	}

	/**
	 * A fresh empty session is returned on every call.
	 */
	@Override
	public AuthenticationSession getAuthenticationSession() {
		return new EmptyAuthenticationSession();
	}
}
