package com.taldezo.iam.security.util.crypto;

/**
 * Interface used for encrypting (using a password) and subsequent decrypting of Strings.
 */
public interface StringCipher {
    /**
     * Encrypts the input using the password.
     * See also {@link #decrypt(String, String)}.
     *
     * @param input The text that should be encrypted.
     * @param password The password used for the encryption.
     * @return The cipher text.
     */
    String encrypt(final String input, final String password) throws EncryptionException;

    /**
     * Decrypts the input using the password.
     *
     * @param input The cipher text that should be decrypted
     * @param password the password used to DEcrypt the cipher
     * @return The decrypted text.
     * @throws DecryptionException If the input is invalid and cannot be decrypted.
     */
    String decrypt(final String input, final String password) throws DecryptionException;

}
