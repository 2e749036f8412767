/*
 * Turns a list of signature verification entries, each holding an X.509 certificate and an
 * algorithm, into a JSON Web Key set for publishing verification keys. getJwkSet maps every entry
 * through jwkFromCertificate, which picks the RSA or EC builder by the certificate's public key
 * type, drops equal keys and wraps the rest. Both builders mark the key for signature use, set the
 * algorithm by its name and derive the key id from the certificate.
 */
package com.taldezo.iam.common.infrastructure.service;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.domain.model.jwt.SignatureVerificationInformation;
import com.taldezo.iam.common.domain.model.jwt.signature.KeyId;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

public final class JWKSetExtractor {

	private final List<SignatureVerificationInformation> signatureVerificationInformation;

	/**
	 * An entry whose key is neither RSA nor EC, or whose EC curve is unknown, throws
	 * IllegalArgumentException and aborts the whole set. Duplicates are removed by JWK equality,
	 * so entries that produce equal keys yield one key.
	 */
	public JWKSet getJwkSet() {
		return new JWKSet(
				signatureVerificationInformation.stream()
						.map(this::jwkFromCertificate)
						.distinct()
						.toList()
		);
	}

	private JWK jwkFromCertificate(SignatureVerificationInformation verificationInformation) {
		X509Certificate certificate = verificationInformation.getCertificate();
		if (certificate.getPublicKey() instanceof RSAPublicKey) {
			return createRSAKey(verificationInformation);
		} else if (certificate.getPublicKey() instanceof ECPublicKey) {
			return createECKey(verificationInformation);
		} else {
			throw new IllegalArgumentException("Invalid certificate to verify ID Tokens with (subject name: "
					+ subjectName(certificate) + ").");
		}
	}

	private static String subjectName(X509Certificate certificate) {
		return LogUtil.logSafeQuote(certificate.getSubjectX500Principal().getName());
	}

	private static ECKey createECKey(SignatureVerificationInformation verificationInformation) {
		X509Certificate certificate = verificationInformation.getCertificate();
		ECPublicKey publicKey = (ECPublicKey) certificate.getPublicKey();
		// Returns null when the key's parameters match no curve the library knows, which is turned
		// into an error below rather than building a key without a curve.
		Curve curve = Curve.forECParameterSpec(publicKey.getParams());
		if (curve == null) {
			throw new IllegalArgumentException(
					"Could not determine EC curve from the public key (subject name: " + subjectName(certificate)
							+ "). Curve may not be supported.");
		}
		return new ECKey.Builder(curve, publicKey)
				.keyUse(KeyUse.SIGNATURE)
				.algorithm(jwsAlgorithm(verificationInformation))
				.keyID(KeyId.keyId(certificate).keyId())
				.build();
	}

	private static RSAKey createRSAKey(SignatureVerificationInformation verificationInformation) {
		X509Certificate certificate = verificationInformation.getCertificate();
		RSAPublicKey publicKey = (RSAPublicKey) certificate.getPublicKey();
		return new RSAKey.Builder(publicKey)
				.keyUse(KeyUse.SIGNATURE)
				.algorithm(jwsAlgorithm(verificationInformation))
				.keyID(KeyId.keyId(certificate).keyId())
				.build();
	}

	private static JWSAlgorithm jwsAlgorithm(SignatureVerificationInformation verificationInformation) {
		// The enum constant's name is used as the JWS algorithm name, such as RS256 or ES256;
		// parse returns a new algorithm for a name it does not know rather than rejecting it.
		return JWSAlgorithm.parse(verificationInformation.getAlgorithm().name());
	}

	@SuppressFBWarnings(justification = "generated code")
	public JWKSetExtractor(List<SignatureVerificationInformation> signatureVerificationInformation) {
		this.signatureVerificationInformation = signatureVerificationInformation;
	}

}
