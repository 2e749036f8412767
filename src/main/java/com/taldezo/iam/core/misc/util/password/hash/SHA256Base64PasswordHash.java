/*
 * Ready-made password hash that hands the raw salted SHA-256 hash and a base-64 encoder to the
 * preconfigured-configuration base class. The 64-byte salt-plus-digest value becomes 88
 * characters, because 64 bytes fill 22 three-byte groups of four characters each.
 */
package com.taldezo.iam.core.misc.util.password.hash;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;

@Builder
@Plugin(description = "Password hash plug-in that uses SHA-256 for hashing and base-64 for encoding the result."
        + "<p>Returns the base-64 encoded version of <code>SHA256(salt|password)</code> as hash value."
        + " Both the salt and the hash values are each 32 bytes long and together result in 88 bytes after base-64" +
        " encoding.</p> "
        + "<p><b>Security Warning:</b> The use of this plugin is discouraged due to security reasons."
        + " Consider using \"Argon2id Password Hash\" instead.</p>")
public class SHA256Base64PasswordHash extends AbstractPreconfiguredPasswordHashConfiguration {

    public SHA256Base64PasswordHash() {
        super(new SHA256PasswordHash(), new Base64PasswordHashEncoder());
    }
}
