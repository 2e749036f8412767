package com.taldezo.iam.core.misc.util.password.hash;

/**
 * A hash algorithm is a function that transforms the user's password into a one-way password hash, irreversibly
 * obfuscating the original password.
 *
 * <p><strong>Please note:</strong> Generated hashes must be encoded to UTF-8. Depending on the implementation, some
 * versions using a different encoding (such as ISO 8859-1) may still be supported for compatibility reasons only.
 */
public interface PasswordHash {

    /**
     * Generate a password hash for the given password. May use a salt, depending on the implementation.
     *
     * @param password Password.
     * @return password hash in the UTF-8 encoding
     */
    byte[] getPasswordHash(String password);

    /**
     * Compare the given password with the given password hash and return whether they match or not.
     *
     * @param password Password.
     * @param passwordHash UTF-8 encoded password hash.
     * @return true if equal
     */
    boolean checkPasswordHash(String password, byte[] passwordHash);
}
