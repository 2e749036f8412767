/*
 * Encrypts the plain ticket bytes with a password so that AES256DecryptionTicketDecoder can read
 * them back. encodeAsByteArray first takes the unencrypted bytes from PlainBase64TicketEncoder and
 * encrypts them with the cipher built by setupCipher. The inherited encode then base-64 encodes
 * the ciphertext. setupCipher must run before encoding, since the cipher field is otherwise null.
 */
package com.taldezo.iam.core.misc.util.ticket.codec;

import com.taldezo.iam.core.misc.util.ticket.SecureTicketEncoder;
import com.taldezo.iam.core.misc.util.ticket.Ticket;
import com.taldezo.iam.core.misc.util.ticket.TicketEncodingException;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.security.util.crypto.EncryptionException;
import com.taldezo.iam.security.util.crypto.PBEWithSHA1andAES;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "Encodes the ticket and encrypts the contents with a password."
		+ "<p>The key-value pairs are first encoded as described in <class>KeyMultiValue</class>, "
		+ "the expiry timestamp is added and then encrypted using a password based encryption "
		+ "scheme with salt. The resulting ticket value is the base-64 representation of the "
		+ "ciphertext.</p>")
@NoArgsConstructor
public class AES256EncryptionTicketEncoder extends PlainBase64TicketEncoder implements SecureTicketEncoder {

	@StringProperty(description = "Specifies the password used to encrypt the ticket.", minLength = 4, optional = false, isSensitive = true)
	private String password;

	@BooleanProperty(description =
			"By default, password based encryption now uses the GCM mode for authenticated encryption. If this flag "
					+ "is disabled, the legacy CBC mode is used. This mode does not provide authenticity and is only "
					+ "provided for backward compatibility for cases where the ticket is decrypted in an external "
					+ "system.<p>If possible this flag should be enabled.</p>",
			defaultValue = "true", optional = true)
	private boolean requireAuthenticatedEncryption;

	@SuppressFBWarnings(value = "UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
	private PBEWithSHA1andAES cipher;

	/**
	 * Stores the settings only; setupCipher must still be called to create the cipher.
	 */
	@Builder
	public AES256EncryptionTicketEncoder(final String password, final boolean requireAuthenticatedEncryption) {
		this.password = password;
		this.requireAuthenticatedEncryption = requireAuthenticatedEncryption;
	}

	@Override
	public byte[] encodeAsByteArray(final Ticket ticket, final String urlEncodingScheme) throws TicketEncodingException {

		// The whole plain encoding is encrypted in one piece, and the ciphertext is not
		// GZIP-compressed afterwards.
		final byte[] stringEncoded = super.encodeAsByteArray(ticket, urlEncodingScheme);
		try {
			return cipher.encrypt(password, stringEncoded);
		} catch (final EncryptionException e) {
			// Only EncryptionException is translated here; the inherited encode wraps this
			// TicketEncodingException once more.
			throw new TicketEncodingException("An error occurred during encryption: " + e.getMessage(), e);
		}
	}

	@AfterConfigActivation
	void setupCipher() {
		if (requireAuthenticatedEncryption) {
			// Both branches fix the iteration count to DEFAULT_MAX_KDF_ITERATIONS, which is also
			// the default of the decoder's maxPBKDF2Iterations.
			cipher = PBEWithSHA1andAES.createSecureCipherWithFlexibleDecryptionAndRandomBlock(PBEWithSHA1andAES.DEFAULT_MAX_KDF_ITERATIONS);
		} else {
			cipher = PBEWithSHA1andAES.createUnauthenticatedCipher(PBEWithSHA1andAES.DEFAULT_MAX_KDF_ITERATIONS);
		}
	}
}
