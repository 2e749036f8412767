/*
 * The verifier accepts a credential only when it is a certificate credential whose subject
 * organization identifier equals that of the signing certificate given at construction. verify
 * wraps the credential's X.509 certificate, organizationIdentifiersEqual fetches both identifiers,
 * and identifiersEqual compares them. Every rejection reason goes to one debug consumer, which by
 * default is the class logger at debug level.
 */
package com.taldezo.iam.common.domain.model.credential;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.certificate.Certificate;
import com.taldezo.iam.common.api.domain.model.certificate.OrganizationIdentifier;
import com.taldezo.iam.common.domain.model.certificate.CertificateImpl;
import com.taldezo.iam.core.misc.authen.credential.CertificateCredential;
import com.taldezo.iam.core.misc.authen.credential.Credential;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.google.common.annotations.VisibleForTesting;

import java.security.cert.X509Certificate;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.NonNull;

import org.apache.commons.lang3.ClassUtils;

/**
 * Validate CertificateCredentials if their subject's organization identifiers are equal.
 */
public final class CertificateSubjectOrganizationIdentifierEqualityCredentialVerifier implements CredentialVerifier {

	private static final ELogger LOG = ELoggerFactory.getLogger(CertificateSubjectOrganizationIdentifierEqualityCredentialVerifier.class);

	private final Certificate signingCertificate;
	/**
	 * Sink for rejection messages; the package-private constructor lets tests pass their own
	 * consumer to capture them.
	 */
	private final Consumer<String> debugLog;

	public CertificateSubjectOrganizationIdentifierEqualityCredentialVerifier(Certificate signingCertificate) {
		this(signingCertificate, LOG::debug);
	}

	@VisibleForTesting
	CertificateSubjectOrganizationIdentifierEqualityCredentialVerifier(@NonNull Certificate signingCertificate, @NonNull Consumer<String> debugLog) {
		this.signingCertificate = signingCertificate;
		this.debugLog = debugLog;
	}

	@Override
	public boolean verify(Credential credential) {
		// A null credential fails instanceof and is logged with the class name "null" through the
		// ClassUtils default.
		if (credential instanceof CertificateCredential) {
			X509Certificate x509Certificate = ((CertificateCredential) credential).getCertificate();
			Certificate credentialCertificate = new CertificateImpl(x509Certificate);
			return organizationIdentifiersEqual(credentialCertificate);
		}
		debugLog("Could not verify credential because it was not a certificate credential. It was " + ClassUtils.getName(credential, "null"));
		return false;
	}

	private boolean organizationIdentifiersEqual(Certificate credentialCertificate) {
		Optional<OrganizationIdentifier> signingOrgIdOptional = signingCertificate.getSubjectOrganizationIdentifier();
		// The signing certificate is checked first, so when it lacks an identifier the
		// credential's certificate is never inspected.
		if (signingOrgIdOptional.isEmpty()) {
			debugLog("The signing certificate does not contain a single organization identifier.");
			return false;
		}

		Optional<OrganizationIdentifier> credentialOrgIdOptional = credentialCertificate.getSubjectOrganizationIdentifier();
		if (credentialOrgIdOptional.isEmpty()) {
			debugLog("The credential certificate does not contain a single organization identifier.");
			return false;
		}

		return identifiersEqual(signingOrgIdOptional.get(), credentialOrgIdOptional.get());
	}

	private boolean identifiersEqual(OrganizationIdentifier signingOrgId, OrganizationIdentifier credentialOrgId) {
		// Equality is decided by OrganizationIdentifier.equals; both values are passed through
		// LogUtil.logSafeQuote before they are logged.
		if (!signingOrgId.equals(credentialOrgId)) {
			debugLog("The signing certificate's organization identifier " + LogUtil.logSafeQuote(signingOrgId.getValue()) +
					" and the credential certificate's organization identifier " + LogUtil.logSafeQuote(credentialOrgId.getValue()) + " differ.");
			return false;
		}

		return true;
	}

	private void debugLog(String message) {
		debugLog.accept(message);
	}

}
