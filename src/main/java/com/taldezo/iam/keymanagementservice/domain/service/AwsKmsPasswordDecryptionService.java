/*
 * Decrypts end-to-end encrypted passwords with an asymmetric AWS KMS key, and manages the nonces
 * that tie a ciphertext to its session. createE2eEncryptionSession hands out a fresh nonce with
 * the Base64 public key, and the client sends back a ciphertext of both nonce and password.
 * decryptPassword Base64-decodes that ciphertext, has KMS decrypt it, parses the JSON and compares
 * the nonce with the session's. Input the client got wrong yields an empty Optional, while KMS
 * outages raise FailureException. handleFailedPasswordCheck gives the same session a new nonce.
 */
package com.taldezo.iam.keymanagementservice.domain.service;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.util.Base64Util;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.domain.model.password.PasswordImpl;
import com.taldezo.iam.common.domain.service.e2ee.PasswordDecryptionService;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.keymanagementservice.application.configuration.AwsKmsPasswordDecryptionConfig;
import com.taldezo.iam.keymanagementservice.domain.model.KmsE2eEncryptionSession;
import com.taldezo.iam.security.util.crypto.nonce.SecureRandomNonceGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.services.kms.KmsClient;
import software.amazon.awssdk.services.kms.model.DecryptRequest;
import software.amazon.awssdk.services.kms.model.EncryptionAlgorithmSpec;
import software.amazon.awssdk.services.kms.model.IncorrectKeyException;
import software.amazon.awssdk.services.kms.model.InvalidCiphertextException;

import jakarta.inject.Inject;

import java.io.IOException;
import java.security.PublicKey;
import java.util.Optional;

/**
 * Implementation of the {@link PasswordDecryptionService} whose private key is held in AWS KMS. The client encrypts a
 * JSON object with the nonce and the password using the public key of the KMS key (RSAES_OAEP_SHA_256); the
 * ciphertext is decrypted by KMS.
 */
@LogicForConfig(AwsKmsPasswordDecryptionConfig.class)
public class AwsKmsPasswordDecryptionService implements PasswordDecryptionService {

	private static final ELogger LOG = ELoggerFactory.getLogger(AwsKmsPasswordDecryptionService.class);

	private static final String NONCE_FIELD = "nonce";
	private static final String PASSWORD_FIELD = "password";

	/**
	 * Supplied by AwsKmsModule from the config; it is the client that the config built on
	 * activation.
	 */
	private final KmsClient kmsClient;

	private final String keyId;

	/**
	 * The public key of the KMS key, handed out Base64-encoded in each session.
	 */
	private final String publicKey;

	@Inject
	public AwsKmsPasswordDecryptionService(KmsClient kmsClient, AwsKmsPasswordDecryptionConfig config, PublicKey publicKey) {
		this.kmsClient = kmsClient;
		this.keyId = config.getKeyId();
		// Encoded once, from the key that AwsKmsPasswordDecryptionModule fetched; getEncoded on an
		// RSA public key yields the X.509 SubjectPublicKeyInfo bytes.
		this.publicKey = Base64Util.encodeToString(publicKey.getEncoded());
	}

	/**
	 * Decrypts the password through KMS and verifies that the nonce contained in the plaintext matches the nonce held
	 * within the session.
	 *
	 * @param encryptedPassword
	 *            The Base64-encoded ciphertext of the JSON object with nonce and password.
	 * @param session
	 *            The session created and held by the server, {@link KmsE2eEncryptionSession}.
	 * @return the plaintext password if the ciphertext could be decrypted and the nonce matches; an empty Optional
	 *         if the ciphertext sent by the client is invalid. A KMS that cannot be reached or refuses the request
	 *         fails with a {@link FailureException} instead, so that it does not count as a wrong password.
	 */
	@Override
	public Optional<Password> decryptPassword(Password encryptedPassword, E2eEncryptionSession session) {
		// The session must be a KmsE2eEncryptionSession, since only that type carries the nonce
		// read below.
		KmsE2eEncryptionSession kmsSession = ViolationException.checkType(session, KmsE2eEncryptionSession.class);
		// Read before decryption, so the comparison uses the nonce the session held when this call
		// started.
		String expectedNonce = kmsSession.getNonce();
		byte[] ciphertext;
		try {
			// A client value that is not Base64 counts as a wrong password, not as a server
			// failure.
			ciphertext = Base64Util.decode(encryptedPassword.getValue());
		} catch (IllegalArgumentException e) {
			LOG.debug("The encrypted password is not Base64-encoded: " + e.getMessage());
			return Optional.empty();
		}
		// Empty only when KMS rejected the ciphertext or key; other KMS errors throw out of
		// decrypt.
		Optional<byte[]> plaintext = decrypt(ciphertext);
		if (plaintext.isEmpty()) {
			return Optional.empty();
		}
		try {
			JsonNode payload = new ObjectMapper().readTree(plaintext.get());
			// path() returns a missing node for an absent field, so both a missing and a
			// non-string nonce fail isTextual. Example: payload {"nonce":"abc","password":"pw"}
			// with session nonce "abc" returns "pw"; with session nonce "xyz" it returns empty and
			// logs both nonces.
			JsonNode nonce = payload.path(NONCE_FIELD);
			if (!nonce.isTextual() || !nonce.textValue().equals(expectedNonce)) {
				LOG.info(String.format(
						"Password decryption problem: E2EE nonce returned by client (%s) does not match nonce provided by server (%s).",
						nonce.isTextual() ? nonce.textValue() : null, expectedNonce));
				return Optional.empty();
			}
			JsonNode password = payload.path(PASSWORD_FIELD);
			// A password sent as a JSON number or object is rejected rather than converted to
			// text.
			if (!password.isTextual()) {
				LOG.debug("The decrypted payload does not contain the password as JSON string in the element \"" + PASSWORD_FIELD + "\".");
				return Optional.empty();
			}
			LOG.debug("Successfully decrypted the password through KMS and verified the contained nonce.");
			return Optional.of(PasswordImpl.passwordOf(password.textValue()));
		} catch (IOException e) {
			LOG.debug("Parsing the decrypted payload as JSON failed: " + e.getMessage());
			return Optional.empty();
		}
	}

	private Optional<byte[]> decrypt(byte[] ciphertext) {
		// The algorithm must match the one the client used with the public key, or KMS refuses to
		// decrypt.
		DecryptRequest request = DecryptRequest.builder()
			.keyId(keyId)
			.encryptionAlgorithm(EncryptionAlgorithmSpec.RSAES_OAEP_SHA_256)
			.ciphertextBlob(SdkBytes.fromByteArray(ciphertext))
			.build();
		try {
			return Optional.of(kmsClient.decrypt(request).plaintext().asByteArray());
		} catch (InvalidCiphertextException | IncorrectKeyException e) {
			LOG.debug("KMS could not decrypt the encrypted password: " + e.getMessage());
			return Optional.empty();
		} catch (SdkException e) {
			// Raised as FailureException so that an unreachable or refusing KMS is not treated as
			// a wrong password.
			throw new FailureException("Decrypting the password with AWS KMS key " + keyId + " failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Creates a new {@link KmsE2eEncryptionSession} with a fresh nonce and the public key of the KMS key.
	 */
	@Override
	public KmsE2eEncryptionSession createE2eEncryptionSession(E2eEncryptionSession.E2eEncryptionUseCase useCase) {
		// The use case is ignored. Every session gets a fresh nonce and the same public key.
		return new KmsE2eEncryptionSession(generateFreshNonce(), publicKey);
	}

	/**
	 * After a failed password check the session is reused with a new nonce, so a ciphertext built for the old nonce
	 * is rejected on the next attempt.
	 */
	@Override
	public void handleFailedPasswordCheck(E2eEncryptionSession e2eEncryptionSession) {
		KmsE2eEncryptionSession kmsSession = ViolationException.checkType(e2eEncryptionSession, KmsE2eEncryptionSession.class);
		// The session object itself is changed, so whoever holds it sees the new nonce the next
		// time it reads the public information.
		kmsSession.resetNonce(generateFreshNonce());
	}

	private static String generateFreshNonce() {
		// URL-safe Base64 avoids '+' and '/'; the client must echo the nonce verbatim, because the
		// comparison is exact text.
		return Base64Util.encodeUrlSafeToString(new SecureRandomNonceGenerator().generateNonce());
	}
}
