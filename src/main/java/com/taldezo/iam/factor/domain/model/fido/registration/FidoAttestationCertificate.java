/*
 * Wraps an X.509 attestation certificate and encodes it to DER once at construction, so base64Url
 * returns the stored bytes without encoding again. It reads the subject common name and
 * organization from the subject distinguished name. Lombok derives equality and hashing from both
 * fields.
 */
package com.taldezo.iam.factor.domain.model.fido.registration;

import static com.taldezo.iam.common.api.domain.model.binary.ByteSequence.byteSequence;

import com.taldezo.iam.common.api.domain.model.binary.ByteSequence;
import com.taldezo.iam.core.misc.util.crypto.CertUtils;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public final class FidoAttestationCertificate {

	private static final String COMMON_NAME_ATTRIBUTE = "cn";

	private static final String ORGANIZATION_ATTRIBUTE = "o";

	private final X509Certificate certificate;

	private final ByteSequence encodedCertificate;

	/**
	 * A certificate that cannot be encoded is rejected with IllegalArgumentException, so every
	 * instance that exists holds an encoded form.
	 */
	private FidoAttestationCertificate(X509Certificate certificate) {
		this.certificate = certificate;
		try {
			encodedCertificate = byteSequence(certificate.getEncoded());
		}
		catch (CertificateEncodingException e) {
			throw new IllegalArgumentException("Invalid certificate", e);
		}
	}

	public static FidoAttestationCertificate attestationCertificate(X509Certificate certificate) {
		return new FidoAttestationCertificate(certificate);
	}

	public Optional<String> subjectCommonName() {
		return attributeValueFromSubjectDistinguishedName(COMMON_NAME_ATTRIBUTE);
	}

	public Optional<String> subjectOrganization() {
		return attributeValueFromSubjectDistinguishedName(ORGANIZATION_ATTRIBUTE);
	}

	/**
	 * Optional.ofNullable turns a null answer from CertUtils, meaning the attribute was not found,
	 * into an empty result.
	 */
	private Optional<String> attributeValueFromSubjectDistinguishedName(String attributeName) {
		// TODO: maybe use LDAP classes for this or make a wrapper for the DN
		return Optional.ofNullable(CertUtils.getAttributeValueFromDn(subjectDistinguishedName(), attributeName));
	}

	/**
	 * getName() yields the RFC 2253 string form of the subject, which is the text the attribute
	 * lookup receives.
	 */
	private String subjectDistinguishedName() {
		return certificate.getSubjectX500Principal().getName();
	}

	public String base64Url() {
		return encodedCertificate.base64Url();
	}

}
