/*
 * Implements the string cipher with an RSA key pair: the public key encrypts and the private key
 * decrypts. The plugin framework fills the three file and passphrase properties, or the builder
 * constructor sets them. After activation the framework calls preprocessCipherConfiguration, which
 * reads both key files into the publicKey and privateKey fields. Later encrypt and decrypt calls
 * use those two parsed keys, so they depend on that activation step having finished without error.
 * Ciphertext travels as a Base64 string, and blank input passes through unchanged in both
 * directions.
 */
package com.taldezo.iam.core.misc.util.crypto;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.FileProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.security.util.crypto.RsaCipher;
import com.taldezo.iam.security.util.crypto.StringCipher;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

import static lombok.AccessLevel.PRIVATE;

@Plugin(displayName = "RSA Encryption",
        description = "String Cipher implementation using asymmetric encryption "
                + "using an RSA private/public key pair.")
@FieldDefaults(level = PRIVATE)
@NoArgsConstructor
public class RsaEncryption implements StringCipher {

    @FileProperty(description = "The public key used to encrypt the password. Notice that it has to be in DER "
            + "format.", optional = false, assureExistence = true, assureReadable = true, isFile = true,
            exampleValues = "publicKey.key")
    private File publicKeyFile;

    @FileProperty(description = "The private key used to decrypt the password. Notice that it has to be in PKCS#8 "
            + "DER format (not 'openSSL format'). If the private key file is encrypted, the passphrase has to be set "
            + "below."
            + "<p/>Such a key can for example be generated using:"
            + "<br/><code>openssl genrsa -des3 -out newkey.pem"
            + "<br/>openssl pkcs8 -topk8 -in newkey.pem -out encryptedprivatekey.key -outform der</code>",
            optional = false, assureExistence = true, assureReadable = true, isFile = true,
            exampleValues = "privateKey.key")
    private File privateKeyFile;

    @StringProperty(description = "Passphrase to protect the private key file. If no passphrase is configured, it "
            + "is assumed that the private key file is not password-protected.", optional = true, isSensitive = true)
    private String privateKeyPassphrase;

    /**
     * Parsed from publicKeyFile during activation. It stays null until then, so encrypt cannot
     * work before preprocessCipherConfiguration has run.
     */
    private PublicKey publicKey;

    /**
     * Parsed from privateKeyFile during activation. Until then it is null, so decrypt needs
     * activation to have run first.
     */
    private PrivateKey privateKey;

    /**
     * Only stores the configuration and loads no keys. Code that builds an instance this way must
     * still trigger the activation step before it encrypts or decrypts.
     */
    @Builder
    public RsaEncryption(File publicKeyFile, File privateKeyFile, String privateKeyPassphrase) {
        this.publicKeyFile = publicKeyFile;
        this.privateKeyFile = privateKeyFile;
        this.privateKeyPassphrase = privateKeyPassphrase;
    }

    @AfterConfigActivation
    void preprocessCipherConfiguration() throws InitializeException {
        // Both keys are cleared first so that if a reload fails, the instance keeps no keys from
        // an earlier configuration. Because the private key loads first, a bad public key file
        // still leaves a new private key set and publicKey null.
        privateKey = null;
        publicKey = null;

        // Load private key
        try {
            byte[] privateKeyBytes = Files.toByteArray(privateKeyFile);
            // The branch checks only for null, so an empty but non-null passphrase still takes the
            // passphrase path.
            if (privateKeyPassphrase != null) {
                privateKey = RsaCipher.toPrivateKey(privateKeyBytes, privateKeyPassphrase);
            } else {
                privateKey = RsaCipher.toPrivateKey(privateKeyBytes);
            }
        } catch (IOException e) {
            throw new InitializeException("Error reading private key", e);
        } catch (GeneralSecurityException e) {
            throw new InitializeException("File did not contain a valid private key: " + e.getMessage(), e);
        }

        // Load public key
        try {
            byte[] publicKeyBytes = Files.toByteArray(publicKeyFile);
            publicKey = RsaCipher.toPublicKey(publicKeyBytes);
        } catch (IOException e) {
            throw new InitializeException("Error reading public key", e);
        } catch (GeneralSecurityException e) {
            throw new InitializeException("File did not contain a valid public key", e);
        }
    }

    @Override
    public String encrypt(String content, String salt) {
        // The salt argument is not used. A null, empty or whitespace-only value, such as "  ",
        // comes back as it was and is never encrypted.
        if (StringUtils.isBlank(content)) {
            return content;
        }
        try {
            // RSA output is binary, so it is Base64-encoded here, and decrypt reverses that step
            // before it deciphers.
            return Base64.encodeBase64String(RsaCipher.encrypt(content, publicKey));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to encrypt content: " + e.getMessage(), e);
        }
    }

    @Override
    public String decrypt(String encrypted, String salt) {
        // This mirrors encrypt: a blank value is returned unchanged, which matches how encrypt
        // passes blank content through.
        if (StringUtils.isBlank(encrypted)) {
            return encrypted;
        }
        try {
            // The input is Base64-decoded back into the RSA ciphertext bytes and then deciphered
            // with the private key loaded at activation.
            return RsaCipher.decrypt(Base64.decodeBase64(encrypted), privateKey);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to decrypt content: " + e.getMessage(), e);
        }
    }
}
