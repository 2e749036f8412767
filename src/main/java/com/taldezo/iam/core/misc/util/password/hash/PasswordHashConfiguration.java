/*
 * Hashes a password with the configured raw hash and then, if an encoder is set, encodes the raw
 * bytes, so stored values are encode(hash(password)). Checking runs the same path backwards: the
 * stored value is decoded first and then passed to the raw hash's own check. With no encoder, both
 * directions pass the raw bytes through unchanged.
 */
package com.taldezo.iam.core.misc.util.password.hash;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
		description = "Configures a Raw Password Hash together with an encoder."
) //
@Builder(builderMethodName = "passwordHashConfigurationBuilder")
@NoArgsConstructor
@AllArgsConstructor
public class PasswordHashConfiguration implements PasswordHash {

	@PluginProperty(
			description = "The password hash function.",
			optional = false
	) //
	private RawPasswordHash passwordHash;

	@PluginProperty(
			description = "The encoder to encode the resulting hash value. Leave empty to use unencoded hash value.",
			optional = true
	) //
	private PasswordHashEncoder encoder;

	@Override
	public byte[] getPasswordHash(String password) {
		Objects.requireNonNull(password, "password must not be null");
		byte[] rawHash = passwordHash.getPasswordHash(password);
		if (encoder != null) {
			return encoder.encode(rawHash);
		}
		return rawHash;
	}

	@Override
	public boolean checkPasswordHash(String password, byte[] hashValue) {
		Objects.requireNonNull(password, "password must not be null");
		Objects.requireNonNull(hashValue, "password hash must not be null");
		if (encoder != null) {
			// The decoded value must equal the raw hash from getPasswordHash, so decode has to
			// undo encode exactly or no stored value will match.
			return passwordHash.checkPasswordHash(password, encoder.decode(hashValue));
		}
		return passwordHash.checkPasswordHash(password, hashValue);
	}
}
