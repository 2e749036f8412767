package com.taldezo.iam.core.misc.impl.persistency.cipher;

import com.taldezo.iam.security.util.crypto.DecryptionException;
import com.taldezo.iam.security.util.crypto.EncryptionException;
import com.taldezo.iam.security.util.crypto.PBEStringCipherHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Base class for all cipher based persister plugins providing common methods for encryption and decryption.
 */
public abstract class CipherPersisterBase {

    /**
     * Names of context data keys whose String values are encrypted. Matching is exact and
     * case-sensitive, and duplicate names collapse.
     */
    private final Set<String> encryptedContextProperties = new HashSet<>();

    /**
     * Decrypts a property value.
     *
     * @param valueToDecrypt the property to decrypt
     * @param username       is used to vary the password
     * @return the decrypted property
     * @throws DecryptionException thrown if the decryption failed
     */
    protected String decryptProperty(String valueToDecrypt, String username) throws DecryptionException {
        // Null passes through unchanged in both directions. The username is lowercased with the
        // English locale, so "Alice" and "ALICE" give the same key regardless of the default
        // locale.
        return valueToDecrypt == null ? null
            : PBEStringCipherHelper.decrypt(valueToDecrypt, getCipherPassword(username.toLowerCase(Locale.ENGLISH)));
    }

    /**
     * Encrypts a property value.
     *
     * @param valueToEncrypt the property to encrypt
     * @param username       is used to vary the password
     * @return the encrypted property
     * @throws EncryptionException thrown if the encryption failed
     */
    protected String encryptProperty(String valueToEncrypt, String username) throws EncryptionException {
        return valueToEncrypt == null ? null
            : PBEStringCipherHelper.encrypt(valueToEncrypt, getCipherPassword(username.toLowerCase(Locale.ENGLISH)));
    }

    /**
     * Decrypts the values of given context data container.
     *
     * @param username the username used as key
     * @param ctxData  the container to decrypt
     * @throws DecryptionException thrown if decryption failed
     */
    protected void decryptContextDataContainer(String username, Map<String, Object> ctxData)
        throws DecryptionException {
        if (ctxData != null) {
            // Values are replaced through the entry, so the map is changed in place. Only String
            // values of configured keys change; other types and nulls are left as they are.
            for (Map.Entry<String, Object> e : ctxData.entrySet()) {
                if (isPropertyEncrypted(e.getKey())) {
                    Object value = e.getValue();
                    if (value instanceof String) {
                        e.setValue(decryptProperty((String) value, username));
                    }
                }
            }
        }
    }

    /**
     * Encrypts the values of given context data container.
     *
     * @param username the username used as key
     * @param ctxData  the container to encrypt
     * @throws EncryptionException thrown if encryption failed
     */
    protected void encryptContextDataContainer(String username, Map<String, Object> ctxData)
        throws EncryptionException {
        if (ctxData != null) {
            for (Map.Entry<String, Object> e : ctxData.entrySet()) {
                if (isPropertyEncrypted(e.getKey())) {
                    Object value = e.getValue();
                    if (value instanceof String) {
                        e.setValue(encryptProperty((String) value, username));
                    }
                }
            }
        }
    }

    /**
     * Determines whether a property is of type encrypted context data.
     *
     * @param propertyName the property
     * @return whether the given propertyName is configured as encrypted context data
     */
    protected boolean isPropertyEncrypted(String propertyName) {
        return encryptedContextProperties.contains(propertyName);
    }

    /**
     * Saves the names of the context properties to be encrypted.
     *
     * @param propertyNamesCsv the names of the context properties
     */
    protected void setEncryptedContextProperties(List<String> propertyNamesCsv) {
        // Clearing first makes a repeated activation replace the set instead of adding to it.
        encryptedContextProperties.clear();
        encryptedContextProperties.addAll(propertyNamesCsv);
    }

    protected abstract String getCipherPasswordFromConfig();

    /**
     * Key material is the configured password followed by the username the callers have already
     * lowercased. For example, password "pw" and user "alice" give "pwalice".
     */
    protected char[] getCipherPassword(String username) {
        return (getCipherPasswordFromConfig() + username).toCharArray();
    }
}
