/*
 * Decrypts a password-protected ticket, then parses it as a plain ticket. The inherited decode
 * base-64 decodes the string and decompresses it when a GZIP header is present.
 * decodeFromByteArray then decrypts the bytes with the password, and the superclass reads the
 * expiry and key-multivalue data from the plaintext. The cipher is created only in setupCipher
 * after config activation, using a factory chosen by requireAuthenticatedEncryption and the
 * configured iteration cap. setupCipher must therefore run before any decoding.
 */
package com.taldezo.iam.core.misc.util.ticket.codec;

import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.security.util.crypto.DecryptionException;
import com.taldezo.iam.security.util.crypto.PBEWithSHA1andAES;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * @see AES256EncryptionTicketEncoder
 */
@Plugin(description = "Decodes the ticket produced by the AES256 Encryption Ticket Encoder plugin.")
@SuppressFBWarnings(value = "UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
@NoArgsConstructor
public class AES256DecryptionTicketDecoder extends PlainBase64TicketDecoder {

	/**
	 * Must match the password of the encrypting side, because decodeFromByteArray passes it
	 * unchanged to cipher.decrypt.
	 */
	@StringProperty(description = "Specifies the password used to decrypt the ticket.", minLength = 4, optional = false, isSensitive = true)
	private String password;
	@BooleanProperty(description =
			"If integrity is essential, it is strongly recommended to forbid tickets which are "
					+ "not authenticated encrypted by GCM. Only for backward compatibility reasons we do not enforce "
					+ "incoming tickets to be encrypted in GCM mode. If this flag is set to false, this encoder also "
					+ "accepts tickets that were encrypted without authentication, using the CBC mode. That may be a "
					+ "threat if the ticket is exposed to an attacker. <p> If possible this flag should be enabled. </p> "
					+ "The AES256EncryptionTicketEncoder uses the GCM Mode by default.",
			defaultValue = "true", optional = true)
	private boolean requireAuthenticatedEncryption;

	/**
	 * Passed to the cipher factory in setupCipher. Its default is the same
	 * DEFAULT_MAX_KDF_ITERATIONS constant that AES256EncryptionTicketEncoder always encrypts with.
	 */
	@IntegerProperty(description = "Specifies the maximum number of PBKDF2 iterations allowed for decryption. "
			+ "Choose this maximum as small as possible. Allowing a large number of iterations may require a "
			+ "considerable amount of computing time when decoding the ticket.", optional = true, minValue = 1,
			defaultValue = PBEWithSHA1andAES.DEFAULT_MAX_KDF_ITERATIONS, exampleValues = { 16000, 32000 })
	private int maxPBKDF2Iterations;

	/**
	 * Null until setupCipher runs; decodeFromByteArray dereferences it without a check.
	 */
	private PBEWithSHA1andAES cipher;

	/**
	 * Only stores the settings and does not create the cipher, so an instance built this way still
	 * needs setupCipher before it can decode.
	 */
	@Builder
	public AES256DecryptionTicketDecoder(final String password, final boolean requireAuthenticatedEncryption,
			final int maxPBKDF2Iterations) {
		this.password = password;
		this.requireAuthenticatedEncryption = requireAuthenticatedEncryption;
		this.maxPBKDF2Iterations = maxPBKDF2Iterations;
	}

	@Override
	public Ticket decodeFromByteArray(final byte[] ticketBytes, final String urlEncodingScheme)
			throws TicketEncodingException {
		byte[] decrypted;
		try {
			// Receives the bytes left after the base-64 decoding and conditional GZIP
			// decompression in AbstractBase64TicketDecoder.decode.
			decrypted = cipher.decrypt(password, ticketBytes);
		} catch (final DecryptionException e) {
			throw new TicketEncodingException("Exeption while decrypting ticket: " + e.getMessage(), e);
		}
		// The decrypted bytes must have the plain layout that PlainBase64TicketDecoder parses:
		// key-multivalue text followed by an 8-byte expiry timestamp.
		return super.decodeFromByteArray(decrypted, urlEncodingScheme);
	}

	@AfterConfigActivation
	void setupCipher() {
		// true selects createSecureCipherWithRandomBlock and false the flexible-decryption
		// factory; both receive the configured iteration cap.
		if (requireAuthenticatedEncryption) {
			cipher = PBEWithSHA1andAES.createSecureCipherWithRandomBlock(maxPBKDF2Iterations);
		} else {
			cipher = PBEWithSHA1andAES.createSecureCipherWithFlexibleDecryptionAndRandomBlock(maxPBKDF2Iterations);
		}
	}
}
