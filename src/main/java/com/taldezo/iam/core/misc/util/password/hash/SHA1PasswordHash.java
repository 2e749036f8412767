/*
 * Hashes passwords as a random 20-byte salt followed by the 20-byte SHA-1 digest of the salt and
 * then the password bytes, and checks a password against such a stored value. getPasswordHash
 * draws a fresh salt and encodes the password as UTF-8. checkPasswordHash takes the salt from the
 * first 20 stored bytes and rebuilds the whole value through the same internal routine, trying
 * UTF-8 first and then ISO-8859-1. It then compares the rebuilt value with the stored one.
 */
package com.taldezo.iam.core.misc.util.password.hash;

import com.taldezo.iam.plugin.api.annotation.config.DeprecatedPlugin;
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
import org.bouncycastle.crypto.digests.SHA1Digest;

@Plugin(description = "Password hash plug-in that uses SHA-1 for hashing."
        + "<p>Returns <code>salt|SHA1(salt|password)</code> as hash value."
        + " Both the salt and the hash values are each 20 bytes long.</p> ")
@DeprecatedPlugin(description = "The use of this plugin is deprecated due to security reasons."
        + " Consider using \"Argon2id Password Hash\" instead.",
        useInstead = ScryptPasswordHash.class)
@Builder
@NoArgsConstructor
public class SHA1PasswordHash implements RawPasswordHash {

    private static final int SALT_LENGTH_IN_BYTES = 20;
    private static final int SHA1_LENGTH_IN_BYTES = 20;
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
     * Returns <code>salt|SHA1(salt|password)</code> as hash value. Both the salt and the hash values are each 20 bytes
     * long.
     *
     * @param salt The salt (must be of length {@link #SALT_LENGTH_IN_BYTES}).
     */
    private byte[] getPasswordHashInternal(String password, byte[] salt, Charset charset) {
        byte[] pwdBytes = password.getBytes(charset);
        SHA1Digest sha1 = new SHA1Digest();
        // Only the first 20 salt bytes enter the digest, but the whole array is prepended to the
        // result, so callers must pass exactly 20 bytes.
        sha1.update(salt, 0, SALT_LENGTH_IN_BYTES);
        sha1.update(pwdBytes, 0, pwdBytes.length);

        byte[] sha1Hash = new byte[SHA1_LENGTH_IN_BYTES];
        sha1.doFinal(sha1Hash, 0);
        // For a 20-byte salt the result is always 40 bytes, with the salt at 0..19 and the digest
        // at 20..39.
        return ArrayUtils.addAll(salt, sha1Hash);
    }

    /**
     * Returns <code>salt|SHA1(salt|password)</code> as hash value. Both the salt and the hash values are each 20 bytes
     * long.
     */
    @Override
    public byte[] getPasswordHash(String password) {
        Objects.requireNonNull(password, "password must not be null");
        return getPasswordHashInternal(password, createSalt(SALT_LENGTH_IN_BYTES), StandardCharsets.UTF_8);
    }

    @Override
    public boolean checkPasswordHash(String password, byte[] passwordHash) {
        // Stored values may come from a different byte encoding of the same password. For example,
        // 'é' is two bytes in UTF-8 but one in ISO-8859-1, so the second attempt matches a hash
        // built from the one-byte form. ASCII-only passwords are simply hashed twice on a
        // mismatch.
        return checkPasswordHash(password, passwordHash, StandardCharsets.UTF_8) ||
                checkPasswordHash(password, passwordHash, StandardCharsets.ISO_8859_1);
    }

    private boolean checkPasswordHash(String password, byte[] passwordHash, Charset charset) {
        Objects.requireNonNull(password, "password must not be null");
        Objects.requireNonNull(passwordHash, "password hash must not be null");

        // A value shorter than salt plus digest (40 bytes) cannot supply a full salt to reuse. It
        // is rejected here instead of reaching the digest with too few bytes.
        if (passwordHash.length < SALT_LENGTH_IN_BYTES + SHA1_LENGTH_IN_BYTES) {
            return false;
        }

        byte[] salt = ArrayUtils.subarray(passwordHash, 0, SALT_LENGTH_IN_BYTES);
        byte[] recomputedHash = getPasswordHashInternal(password, salt, charset);
        return SecureComparison.isEqual(passwordHash, recomputedHash);
    }
}
