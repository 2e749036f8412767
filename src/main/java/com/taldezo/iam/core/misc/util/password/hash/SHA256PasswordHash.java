/*
 * Hashes passwords as a random 32-byte salt followed by the 32-byte SHA-256 digest of the salt and
 * then the password bytes, and checks passwords against such values. New hashes always use UTF-8.
 * Checking reads the salt from the first 32 stored bytes and recomputes the full 64-byte value
 * through the same internal routine. It tries UTF-8 and then ISO-8859-1, so hashes made from
 * either encoding still match.
 */
package com.taldezo.iam.core.misc.util.password.hash;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.security.util.SecureComparison;
import com.taldezo.iam.security.util.SeededSecureRandom;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.Random;

import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.ArrayUtils;
import org.bouncycastle.crypto.digests.SHA256Digest;

@Plugin(description = "Password hash plug-in that uses SHA-256 for hashing."
        + "<p>Returns <code>salt|SHA256(salt|password)</code> as hash value."
        + " Both the salt and the hash values are each 32 bytes long.</p> "
        + "<p><b>Security Warning:</b> The use of this plugin is discouraged due to security reasons."
        + " Consider using \"Argon2id Password Hash\" instead.</p>")
@Builder
@NoArgsConstructor
public class SHA256PasswordHash implements RawPasswordHash {

    private static final int SALT_LENGTH = 32;
    private static final int SHA256_LENGTH = 32;
    /**
     * A single random source shared by all instances; each createSalt call fills a new array from
     * it.
     */
    private static final Random RANDOM = SeededSecureRandom.getInstance();

    /**
     * @param length The length in bytes of the salt.
     */
    protected final byte[] createSalt(int length) {
        byte[] res = new byte[length];
        RANDOM.nextBytes(res);
        return res;
    }

    /**
     * Returns <code>salt|SHA256(salt|password)</code> as hash value. Both the salt and the hash values are each 32
     * bytes long.
     */
    private byte[] getPasswordHashInternal(String password, byte[] salt, Charset charset) {
        byte[] pwdBytes = password.getBytes(charset);
        SHA256Digest sha256 = new SHA256Digest();
        // Exactly SALT_LENGTH bytes are digested while the whole salt array is prepended, so the
        // salt must be 32 bytes long.
        sha256.update(salt, 0, SALT_LENGTH);
        sha256.update(pwdBytes, 0, pwdBytes.length);
        byte[] sha256Hash = new byte[SHA256_LENGTH];
        sha256.doFinal(sha256Hash, 0);
        // Yields 64 bytes, with the salt at 0..31 and the digest at 32..63.
        return ArrayUtils.addAll(salt, sha256Hash);
    }

    /**
     * Returns <code>salt|SHA256(salt|password)</code> as hash value. Both the salt and the hash values are each 32
     * bytes long.
     */
    @Override
    public byte[] getPasswordHash(String password) {
        Objects.requireNonNull(password, "password must not be null");
        return getPasswordHashInternal(password, createSalt(SALT_LENGTH), StandardCharsets.UTF_8);
    }

    @Override
    public boolean checkPasswordHash(String password, byte[] passwordHash) {
        // The second attempt covers hashes built from single-byte ISO-8859-1 password bytes. For
        // example, 'ü' is two bytes in UTF-8 but one in ISO-8859-1, so only the fallback
        // reproduces such a hash.
        return checkPasswordHash(password, passwordHash, StandardCharsets.UTF_8) ||
                checkPasswordHash(password, passwordHash, StandardCharsets.ISO_8859_1);
    }

    private boolean checkPasswordHash(String password, byte[] passwordHash, Charset charset) {
        Objects.requireNonNull(password, "password must not be null");
        Objects.requireNonNull(passwordHash, "salt must not be null");

        // Values shorter than 64 bytes cannot hold the salt and digest and are rejected before any
        // hashing.
        if (passwordHash.length < SALT_LENGTH + SHA256_LENGTH) {
            return false;
        }

        byte[] salt = ArrayUtils.subarray(passwordHash, 0, SALT_LENGTH);
        byte[] recomputedHash = getPasswordHashInternal(password, salt, charset);
        return SecureComparison.isEqual(passwordHash, recomputedHash);
    }
}
