/*
 * Ready-made password hash that hands the raw salted SHA-256 hash and a hex encoder to the
 * preconfigured-configuration base class. Each of the 64 salt-plus-digest bytes becomes two hex
 * characters, giving 128 characters.
 */
package com.taldezo.iam.core.misc.util.password.hash;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;

@Builder
@Plugin(description = "Password hash plugin that uses SHA-256 for hashing and Hex for encoding the result."
        + "<p>Returns the hex-encoded version of <code>SHA256(salt|password)</code> as hash value."
        + " Both the salt and the hash values are each 32 bytes long and together result in 128 bytes after hex " +
        "encoding.</p>"
        + "<p><b>Security Warning:</b> The use of this plugin is discouraged due to security reasons."
        + " Consider using \"Argon2id Password Hash\" instead.</p>")
public class SHA256HexPasswordHash extends AbstractPreconfiguredPasswordHashConfiguration {

    public SHA256HexPasswordHash() {
        super(new SHA256PasswordHash(), new HexPasswordHashEncoder());
    }
}
