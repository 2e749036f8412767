/*
 * Preset that always pairs SHA1PasswordHash with Base64PasswordHashEncoder by passing both to the
 * AbstractPreconfiguredPasswordHashConfiguration constructor; it declares no properties of its
 * own. The plugin annotations only describe it and mark it as deprecated.
 */
package com.taldezo.iam.core.misc.util.password.hash;

import com.taldezo.iam.plugin.api.annotation.config.DeprecatedPlugin;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;

@Plugin(
		description = "Password hash plug-in that uses SHA-1 for hashing and base-64 for encoding the result." +
				"<p>Returns the base-64 encoded version of <code>salt|SHA1(salt|password)</code> as hash value. "
				+ "Both the salt and the hash values are each 20 bytes long and together result in 56 bytes after base-64 encoding.</p>"
)

@DeprecatedPlugin(
		description = "The use of this plugin is deprecated due to security reasons. Consider using " +
			"\"Argon2id Password Hash\" instead.",
		useInstead = ScryptPasswordHash.class
)
@Builder
public class SHA1Base64PasswordHash extends AbstractPreconfiguredPasswordHashConfiguration {

	/**
	 * Hash and encoder are fixed here; pairing either with a different partner would produce a
	 * different stored format that existing values could not match.
	 */
	public SHA1Base64PasswordHash() {
		super(new SHA1PasswordHash(), new Base64PasswordHashEncoder());
	}
}
