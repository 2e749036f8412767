/*
 * Plugin configuration that holds the settings for an encrypting password hash and hands them to
 * an EncryptedPasswordHashLogic once the configuration is activated. The properties are filled
 * either by the plugin framework through the no-args constructor or by the builder. After that,
 * initializeEncryptedPasswordHash builds the logic object from the current values. getPasswordHash
 * and checkPasswordHash only forward to that logic, so activation must run before either is
 * called; until then logic is null and both calls throw a NullPointerException.
 */
package com.taldezo.iam.core.misc.util.password.hash;

import com.taldezo.iam.core.misc.util.crypto.keystore.KeystoreConfig;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Wraps a password hash function to encrypt the computed password hash.
 */
@Plugin(
        displayName = "Encrypted Password Hash",
        description =
                """
                <p>Stores the password hash in encrypted form. It will first call the internal hash function and then \
                encrypt the resulting hash.</p>\
                <p>If a password history is required, wrap this plugin in a 'History Password Hash'. However, \
                bear in mind that an encrypted hash can be longer than the hash value itself. This affects the number of \
                possible entries of 'Max History Length' in 'History Password Hash'.</p>\
                """)
@Groups(groupSequence = {"Basic Settings", "Advanced Settings"}, openGroups = "Basic Settings")
@NoArgsConstructor
public class EncryptedPasswordHashConfig implements PasswordHash {

    // Inner hash applied to the plain password before encryption; checking decrypts the stored
    // value and hands the comparison back to this function.
    @PluginProperty(description = "The password hash function.", optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private PasswordHash hashFunction;

    // The logic calls loadKeystore on every encryption and decryption, not just once at
    // activation.
    @PluginProperty(
            description =
                    "The configuration of the keystore. "
                            + "The keystore is used to load the secret key for the "
                            + "encryption and decryption of the hash.",
            optional = false)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private KeystoreConfig keystore;

    // Must name an entry that exists in the keystore; otherwise key lookup fails, so hashing
    // throws and checking returns false.
    @StringProperty(
            description = "The alias of the secret symmetric key in the given keystore to encrypt the hash.",
            optional = false,
            exampleValues = "mykey")
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String encryptionKeyAlias;

    // Passed as a char array to KeyStore.getKey to unlock the key entry under the alias.
    @StringProperty(description = "The password of the secret key to encrypt the hash.", optional = false, isSensitive = true)
    @GroupProperty(groupIdentifier = "Basic Settings")
    private String encryptionKeyPassword;

    // Only the GCM and CBC values get the IV-integrated ciphers; any other string, including the
    // ECB value, goes straight to Cipher.getInstance, and an unknown name fails on each call.
    @StringProperty(
            description =
                    """
                    The cipher to encrypt the hash. A symmetric cipher is required.
                    The supported symmetric ciphers are:
                    <ul>
                    \t<li>AES/GCM/NoPadding</li>
                    \t<li>AES/CBC/PKCS5Padding</li>
                    \t<li>AES/ECB/PKCS5Padding (not recommended)</li>
                    </ul>

                    Caution: Changing the cipher in productive setups means that existing hashes cannot be decrypted \
                    anymore. When changing the encryption cipher, make sure to configure the previous cipher in the Legacy Hash Functions.\
                    """,
            optional = true,
            defaultValue = "AES/GCM/NoPadding",
            suggestedValues = {
                "AES/GCM/NoPadding",
                "AES/CBC/PKCS5Padding",
                "AES/ECB/PKCS5Padding"
            })
    @GroupProperty(groupIdentifier = "Advanced Settings")
    private String cipherTransformation;

    // Assigned only in initializeEncryptedPasswordHash, so it stays null for any instance that has
    // not gone through activation, including one made by the builder.
    @SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
    private EncryptedPasswordHashLogic logic;

    // Only assigns fields and does not build the logic, so a builder-made instance still needs
    // initializeEncryptedPasswordHash before use.
    @Builder
    public EncryptedPasswordHashConfig(
            PasswordHash hashFunction,
            KeystoreConfig keystore,
            String encryptionKeyAlias,
            String encryptionKeyPassword,
            String cipherTransformation) {
        this.hashFunction = hashFunction;
        this.keystore = keystore;
        this.encryptionKeyAlias = encryptionKeyAlias;
        this.encryptionKeyPassword = encryptionKeyPassword;
        this.cipherTransformation = cipherTransformation;
    }

    @Override
    public byte[] getPasswordHash(String password) {
        // The result is the Base64 text of the encrypted inner hash, not the inner hash itself.
        return logic.getPasswordHash(password);
    }

    @Override
    public boolean checkPasswordHash(String password, byte[] passwordHash) {
        // A false result covers both a wrong password and a stored value that cannot be decoded or
        // decrypted.
        return logic.checkPasswordHash(password, passwordHash);
    }

    // The logic takes the field values as they are when this runs, so later changes to the fields
    // are not seen until it runs again. The logic constructor also tries to load the key once and
    // only logs a warning on failure, so a bad keystore setting does not stop activation.
    @AfterConfigActivation
    void initializeEncryptedPasswordHash() {
        logic = EncryptedPasswordHashLogic.builder()
                .internalHash(hashFunction)
                .cipherTransformation(cipherTransformation)
                .keystore(keystore)
                .keyAlias(encryptionKeyAlias)
                .keyPassword(encryptionKeyPassword)
                .build();
    }
}
