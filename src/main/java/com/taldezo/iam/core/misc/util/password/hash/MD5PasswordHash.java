/*
 * Computes and verifies raw, unsalted 16-byte MD5 digests of passwords. Hashing always encodes the
 * password as UTF-8. Verification recomputes the digest under UTF-8 and then ISO-8859-1 and
 * accepts a match with either.
 */
package com.taldezo.iam.core.misc.util.password.hash;

import com.taldezo.iam.security.util.SecureComparison;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

/**
 * Password hash implementation that uses MD5 without salt.
 */
public class MD5PasswordHash implements RawPasswordHash {

    @Override
    public byte[] getPasswordHash(String password) {
        // The null check runs here because the private overload would otherwise fail inside
        // String.getBytes.
        Objects.requireNonNull(password, "password is null");
        return getPasswordHash(password, StandardCharsets.UTF_8);
    }

    private byte[] getPasswordHash(String password, Charset charset) {
        try {
            // A new MessageDigest is obtained on every call, so no digest state is shared between
            // concurrent calls on one instance.
            var md = MessageDigest.getInstance("MD5");
            return md.digest(password.getBytes(charset));
        } catch (NoSuchAlgorithmException e) {
            // Every Java SE implementation is required to provide MD5, so this is reached only on
            // a nonconforming runtime.
            throw new IllegalStateException("MD5 algorithm not supported by JVM.", e);
        }
    }

    @Override
    public boolean checkPasswordHash(String password, byte[] passwordHash) {
        Objects.requireNonNull(password, "password must not be null");
        Objects.requireNonNull(passwordHash, "passwordHash must not be null");
        // Check for hashes with UTF-8 encoding and, for compatibility reasons, also ISO-8859-1
        return checkPasswordHash(password, passwordHash, StandardCharsets.UTF_8)
                || checkPasswordHash(password, passwordHash, StandardCharsets.ISO_8859_1);
    }

    private boolean checkPasswordHash(String password, byte[] passwordHash, Charset charset) {
        var recomputedHash = getPasswordHash(password, charset);
        // The stored array is compared with the freshly computed 16-byte digest.
        return SecureComparison.isEqual(passwordHash, recomputedHash);
    }
}
