/*
 * Encrypts the output of an inner password hash with a symmetric key from a keystore and stores
 * the result Base64-encoded, then reverses that to check a password. Hashing runs the inner hash,
 * then encrypt, then Base64 encoding; checking runs Base64 decoding, then decrypt, then the inner
 * hash's own check. Both directions pick the cipher from cipherTransformation in the same way and
 * fetch the key through retrieveSecretKey on every call, so the keystore is loaded once per
 * operation. All settings are final and set in the constructor, which also test-loads the key
 * once.
 */
package com.taldezo.iam.core.misc.util.password.hash;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.core.misc.util.crypto.keystore.KeystoreConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.plugin.api.config.LogTypes;
import com.taldezo.iam.security.util.crypto.AesCbcIvIntegratedCipher;
import com.taldezo.iam.security.util.crypto.AesGcmIvIntegratedCipher;
import com.taldezo.iam.security.util.crypto.CipherException;
import com.taldezo.iam.security.util.crypto.DecryptionException;
import com.taldezo.iam.security.util.crypto.EncryptionException;
import com.taldezo.iam.security.util.crypto.IvIntegratedCipher;
import com.taldezo.iam.security.util.crypto.iv.SecureRandomIvGenerator;

import jakarta.annotation.Nonnull;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;

import lombok.Builder;
import lombok.NonNull;

import org.apache.commons.codec.binary.Base64;

/**
 * Wraps a password hash function to encrypt the computed password hash.
 */
public class EncryptedPasswordHashLogic {

    private static final ELogger LOG = ELoggerFactory.getLogger(EncryptedPasswordHashLogic.class);

    @NonNull
    private final PasswordHash internalHash;

    @NonNull
    private final String cipherTransformation;

    @NonNull
    private final String keyAlias;

    @NonNull
    private final String keyPassword;

    @NonNull
    private final KeystoreConfig keystore;

    @Builder
    public EncryptedPasswordHashLogic(
            @Nonnull PasswordHash internalHash,
            @Nonnull String cipherTransformation,
            @Nonnull KeystoreConfig keystore,
            @Nonnull String keyAlias,
            @Nonnull String keyPassword) {
        this.internalHash = internalHash;
        this.cipherTransformation = cipherTransformation;
        this.keyAlias = keyAlias;
        this.keyPassword = keyPassword;
        this.keystore = keystore;
        // The eager load only reports problems through the log and never throws, so a
        // misconfigured keystore shows up later as failed hashing and checks.
        checkKeystore();
    }

    private void checkKeystore() {
        try {
            retrieveSecretKey();
        } catch (Exception e) {
            // Catches every Exception, including the FailureException for a missing alias, so
            // construction never fails here.
            LOG.warn(LogTypes.CONFIGURATION_ERROR, "Could not load key from keystore.", e);
        }
    }

    public byte[] getPasswordHash(String password) {
        // Base64 makes the stored value 4/3 the size of the ciphertext, rounded up to a multiple
        // of 4; for example, 60 ciphertext bytes become 80 bytes.
        return Base64.encodeBase64(encrypt(internalHash.getPasswordHash(password)));
    }

    public boolean checkPasswordHash(String password, byte[] passwordHash) {
        try {
            byte[] decryptedHash = decrypt(Base64.decodeBase64(passwordHash));
            return internalHash.checkPasswordHash(password, decryptedHash);

        } catch (RuntimeException e) {
            // Any runtime failure, such as the FailureException from decryption or key loading,
            // becomes a false result, and only the message is logged, at debug level.
            LOG.debug("Failed to check encrypted password hash: " + e.getMessage());
            return false;
        }
    }

    private byte[] decrypt(byte[] passwordHash) {
        LOG.debug("Decrypting password...");

        try {
            // The case labels must match those in encrypt exactly; otherwise a value written by
            // one branch would be read by another.
            var decrypted = switch (cipherTransformation) {
                case "AES/GCM/NoPadding" -> decryptPasswordHash(passwordHash, new AesGcmIvIntegratedCipher());
                case "AES/CBC/PKCS5Padding" ->
                        decryptPasswordHash(passwordHash, new AesCbcIvIntegratedCipher());
                // Other transformations use a plain JCE Cipher initialised with only the key, so
                // no IV is passed in for decryption.
                default -> defaultDecryption(passwordHash);
            };
            LOG.info("Finished decrypting password.");
            return decrypted;

        } catch (GeneralSecurityException | CipherException e) {
            // Unchecked, so checkPasswordHash catches it and returns false.
            throw new FailureException("Could not decrypt password hash.", e);
        }
    }

    private byte[] defaultDecryption(byte[] passwordHash) throws GeneralSecurityException {
        var cipher = Cipher.getInstance(cipherTransformation);
        cipher.init(Cipher.DECRYPT_MODE, retrieveSecretKey());
        return cipher.doFinal(passwordHash);
    }

    private byte[] decryptPasswordHash(byte[] passwordHash, IvIntegratedCipher cipher) throws DecryptionException {
        // The IV-integrated ciphers take the raw key bytes from getEncoded rather than the Key
        // object.
        return cipher.decrypt(passwordHash, retrieveSecretKey().getEncoded());
    }

    private byte[] encrypt(byte[] passwordHash) {
        LOG.debug("Encrypting password...");
        try {
            var encrypted = switch (cipherTransformation) {
                case "AES/GCM/NoPadding" -> encryptPasswordHash(passwordHash, new AesGcmIvIntegratedCipher());
                case "AES/CBC/PKCS5Padding" ->
                        encryptPasswordHash(passwordHash, new AesCbcIvIntegratedCipher());
                default -> defaultEncryption(passwordHash);
            };

            LOG.info("Finished encrypting password.");
            return encrypted;
        } catch (GeneralSecurityException | CipherException e) {
            // Propagates out of getPasswordHash, which catches nothing.
            throw new FailureException("Could not encrypt password hash.", e);
        }
    }

    private byte[] defaultEncryption(byte[] passwordHash) throws GeneralSecurityException {
        var cipher = Cipher.getInstance(cipherTransformation);
        cipher.init(Cipher.ENCRYPT_MODE, retrieveSecretKey());
        return cipher.doFinal(passwordHash);
    }

    private byte[] encryptPasswordHash(byte[] passwordHash, IvIntegratedCipher cipher) throws EncryptionException {
        // A new SecureRandomIvGenerator is created for each call, so no generator is shared
        // between encryptions.
        return cipher.encrypt(passwordHash, retrieveSecretKey().getEncoded(), new SecureRandomIvGenerator());
    }

    private Key retrieveSecretKey() {
        // Loaded on every call; this class caches neither the keystore nor the key.
        KeyStore loadedKeystore = keystore.loadKeystore();
        LOG.debug("Trying to load key alias " + LogUtil.quote(keyAlias) + "...");

        return readSecretKey(loadedKeystore);
    }

    private Key readSecretKey(KeyStore loadedKeystore) {
        try {
            // Checked first so that a missing alias produces an error naming the alias, instead of
            // whatever getKey returns for it.
            if (!loadedKeystore.containsAlias(keyAlias)) {
                throw new FailureException("Alias " + keyAlias + " does not exist in the keystore.");
            }
            Key secretKey = loadedKeystore.getKey(keyAlias, keyPassword.toCharArray());
            LOG.info("Successfully loaded key with alias " + LogUtil.quote(keyAlias));
            return secretKey;

        } catch (GeneralSecurityException e) {
            // Wraps errors such as a wrong key password into the same unchecked FailureException
            // used for a missing alias.
            throw new FailureException("Could not load key " + LogUtil.quote(keyAlias), e);
        }
    }
}
