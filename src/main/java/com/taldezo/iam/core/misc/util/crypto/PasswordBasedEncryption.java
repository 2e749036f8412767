/*
 * A StringCipher plugin that hands strings to PBEStringCipherHelper with a password built from the
 * configured passphrase plus, when given, the user name. Encrypt and decrypt derive the password
 * the same way through getEncryptionPassword. So a value encrypted for one user name decrypts only
 * with the same user name and passphrase. Blank input passes through unchanged in both directions.
 */
package com.taldezo.iam.core.misc.util.crypto;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.security.util.crypto.DecryptionException;
import com.taldezo.iam.security.util.crypto.EncryptionException;
import com.taldezo.iam.security.util.crypto.PBEStringCipherHelper;
import com.taldezo.iam.security.util.crypto.StringCipher;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Plugin(
		displayName = "Password-based Encryption",
		description = "AES Encryption using a key that is derived from a passphrase."
)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class PasswordBasedEncryption implements StringCipher {

	@StringProperty(optional = false,
			isSensitive = true,
			minLength = 8,
			description = "Passphrase that is used to generate a key for encryption and decryption. <p><b>CAUTION:</b> " +
					"Once this is set and the cipher has been used to encrypt data with this passphrase, " +
					"<b>the passphrase should not be changed!</b>. Otherwise those stored data " +
					"would not be recoverable.</p>"

	)
	private String encryptionPassphrase;

	/**
	 * The password is the passphrase with the user name appended: passphrase P and user "bob" give
	 * P followed by "bob". A null user name leaves the passphrase alone.
	 */
	private char[] getEncryptionPassword(String userName) {
		String password;
		if (userName == null) {
			// fall back to constant passphrase only
			password = encryptionPassphrase;
		} else {
			password = encryptionPassphrase + userName;
		}
		return password.toCharArray();
	}

	@Override
	public String encrypt(String content, String userName) throws EncryptionException {
		// Blank content, including null, is returned as is, so null, empty or whitespace-only
		// strings are not encrypted.
		if (StringUtils.isBlank(content)) {
			return content;
		}
		char[] password = getEncryptionPassword(userName);
		return PBEStringCipherHelper.encrypt(content, password);
	}

	@Override
	public String decrypt(String encrypted, String userName) throws DecryptionException {
		// This mirrors encrypt: blank input comes back unchanged, so a blank stored value decrypts
		// to itself.
		if (StringUtils.isBlank(encrypted)) {
			return encrypted;
		}
		char[] password = getEncryptionPassword(userName);
		return PBEStringCipherHelper.decrypt(encrypted, password);
	}

}
