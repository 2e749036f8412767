/*
 * Provides static RSA helpers using "RSA/ECB/PKCS1Padding": encrypting a UTF-8 string to bytes and
 * back, wrapping and unwrapping a SecretKey, and parsing RSA keys. Keys can be parsed from X.509,
 * PKCS#8 or password-protected PKCS#8 encodings. Each call builds its own javax.crypto.Cipher, so
 * calls share no state. The parse methods produce the key objects that encrypt, decrypt, wrapKey
 * and unwrapKey take.
 */
package com.taldezo.iam.security.util.crypto;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A simple crypto class to encrypt/decrypt strings with RSA.
 */
public final class RsaCipher {

    /**
     * Used in both directions, so decrypt restores exactly the characters that encrypt received.
     */
    private static final Charset STRING_ENCODING = StandardCharsets.UTF_8;

    private static final String CIPHER = "RSA/ECB/PKCS1Padding";

    /**
     * Private, so the class is used only through its static methods.
     */
    private RsaCipher() {
    }

    /**
     * Encrypt a string with a rsa public key.
     *
     * @param string the string.
     * @param key    the key.
     * @return the encrypted string.
     */
    public static byte[] encrypt(String string, PublicKey key) throws GeneralSecurityException {
        // Empty strings are refused as well as null, so an empty plaintext never reaches the
        // cipher.
        if (string == null || string.length() == 0) {
            throw new IllegalArgumentException("String to encrypt is null or empty");
        }

        if (key == null) {
            throw new IllegalArgumentException("public key must not be null");
        }

        // A new Cipher is built on each call because Cipher objects keep state between init and
        // doFinal and must not be shared across concurrent calls.
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(CIPHER);
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key);
        // The limit applies to the UTF-8 byte length, not the character count; with PKCS#1 v1.5
        // padding it is the modulus size minus 11 bytes, for example 245 bytes for a 2048-bit key,
        // and doFinal throws beyond that.
        return cipher.doFinal(string.getBytes(STRING_ENCODING));
    }

    /**
     * Decrypt a byte array with a rsa private key.
     *
     * @param encrypted the encrypted string.
     * @param key       the key.
     * @return the plaintext string.
     */
    public static String decrypt(byte[] encrypted, PrivateKey key)
            throws GeneralSecurityException {
        if (encrypted == null || encrypted.length == 0) {
            throw new IllegalArgumentException("data to decrypt is null or empty");
        }
        if (key == null) {
            throw new IllegalArgumentException("private key must not be null");
        }
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(CIPHER);
    	cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key);
    	// A key that does not match the data, or corrupted data, makes doFinal throw a
    	// GeneralSecurityException such as BadPaddingException.
    	return new String(cipher.doFinal(encrypted), STRING_ENCODING);
    }

    /**
     * Parses a public key from the given byte array.
     * <p>
     * This does not check that private key matching the public key is
     * present.
     *
     * @param bytes public key in X.509 encoding.
     *
     * @throws GeneralSecurityException the given bytes is not a valid X.509 encoed key.
     */
    public static RSAPublicKey toPublicKey(byte[] bytes) throws GeneralSecurityException {
        KeyFactory rsaKeyFac = KeyFactory.getInstance("RSA");
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
        // The RSA KeyFactory returns RSA keys, so the cast holds; bytes that are not a valid X.509
        // key make generatePublic throw InvalidKeySpecException.
        return (RSAPublicKey) rsaKeyFac.generatePublic(keySpec);
    }

    /**
     * Parses a private key from the given byte array.
     *
     * @param bytes private key in PKCS#8 encoding.
     *
     * @throws GeneralSecurityException the given bytes is not a valid PKCS#8 encoed key.
     */
    public static RSAPrivateKey toPrivateKey(byte[] bytes) throws GeneralSecurityException {
        KeyFactory rsaKeyFac = KeyFactory.getInstance("RSA");
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(bytes);
        return (RSAPrivateKey) rsaKeyFac.generatePrivate(keySpec);
    }

    /**
     * Decrypts a password encrypted private key from a given byte array.
     *
     * @param privateKeyBytes (private key info)
     * @param password        password protecting the private key.
     *
     * @throws GeneralSecurityException the given bytes is not contains an PKCS8
     *                                  encrypted private key.
     */
    public static RSAPrivateKey toPrivateKey(byte[] privateKeyBytes, String password)
            throws GeneralSecurityException, IOException {
        EncryptedPrivateKeyInfo encryptPKInfo = new EncryptedPrivateKeyInfo(privateKeyBytes);
        // The Cipher and the SecretKeyFactory both use the PBE algorithm name stored in the
        // encrypted key info, so the encryption scheme comes from the data itself.
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(encryptPKInfo.getAlgName());
        PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray());
        SecretKeyFactory secFac = SecretKeyFactory.getInstance(encryptPKInfo.getAlgName());
        Key pbeKey = secFac.generateSecret(pbeKeySpec);
        AlgorithmParameters algParams = encryptPKInfo.getAlgParameters();
        // The salt and iteration count come from the stored algorithm parameters; a wrong password
        // usually surfaces as an exception from getKeySpec below.
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, pbeKey, algParams);
        KeySpec pkcs8KeySpec = encryptPKInfo.getKeySpec(cipher);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return (RSAPrivateKey) kf.generatePrivate(pkcs8KeySpec);
    }

    /**
     * Wrap a {@link SecretKey} using a public key.
     *
     * @param secretKey the key the wrap.
     * @param publicKey the public key to use for wrapping.
     *
     * @return the wrapped key.
     *
     * @see #unwrapKey(byte[], String, PrivateKey)
     */
    public static byte[] wrapKey(SecretKey secretKey, PublicKey publicKey)
            throws GeneralSecurityException {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(CIPHER);
        cipher.init(javax.crypto.Cipher.WRAP_MODE, publicKey);
        // The secret key's encoded bytes are encrypted under the same PKCS#1 padding, so they must
        // fit the same size limit as encrypt.
        return cipher.wrap(secretKey);
    }

    /**
     * Unwrap a wrapped secret key using a private key.
     *
     * @param encryptedKey          the wrapped key to decrypt.
     * @param wrappedKeyAlgorithm   the algorithm of the key to decrypt.
     * @param privateKey            the private key to decrypt.
     *
     * @return the unwrapped key.
     *
     * @see #wrapKey(SecretKey, PublicKey)
     */
    public static SecretKey unwrapKey(byte[] encryptedKey, String wrappedKeyAlgorithm, PrivateKey privateKey)
            throws GeneralSecurityException {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(CIPHER);
        cipher.init(javax.crypto.Cipher.UNWRAP_MODE, privateKey);
        // The wrapped bytes carry no algorithm, so wrappedKeyAlgorithm must name the original
        // key's algorithm, for example "AES"; the cast holds because SECRET_KEY is requested.
        return (SecretKey)cipher.unwrap(encryptedKey, wrappedKeyAlgorithm, javax.crypto.Cipher.SECRET_KEY);
    }
}
