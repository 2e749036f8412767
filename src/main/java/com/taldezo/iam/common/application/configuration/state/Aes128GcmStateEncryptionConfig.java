/*
 * Configuration for AES/GCM state encryption with a 128-bit key. Its validator proves a key usable
 * by building a cipher from the effective key and encrypting a sample string, turning any failure
 * into a constraint violation on the key property. It skips the check in the general environment
 * when the key sits in an external file. The getter returns the key as configured.
 */
package com.taldezo.iam.common.application.configuration.state;

import com.taldezo.iam.plugin.api.annotation.config.ConfigurationValidator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.plugin.api.config.ConfigurationEnvironment;
import com.taldezo.iam.plugin.api.config.Environment;
import com.taldezo.iam.plugin.api.config.PluginConfiguration;
import com.taldezo.iam.plugin.api.exception.PropertyConstraintViolationException;
import com.taldezo.iam.plugin.api.exception.PropertyTypeMismatchException;
import com.taldezo.iam.plugin.api.valuereader.PasswordPropertyValueReader;
import com.taldezo.iam.plugin.impl.PropertyExternalFileUtils;
import com.taldezo.iam.security.util.crypto.Aes128GcmCipher;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Configuration of AES/GCM 128 state encryption.
 */
@Plugin(
	displayName = "AES 128 GCM State Encryption",
	description = "<p>State encryption that uses AES/GCM with 128-bit keys to encrypt all values stored in the state repository.</p>"
)
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Aes128GcmStateEncryptionConfig implements StateEncryptionConfig {

	/**
	 * Changing this after state was written makes earlier encrypted state unreadable, since
	 * decryption needs the key that encrypted it.
	 */
	@StringProperty(description = "Key used for encryption and decryption, 128 bit encoded in Base64."
		+ "<p>A random Base64 string with 128 bits (16 bytes) can be generated e.g. using openssl as follows: <tt>openssl rand -base64 16</tt></p>"
		+ "<p><b>CAUTION:</b> Once the key is set and has been used to encrypt <em>the key must not be changed!</em>. "
		+ "Data encrypted with a different key cannot be recovered.</p>",
		optional = false,
		isSensitive = true,
		minLength = 8)
	private String secretKey;

	/**
	 * Must equal the field name secretKey, as the validator reads the property by this name.
	 */
	public static final String SECRET_KEY_PROPERTY_NAME = "secretKey";

	@ConfigurationValidator (localOnly = true)
	static void validateEncryption(PluginConfiguration pc, ConfigurationEnvironment env, ConfigurationContext context, Environment valenv) throws PropertyConstraintViolationException, PropertyTypeMismatchException{
		// a key kept in an external file is not checked in the general environment
		if (valenv == Environment.GENERAL && PropertyExternalFileUtils.isStringInExternalFile(pc.getSimplePropertyConfigurationValue(SECRET_KEY_PROPERTY_NAME, env, context))) {
			return;
		}
		// Reads the effective password value, which is what the cipher will actually receive.
		String secretKey = PasswordPropertyValueReader.effectivePasswordConfigValue(pc, SECRET_KEY_PROPERTY_NAME, env, context);
		try{
			// A trial encryption of a fixed text; its output is discarded, only success or failure
			// matters.
			new Aes128GcmCipher(secretKey).encrypt("Test");
		}catch (Exception e){
			// Any exception from building the cipher or encrypting, whatever its cause, is
			// reported against the secretKey property with the original message appended.
			throw new PropertyConstraintViolationException(SECRET_KEY_PROPERTY_NAME, pc, env,context, "Encryption not possible with the provided secret key: " + e.getMessage());
		}
	}

	public String getSecretKey() {
		return secretKey;
	}
}
