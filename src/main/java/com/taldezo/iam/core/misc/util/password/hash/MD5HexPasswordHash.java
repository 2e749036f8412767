/*
 * Configures the hex-output counterpart of the base-64 MD5 plug-in. Both pass the same
 * MD5PasswordHash digester to the superclass constructor and differ only in the encoder they
 * supply.
 */
package com.taldezo.iam.core.misc.util.password.hash;

import com.taldezo.iam.plugin.api.annotation.config.DeprecatedPlugin;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;

/** Legacy password hash class. */
@Plugin(
        description =
                "Password hash plug-in that uses MD5 for hashing and HEX-encoding for the "
                        + "result.<p>Returns the HEX-encoded version of <code>MD5(password)</code> as hash value, i.e. no "
                        + "salt is included. The hash values is 16 bytes long and results in 32 bytes after HEX-encoding.</p> ")
@DeprecatedPlugin(
        useInstead = ScryptPasswordHash.class,
        description = "The use of this plugin is deprecated due to security reasons. "
                + "Consider using \"Argon2id Password Hash\" instead.")
@Builder
public class MD5HexPasswordHash extends AbstractPreconfiguredPasswordHashConfiguration {

    public MD5HexPasswordHash() {
        // Each digest byte becomes two hex digits, so the 16-byte MD5 result always encodes to 32
        // characters with no padding.
        super(new MD5PasswordHash(), new HexPasswordHashEncoder());
    }
}
