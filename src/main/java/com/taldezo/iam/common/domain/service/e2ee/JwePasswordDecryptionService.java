package com.taldezo.iam.common.domain.service.e2ee;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.util.Base64Util;
import com.taldezo.iam.common.api.domain.model.e2ee.E2eEncryptionSession;
import com.taldezo.iam.common.api.domain.model.password.Password;
import com.taldezo.iam.common.application.configuration.e2ee.JwePasswordDecryptionConfig;
import com.taldezo.iam.common.domain.model.e2ee.JweE2eEncryptionSession;
import com.taldezo.iam.common.domain.model.password.PasswordImpl;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.security.util.crypto.nonce.SecureRandomNonceGenerator;
import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEDecrypter;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jwt.EncryptedJWT;

import jakarta.inject.Inject;

import java.text.ParseException;
import java.util.Optional;

/**
 * Implementation of the {@link PasswordDecryptionService} that uses JWT to communicate the encrypted password from frontend to backend. The password is
 * encrypted at the frontend (e.g. using a JavaScript library to support the creation of the JWT).
 */
@LogicForConfig(JwePasswordDecryptionConfig.class)
public class JwePasswordDecryptionService implements PasswordDecryptionService {

	private static final ELogger LOG = ELoggerFactory.getLogger(JwePasswordDecryptionService.class);

	private final JWK publicKey;

	private final JWEDecrypter decrypter;

	/**
	 * This pointer is resolved against the decrypted claims JSON. Unless it points to a JSON
	 * string, decryption yields empty.
	 */
	private final JsonPointer passwordJsonPointer;

	/**
	 * The decrypter must hold the private key matching publicKey, since clients encrypt with the
	 * key handed out in each session. Otherwise every decrypt throws JOSEException.
	 */
	@Inject
	public JwePasswordDecryptionService(JWEDecrypter decrypter, JWK publicKey, JsonPointer passwordJsonPointer) {
		this.publicKey = publicKey;
		this.passwordJsonPointer = passwordJsonPointer;
		this.decrypter = decrypter;
	}

	/**
	 * Decrypts the password that is contained in the encrypted JWT. Verifies that the nonce that is contained in the JWT header matches the nonce that was
	 * created by and is held within the session.
	 *
	 * @param encryptedPassword
	 *            The JWT containing the nonce in the header and the password JSON in the payload.
	 * @param session
	 *            The session created and held by the server, {@link JweE2eEncryptionSession} (has a public encryption information).
	 * @return the plaintext password if the password JWT could be decrypted and the nonce matches; an empty Optional otherwise.
	 */
	@Override
	public Optional<Password> decryptPassword(Password encryptedPassword, E2eEncryptionSession session) {
		String encryptedPasswordJWT = encryptedPassword.getValue();
		// Only JWE sessions carry the nonce that the header is compared against.
		JweE2eEncryptionSession jweE2eEncryptionSession = ViolationException.checkType(session, JweE2eEncryptionSession.class);
		String expectedNonce = jweE2eEncryptionSession.getPublicEncryptionInformation()
			.getNonce();
		try {
			// A ParseException here means the input is not a compact JWE. It is logged below and
			// yields empty.
			EncryptedJWT passwordJWT = EncryptedJWT.parse(encryptedPasswordJWT);
			// fail fast in case of nonce mismatch; this avoids decrypting the JWT unnecessarily
			Optional<String> nonceVerificationResult = parseAndVerifyNonce(passwordJWT, expectedNonce);
			if (nonceVerificationResult.isEmpty()) {
				return Optional.empty();
			}
			// this will throw a JOSEException if the password JWT was not encrypted at the frontend with the recipient's (= the service's) public key
			passwordJWT.decrypt(decrypter);
			// A missing or non-string value at the pointer yields empty rather than an exception.
			Optional<String> passwordParseResult = parsePasswordFromPayload(passwordJWT, passwordJsonPointer);
			if (passwordParseResult.isEmpty()) {
				return Optional.empty();
			}
			LOG.debug("Successfully decrypted the password JWT and verified the contained nonce.");
			return Optional.of(PasswordImpl.passwordOf(passwordParseResult.get()));
		} catch (JOSEException e) {
			LOG.debug("Decrypting the password JWT failed: " + e.getMessage());
		} catch (ParseException e) {
			LOG.debug(String.format("Parsing the encrypted JWT failed with error: %s", e.getMessage()));
		}
		// Every failure path ends here, so callers cannot tell a parse failure from a nonce
		// mismatch or a decryption failure.
		return Optional.empty();
	}

	/**
	 * Creates and returns a new {@link E2eEncryptionSession} for the type {@link JweE2eEncryptionSession}. Generates a new nonce and put it in the
	 * returned {@link E2eEncryptionSession}.
	 *
	 * @return the {@link E2eEncryptionSession} used for the encryption of a password including the public, literal random number <i>nonce</i>. The nonce is
	 *         sent to the client encoded in URL-safe Base64. It will be included in the {@link PublicE2eEncryptionInformation}.
	 */
	@Override
	public JweE2eEncryptionSession createE2eEncryptionSession(E2eEncryptionSession.E2eEncryptionUseCase useCase) {
		// The use case is ignored. Every session gets a fresh nonce and the same public key.
		return new JweE2eEncryptionSession(generateFreshNonce(), publicKey);
	}

	/**
	 * In case of a failed password verification of an encrypted password, the existing JWE session object is reused. A new nonce is generated and put in the
	 * session.
	 *
	 * @param e2eEncryptionSession
	 *            The encryption session object created and held by the server, i.e. a {@link JweE2eEncryptionSession}.
	 */
	@Override
	public void handleFailedPasswordCheck(E2eEncryptionSession e2eEncryptionSession) {
		JweE2eEncryptionSession jweE2eEncryptionSession = ViolationException.checkType(e2eEncryptionSession, JweE2eEncryptionSession.class);
		// After this the session expects a new nonce, so a JWT built for the old nonce fails
		// parseAndVerifyNonce on the next attempt.
		jweE2eEncryptionSession.resetNonce(generateFreshNonce());
	}

	/**
	 * The nonce is URL-safe encoded so the client can copy it into the JWE header. The header
	 * value must equal this string exactly.
	 */
	private static String generateFreshNonce() {
		return Base64Util.encodeUrlSafeToString(new SecureRandomNonceGenerator().generateNonce());
	}

	/**
	 * Verifies that the nonce contained in the JWT header is equal to the nonce that was provided by the server to the client.
	 *
	 * @param jwe
	 *            The encrypted JWT that the client sent to the server and that contains the nonce in the header.
	 * @param expectedNonce
	 *            The nonce that was generated by the server.
	 * @return an {@link Optional} containing the nonce from the JWE header if it could be read and matches the expected nonce; {@link Optional#empty()}
	 *         otherwise.
	 */
	private Optional<String> parseAndVerifyNonce(EncryptedJWT jwe, String expectedNonce) {
		Optional<String> nonceParseResult = parseNonceFromHeader(jwe);
		if (nonceParseResult.isEmpty()) {
			return Optional.empty();
		}
		// This is an exact, case-sensitive string comparison, so the same bytes in a different
		// encoding are rejected.
		if (!nonceParseResult.get()
			.equals(expectedNonce)) {
			LOG.info(String.format(
					"Password decryption problem: E2EE nonce returned by client (%s) does not match nonce provided by server (%s).",
					nonceParseResult.get(), expectedNonce));
			return Optional.empty();
		}
		return nonceParseResult;
	}

	private static Optional<String> parseNonceFromHeader(EncryptedJWT jwe) {
		try {
			// getCustomParam returns Object, so a non-string value such as a number makes the cast
			// throw, which is handled below. An absent parameter gives null and therefore empty.
			Optional<String> customNonceHeader = Optional.ofNullable((String) jwe.getHeader()
				.getCustomParam("nonce"));
			if (!customNonceHeader.isEmpty()) {
				return customNonceHeader;
			}
			LOG.debug("The header of the JWE does not contain an entry with key \"nonce\".");
			return Optional.empty();
		} catch (ClassCastException e) {
			LOG.debug(String.format("The nonce in the JWE header must be of type String: %s", e.getMessage()), e);
			return Optional.empty();
		}
	}

	/**
	 * Parse and return the password from the {@link JWTClaimsSet} contained in the {@link EncryptedJWT} after decryption. The password must be a JSON
	 * string Node. The parsing using the passed JSON Pointer syntax allows customers to use a proprietary password JSON payload instead of just relying
	 * on the expected JSON payload with only the "password" field.
	 *
	 * @param jwe
	 *            The JWT from which to retrieve (nested) data from its payload.
	 * @param passwordJsonPointer
	 *            The JSON Pointer to resolve the path to the password in a JSON document contained as the <i>payload</i> of the passed JWT.
	 * @return an {@link Optional} containing the password parsed from the JWE payload; {@link Optional#empty()} if parsing fails for any reason, e.g. if
	 *         there is no entry in the payload JSON Node with the passed path.
	 */
	private static Optional<String> parsePasswordFromPayload(EncryptedJWT jwe, JsonPointer passwordJsonPointer) {
		try {
			// The claims are serialized to text and parsed again so that Jackson's JSON Pointer
			// lookup can be applied to them.
			ObjectMapper mapper = new ObjectMapper();
			JsonNode payload = mapper.readTree(jwe.getJWTClaimsSet()
				.toString());
			// at() returns a missing node, not null, for an absent path, so the isTextual check
			// also covers that case.
			JsonNode password = payload.at(passwordJsonPointer);
			// Numbers, objects and JSON null are rejected. An empty string is accepted and
			// returned.
			if (!password.isTextual()) {
				LOG.debug(String.format(
						"Parsing the password from the JWE payload failed. Make sure the JSON Pointer (%s) resolves to the plaintext password of type JSON String.",
						passwordJsonPointer));
				return Optional.empty();
			}
			return Optional.of(password.textValue());
		} catch (ParseException | JsonProcessingException e) {
			LOG.debug(String.format("Parsing the JWE claim set into a JSON Node failed: %s", e.getMessage()), e);
			return Optional.empty();
		}
	}
}
