/*
 * Wraps another credential persister so that selected credential fields are stored encrypted. On
 * load it fetches the bean from the wrapped persister and decrypts it in place: the serial number
 * and data of the current and the next credential, and the configured context properties. On store
 * it encrypts a clone and hands that clone to the wrapped persister. The encryptSerial and
 * encryptCredentialData flags decide which credential fields are touched. The context-property
 * names live in the CipherPersisterBase set, which preprocessConfiguration fills after
 * configuration activation. Every value is keyed by the configured password plus the lowercased
 * username.
 */
package com.taldezo.iam.core.misc.impl.persistency.cipher;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.impl.persistency.CredentialData;
import com.taldezo.iam.core.misc.persistency.CredentialBean;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.plugin.api.exception.InitializeException;
import com.taldezo.iam.security.util.crypto.DecryptionException;
import com.taldezo.iam.security.util.crypto.EncryptionException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;

@Plugin(description = "<p>Encrypts and decrypts selected fields of credential data. Uses an underlying other credential persister "
    + "plugin to load and store data, i.e. it is applicable to any other credential persister plugin. </p>"
    + "<p>Note that data that is not (yet) encrypted can be read as plaintext. The first time the field is "
    + "written(because of a change in the very field itself), it will be encrypted. This makes migration of data "
    + "and mixture with encrypted and non-encrypted data possible. It also implies that this encryption <b>provides "
    + "secrecy (confidentiality) but no authenticity!</b></p>"
    + "<p>The following restrictions apply when using data field encryption: <ul> "
    + "<li>Encryption can only be applied to the serial number, the credential data and context data fields.</li> "
    + "<li>Encryption of context data properties can only be applied to string type properties.</li> "
    + "<li>Encryption cannot be applied to the username (even if part of the context data container)</li> "
    + "<li>Searching on encrypted fields is not supported.</li> "
    + "<li>If encrypting a context data property that is also used by other persister plugins "
    + "     (e.g. a user persister plugin), make sure that the other plugin also encrypts the field.</li> "
    + "<li> Note that encrypted strings are larger than their plain counterpart. Make sure to allow long strings in "
    + "the underlying persister plugin. The shortest encrypted string is 38 characters long. For longer strings, "
    + " doubling the plain string length makes a good upper boundary.</li></ul></p>")
@PluginLicenseRestriction(moduleAffiliation = "DataEncryption")
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CipherCredentialPersister extends CipherPersisterBase implements CredentialPersister {

    // Delegate that does the actual loading and storing; this class only transforms values on the
    // way in and out, so the wrapped persister's own lookup and uniqueness rules still apply.
    @PluginProperty(
        description = "The underlying persister plugin used to load and store data.",
        optional = false)
    private CredentialPersister credentialPersister;

    // Loads and stores both check this same flag, so switching it off after serials were stored
    // encrypted makes loads return the stored ciphertext unchanged.
    @BooleanProperty(
        description = "Set to TRUE if the serial number of the credential should be encrypted.",
        defaultValue = "false",
        optional = true)
    private boolean encryptSerial;

    // Governs the data field of both the current and the next credential and defaults to true,
    // unlike the serial flag; it must match how the stored data was written, because loads only
    // decrypt while it is set.
    @BooleanProperty(
        description = "Set to TRUE if the credential data of the credential should be encrypted.",
        defaultValue = "true",
        optional = true)
    private boolean encryptCredentialData;

    // Raw configured names; isPropertyEncrypted reads the separate private set in
    // CipherPersisterBase, so this list has no effect until preprocessConfiguration copies it
    // there.
    @StringListProperty(
        description = "<p>Specifies a  list of names of string context data properties that have to be stored encrypted"
            + " on the database.</p>",
        optional = false,
        exampleElements = {"firstname", "givenname", "phonenumber"})
    private List<String> encryptedContextProperties;

    // Joined with the lowercased username for every value, so a field encrypted by another plugin
    // only decrypts here if that plugin used the same password and the same username.
    @StringProperty(
        description = "<p> Password used for the encryption and decryption.</p>"
            + "<p> If other persister plugins (e.g. a UserPersister plugin) also use encryption on "
            + " data fields encrypted in this plugin, make sure they use the same password.</p>"
            + "<p> This property supports the extended string syntax, i.e. its value may be configured "
            + " scrambled or in an external file (see example values).</p>",
        optional = false,
        isSensitive = true)
    private String cipherPassword;

    // The caller receives the very bean the delegate produced, with its fields rewritten to
    // decrypted values.
    @Override
    public CredentialBean getPersistentCredentialByUsername(String username)
        throws NotUniqueException,
        NotFoundException,
        PersisterException {
        CredentialBean cb = getCredentialPersister().getPersistentCredentialByUsername(username);
        try {
            // Null current or next credentials are skipped inside the helpers, so a bean without a
            // pending next credential needs no special handling.
            decryptSerial(cb.getCurrent(), username);
            decryptSerial(cb.getNext(), username);
            decryptTokenData(cb.getCurrent(), username);
            decryptTokenData(cb.getNext(), username);
            // Only String values under configured keys are decrypted; other keys and non-String
            // values pass through as loaded.
            decryptContextDataContainer(username, cb.getContextDataContainer());
            return cb;
        } catch (DecryptionException e) {
            // A failure on any field aborts the load; fields decrypted before it stay changed on
            // the bean, but the bean is not returned.
            throw new PersisterException("failed to decrypt values: " + e.getMessage(), e);
        }
    }

    // The username given here keys the encryption, so later loads must use the same username,
    // ignoring case, to decrypt.
    @Override
    public void makeCredentialPersistent(String username, CredentialBean credential)
        throws NotFoundException,
        NotUniqueException,
        PersisterException {
        // Encryption writes into this clone rather than into the argument, so the caller's bean is
        // not the object that is rewritten.
        CredentialBean cb = credential.cloneCredentialBean();
        try {
            encryptSerial(cb.getCurrent(), username);
            encryptSerial(cb.getNext(), username);
            encryptTokenData(cb.getCurrent(), username);
            encryptTokenData(cb.getNext(), username);
            encryptContextDataContainer(username, cb.getContextDataContainer());
            // Reached only after every configured field was encrypted; an EncryptionException from
            // any earlier step means the delegate is never called.
            getCredentialPersister().makeCredentialPersistent(username, cb);
        } catch (EncryptionException e) {
            throw new PersisterException("failed to encrypt values: " + e.getMessage(), e);
        }
    }

    private void encryptTokenData(CredentialData credData, String username) throws EncryptionException {
        if (credData != null && encryptCredentialData) {
            // A null data string stays null because encryptProperty returns null for null input.
            credData.setData(encryptProperty(credData.getStringData(), username));
        }
    }

    private void decryptTokenData(CredentialData credData, String username) throws DecryptionException {
        if (credData != null && encryptCredentialData) {
            credData.setData(decryptProperty(credData.getStringData(), username));
        }
    }

    private void encryptSerial(CredentialData credData, String username) throws EncryptionException {
        if (credData != null && encryptSerial) {
            // With the default encryptSerial of false this step is skipped and the delegate stores
            // the serial as given.
            credData.setSerialNumber(encryptProperty(credData.getSerialNumber(), username));
        }
    }

    private void decryptSerial(CredentialData credData, String username) throws DecryptionException {
        if (credData != null && encryptSerial) {
            credData.setSerialNumber(decryptProperty(credData.getSerialNumber(), username));
        }
    }

    // Must run before any load or store: until it does, the base set is empty and no context
    // property is encrypted or decrypted. The Lombok-generated constructors and builder only
    // assign fields and do not call it.
    @AfterConfigActivation
    void preprocessConfiguration() throws InitializeException {
        // The base set is cleared and then refilled, so a second activation replaces the earlier
        // names instead of adding to them.
        setEncryptedContextProperties(encryptedContextProperties);
    }

    // Queried on every encrypt and decrypt call; for example, password "secret" with username
    // "Alice" yields the key characters of "secretalice".
    @Override
    protected String getCipherPasswordFromConfig() {
        return getCipherPassword();
    }

    private CredentialPersister getCredentialPersister() {
        return credentialPersister;
    }

    private String getCipherPassword() {
        return cipherPassword;
    }

    // Package-private setters assign fields directly; the context-property names are not affected
    // by them and still need preprocessConfiguration.
    void setCredentialPersister(CredentialPersister credentialPersister) {
        this.credentialPersister = credentialPersister;
    }

    void setEncryptSerial(boolean encryptSerial) {
        this.encryptSerial = encryptSerial;
    }

    void setEncryptCredentialData(boolean encryptCredentialData) {
        this.encryptCredentialData = encryptCredentialData;
    }

    void setCipherPassword(String cipherPassword) {
        this.cipherPassword = cipherPassword;
    }
}
