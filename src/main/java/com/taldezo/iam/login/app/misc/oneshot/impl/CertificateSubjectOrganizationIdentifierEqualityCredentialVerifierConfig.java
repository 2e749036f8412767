/*
 * Plugin configuration without properties that turns a signing certificate into a credential
 * verifier bound to that certificate. The comparison of subject organizationIdentifier values
 * happens inside the verifier. This class only supplies the signing certificate and creates one
 * verifier per call to create.
 */
package com.taldezo.iam.login.app.misc.oneshot.impl;

import com.taldezo.iam.common.domain.model.certificate.CertificateImpl;
import com.taldezo.iam.common.domain.model.credential.CertificateSubjectOrganizationIdentifierEqualityCredentialVerifier;
import com.taldezo.iam.common.domain.model.credential.CredentialVerifier;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.security.cert.X509Certificate;

/*
 * Plugin Configuration for a plugin that checks if the signing certificates organizationIdentifier (2.5.4.97) equals the credential certificates organizationIdentifier.
 */
@Plugin(displayName = "Certificate Subject Organization Identifier Equality Credential Verifier",
		description = "Verifies that the HTTP signature signing certificate's subject organizationIdentifier (oid 2.5.4.97 according to <a href=\"https://www.itu.int/itu-t/recommendations/rec.aspx?rec=X.520\" target=\"_blank\">ITU-T Recommendations X.520</a>) equals the client credential certificate's subject organizationIdentifier. " +
				"The signing certificate must contain an organizationIdentifier in it's Subject Distinguished Name and the credential must be a certificate credential containing an equal organizationIdentifier in it's Subject Distinguished Name or else the verification will fail.")
@NoArgsConstructor
@Builder
public final class CertificateSubjectOrganizationIdentifierEqualityCredentialVerifierConfig implements CertificateBasedCredentialVerifierConfig {

	/*
	 * Creates a CertificateSubjectOrganizationIdentifierEqualityCredentialVerifier for the given signing certificate.
	 */
	@Override
	public CredentialVerifier create(X509Certificate signingCertificate) {
		// The raw X509Certificate is wrapped in CertificateImpl because the verifier is
		// constructed from that type. Each call returns a new verifier tied only to the
		// certificate passed in, so verifiers for different signing certificates do not affect
		// each other.
		return new CertificateSubjectOrganizationIdentifierEqualityCredentialVerifier(new CertificateImpl(signingCertificate));
	}
}
