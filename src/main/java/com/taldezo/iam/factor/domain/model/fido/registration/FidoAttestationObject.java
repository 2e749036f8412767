/*
 * Holds the raw attestation bytes together with their Yubico WebAuthn decoding, which is parsed
 * once in the constructor. It exposes the credential public key, credential id, AAGUID,
 * attestation certificate chain and statement format, each read from that decoding. The three
 * credential data accessors all pass through one helper that requires the AT flag and present
 * attested credential data, so they throw on attestations lacking them. Instances come only from
 * the package-private static factory method.
 */
package com.taldezo.iam.factor.domain.model.fido.registration;

import static com.taldezo.iam.common.api.domain.model.binary.ByteSequence.byteSequence;

import com.taldezo.iam.common.api.domain.model.binary.ByteSequence;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorModelId;
import com.taldezo.iam.factor.domain.model.fido.FidoKnownAttestationStatementFormat;
import com.taldezo.iam.factor.domain.model.fido.FidoPublicKey;
import com.taldezo.iam.fido.api.domain.model.FidoPublicKeyCredentialId;
import com.fasterxml.jackson.databind.JsonNode;
import com.yubico.internal.util.CertificateParser;
import com.yubico.webauthn.data.AttestationObject;
import com.yubico.webauthn.data.AttestedCredentialData;
import com.yubico.webauthn.data.ByteArray;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.NonNull;

import org.apache.commons.lang3.Validate;

@EqualsAndHashCode
public final class FidoAttestationObject {

	@NonNull
	private final ByteSequence attestationObject;

	/**
	 * Derived from the same bytes in the constructor and never reassigned, so it always matches
	 * attestationObject.
	 */
	private final AttestationObject decodedAttestation;

	private FidoAttestationObject(byte[] attestation) {
		this.attestationObject = byteSequence(attestation);
		try {
			// Parsing happens eagerly, so bytes the library cannot decode are rejected here as
			// IllegalArgumentException rather than later in an accessor.
			this.decodedAttestation = new AttestationObject(new ByteArray(attestation));
		}
		catch (IOException e) {
			throw new IllegalArgumentException("Could not parse given attestation", e);
		}
	}

	// should only be used by the attestation object factories
	static FidoAttestationObject attestationObject(byte[] attestationObject) {
		return new FidoAttestationObject(attestationObject);
	}

	public byte[] bytes() {
		return attestationObject.bytes();
	}

	@Override
	public String toString() {
		return attestationObject.toString();
	}

	/**
	 * Returns the COSE-encoded credential public key bytes as carried in the attested credential
	 * data.
	 */
	public FidoPublicKey publicKey() {
		return FidoPublicKey.publicKey(yubicoAttestedCredentialData().getCredentialPublicKey().getBytes());
	}

	public FidoPublicKeyCredentialId publicKeyCredentialId() {
		return FidoPublicKeyCredentialId.publicKeyCredentialId(yubicoAttestedCredentialData().getCredentialId()
																							 .getBytes());
	}

	/**
	 * The AAGUID is passed on as read and may be empty, which the credential factory checks before
	 * any registry lookup.
	 */
	public FidoAuthenticatorModelId aaguid() {
		return FidoAuthenticatorModelId.authenticatorAaguid(yubicoAttestedCredentialData().getAaguid().getBytes());
	}

	/**
	 * Uses the first entry of the x5c chain, and is empty when x5c is absent, not an array or an
	 * empty array.
	 */
	public Optional<FidoAttestationCertificate> attestationCertificate() {
		Optional<X509Certificate> optionalX509Certificate = extractAttestationCertificate();
		return optionalX509Certificate.map(FidoAttestationCertificate::attestationCertificate);
	}

	/**
	 * Validate.isTrue throws IllegalArgumentException when AT is clear. When the flag is set but
	 * the data is missing, IllegalStateException is thrown instead, so callers can see either
	 * exception type.
	 */
	private AttestedCredentialData yubicoAttestedCredentialData() {
		Validate.isTrue(decodedAttestation.getAuthenticatorData().getFlags().AT,
						"FIDO credential data used for registration are required to have the flag AT set.");
		return decodedAttestation.getAuthenticatorData()
								 .getAttestedCredentialData()
								 .orElseThrow(() -> new IllegalStateException(
										 "FIDO credential data must be present, when AT flag ist set."));
	}

	private Optional<X509Certificate> extractAttestationCertificate() {
		// The whole chain is parsed first, so a malformed later entry makes this throw even though
		// only the first certificate is used.
		return attestationCertificateChain().stream().findFirst();
	}

	public List<X509Certificate> attestationCertificateChain() {
		final JsonNode x5cNode = decodedAttestation.getAttestationStatement().get("x5c");
		// x5c is optional in an attestation statement; a missing or non-array node yields an empty
		// list, not an error.
		if (x5cNode == null || !x5cNode.isArray()) {
			// field is optional, return empty list
			return Collections.emptyList();
		}
		final List<X509Certificate> certs = new LinkedList<>();
		// Each element must be a binary node holding a DER certificate. The first element that is
		// not binary, or that fails to parse, aborts the whole chain with
		// IllegalArgumentException.
		for (final JsonNode binary : x5cNode) {
			if (binary.isBinary()) {
				try {
					certs.add(CertificateParser.parseDer(binary.binaryValue()));
				}
				catch (IOException | CertificateException e) {
					throw new IllegalArgumentException("Could not decode certificate from binary value.", e);
				}
			}
			else {
				throw new IllegalArgumentException(String.format(
						"Each element of \"x5c\" property of attestation statement must be a binary value, was: %s",
						binary.getNodeType()));
			}
		}
		// The returned list is read-only, and its order matches the order of the x5c array.
		return Collections.unmodifiableList(certs);
	}

	public Optional<FidoKnownAttestationStatementFormat> attestationStatementFormat() {
		return FidoKnownAttestationStatementFormat.attestationStatementFormat(decodedAttestation.getFormat());
	}

	public String base64Url() {
		return attestationObject.base64Url();
	}

}
