/*
 * Wraps another token list persister so that configured string context properties of a token user
 * structure are stored encrypted. Loading fetches the structure from the wrapped persister and
 * decrypts its context data container in place. Storing clones the structure, encrypts the clone's
 * container and passes the clone on. Each value is keyed by the configured password plus the
 * lowercased uid, and preprocessConfiguration fills the set of property names from configuration.
 * Encryption and decryption failures surface as PersisterException.
 */
package com.taldezo.iam.core.misc.impl.persistency.cipher;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.core.misc.persistency.TokenListPersister;
import com.taldezo.iam.core.misc.persistency.TokenUserStructure;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.security.util.crypto.DecryptionException;
import com.taldezo.iam.security.util.crypto.EncryptionException;
import com.google.common.annotations.VisibleForTesting;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;

@Plugin(description = "<p>Encrypts and decrypts selected context data fields of token list data structure. "
    + "Uses an underlying other token list persister plugin to load and store data, i.e. it is applicable to any "
    + "other token list persister plugin. </p>"
    + "<p>Note that data that is not (yet) encrypted can be read as plaintext. The first time the field is "
    + "written(because of a change in the very field itself), it will be encrypted. This makes migration of data "
    + "and mixture with encrypted and non-encrypted data possible. It also implies that this encryption <b>provides "
    + "secrecy (confidentiality) but no authenticity!</b></p>"
    + "<p>The following restrictions apply when using data field encryption: <ul> "
    + "<li>Encryption can only be applied to context data fields.</li> "
    + "<li>Encryption  can only be applied to string type properties.</li> "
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
public class CipherTokenListPersister extends CipherPersisterBase implements TokenListPersister {

    // Not assigned by the no-argument constructor; it is set through configuration, the builder or
    // setTokenListPersister.
    @PluginProperty(
        description = "The underlying persister plugin used to load and store data.",
        optional = false)
    @SuppressFBWarnings("UWF_FIELD_NOT_INITIALIZED_IN_CONSTRUCTOR")
    private TokenListPersister tokenListPersister;

    // Configured names only; isPropertyEncrypted consults the base class copy made in
    // preprocessConfiguration, so this list has no effect before then.
    @StringListProperty(
        description = "<p>Specifies a  list of names of string context data properties that have to be stored encrypted"
            + " on the database.</p>",
        optional = false,
        exampleElements = {"firstname", "givenname", "phonenumber"})
    private List<String> encryptedContextProperties;

    // Concatenated with the lowercased uid to form the key, so a value written by another plugin
    // decrypts here only if that plugin used the same password and an identifier equal to this
    // uid.
    @StringProperty(
        description = "<p> Password used for the encryption and decryption.</p>"
            + "<p> If other persister plugins (e.g. a UserPersister plugin) also use encryption on "
            + " data fields encrypted in this plugin, make sure they use the same password.</p>"
            + "<p> This property supports the extended string syntax, i.e. its value may be configured "
            + " scrambled or in an external file (see example values).</p>",
        optional = false,
        isSensitive = true)
    private String cipherPassword;

    // The uid argument keys decryption here, while storing uses the uid held in the structure;
    // both must agree, ignoring case, for stored values to decrypt.
    @Override
    public TokenUserStructure getTokenUserStructure(String uid)
        throws NotFoundException,
        NotUniqueException,
        PersisterException {
        TokenUserStructure tus = tokenListPersister.getTokenUserStructure(uid);
        try {
            // With configured names firstname and phonenumber, a String firstname value is
            // decrypted, while any other key or a non-String value stays as loaded.
            decryptContextDataContainer(uid, tus.getContextDataContainer());
            return tus;
        } catch (DecryptionException e) {
            // A failure on any property aborts the load; properties decrypted before it stay
            // changed on the structure, which is not returned.
            throw new PersisterException("failed to decrypt values: " + e.getMessage(), e);
        }
    }

    @Override
    public void makeTokenUserStructurePersistent(TokenUserStructure tokenUserStructure)
        throws NotFoundException,
        NotUniqueException,
        PersisterException {
        // Encryption happens on this clone, so the caller's structure is not the object whose
        // container is rewritten.
        TokenUserStructure tus = tokenUserStructure.cloneTokenUserStructure();
        try {
            encryptContextDataContainer(tus.getUid(), tus.getContextDataContainer());
            // Reached only when every configured property was encrypted; otherwise the delegate is
            // never called.
            tokenListPersister.makeTokenUserStructurePersistent(tus);
        } catch (EncryptionException e) {
            throw new PersisterException("failed to encrypt values: " + e.getMessage(), e);
        }
    }

    // Must run before any load or store, since until then the base set is empty and every context
    // property passes through unchanged. The Lombok constructors and builder do not call it, and
    // repeated calls replace the previous names.
    @AfterConfigActivation
    void preprocessConfiguration() {
        setEncryptedContextProperties(encryptedContextProperties);
    }

    // Read afresh on each encrypt or decrypt, so a changed password takes effect from the next
    // call onwards.
    @Override
    protected String getCipherPasswordFromConfig() {
        return cipherPassword;
    }

    // Assigns the delegate directly, bypassing configuration; the context-property names are
    // unaffected and still depend on preprocessConfiguration.
    @VisibleForTesting
    void setTokenListPersister(TokenListPersister tokenListPersister) {
        this.tokenListPersister = tokenListPersister;
    }

    @VisibleForTesting
    void setCipherPassword(String cipherPassword) {
        this.cipherPassword = cipherPassword;
    }
}
