/*
 * Wraps an X509Certificate and exposes its issuer, subject, serial number, validity bounds and
 * fingerprint. Issuer and subject come back as CertificateX500Name values built from the
 * certificate's X500 principals. A fingerprint is the digest of the full DER encoding under the
 * chosen algorithm, encoded with the given Base64 encoder. The no-argument form uses SHA-256 with
 * the standard Base64 encoder.
 */
package com.taldezo.iam.common.api.domain.model.certificate;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

/**
 * Represents a client certificate.
 */
@EqualsAndHashCode
@Builder
@RequiredArgsConstructor
public final class ClientCertificate {

	/**
	 * Lombok adds a null check to the generated constructor, so of(null) or a builder without a
	 * certificate fails with NullPointerException.
	 */
	@NonNull
	private final X509Certificate certificate;

	public X509Certificate getX509Certificate() {
		return certificate;
	}

	public CertificateX500Name getIssuer() {
		return new CertificateX500Name(certificate.getIssuerX500Principal());
	}

	public CertificateX500Name getSubject() {
		return new CertificateX500Name(certificate.getSubjectX500Principal());
	}

	public String getSerial() {
		// The serial is a BigInteger rendered in decimal.
		return certificate.getSerialNumber().toString();
	}

	public Instant getNotBefore() {
		return certificate.getNotBefore().toInstant();
	}

	public Instant getNotAfter() {
		return certificate.getNotAfter().toInstant();
	}

	public String getFingerprint() {
		return getFingerprint(FingerprintAlgorithm.SHA_256, Base64.getEncoder());
	}

	/**
	 * Checked digest and encoding exceptions are rethrown as FailureException, so callers handle
	 * no checked exception.
	 */
	public String getFingerprint(FingerprintAlgorithm algorithm, Base64.Encoder encoder) {
		try {
			MessageDigest digest = MessageDigest.getInstance(algorithm.getDigestName());
			digest.update(certificate.getEncoded());
			return encoder.encodeToString(digest.digest());
		} catch (NoSuchAlgorithmException | CertificateEncodingException e) {
			throw new FailureException(e);
		}
	}

	public static ClientCertificate of(X509Certificate certificate) {
		return new ClientCertificate(certificate);
	}

	public enum FingerprintAlgorithm {

		/**
		 * Each constant holds the algorithm name that getFingerprint passes to
		 * MessageDigest.getInstance.
		 */
		SHA_1("SHA-1"),
		SHA_256("SHA-256"),
		SHA_384("SHA-384"),
		SHA_512("SHA-512");

		@Getter
		private final String digestName;

		FingerprintAlgorithm(final String digestName) {
			this.digestName = digestName;
		}
	}

}
