/*
 * Preset that always pairs SHA1PasswordHash with HexPasswordHashEncoder through the
 * AbstractPreconfiguredPasswordHashConfiguration constructor and declares no properties of its
 * own. It differs from the base64 preset only in the encoder, so stored values from the two are
 * not interchangeable.
 */
package com.taldezo.iam.core.misc.util.password.hash;

import com.taldezo.iam.plugin.api.annotation.config.DeprecatedPlugin;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;

@Plugin(
		description = "<p>Password hash plug-in that uses SHA1 for hashing and HEX-encoding for the result.</p>" +
				"<p>Returns the HEX-encoded version of <code>SHA1(salt|password)</code> as hash value. "
				+ "Both the salt and the hash value are each 20 bytes (160 bits) long and together result in 80 bytes after HEX-encoding.</p>"
)

@DeprecatedPlugin(
		description = "The use of this plugin is deprecated due to security reasons. Consider using " +
			"\"Argon2id Password Hash\" instead.",
		useInstead = ScryptPasswordHash.class
)
@Builder
public class SHA1HexPasswordHash extends AbstractPreconfiguredPasswordHashConfiguration {

	/**
	 * Both collaborators are created here for each instance; no caller input selects them.
	 */
	public SHA1HexPasswordHash() {
		super(new SHA1PasswordHash(), new HexPasswordHashEncoder());
	}
}
