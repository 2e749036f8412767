/*
 * Wraps another ExtendedUserPersister and encrypts or decrypts user context data on its way to and
 * from it. The write calls, insertUser and makeUserPersistent, copy the user, run the base class
 * encryption over a HashMap copy of its context data, and hand the copy to the wrapped persister.
 * getPersistentUserByName decrypts the loaded user the same way. Deletes, listing, counting and
 * search go straight through, and changeUsername always throws. The property list reaches the base
 * class only through preprocessConfiguration, and the password only through
 * getCipherPasswordFromConfig.
 */
package com.taldezo.iam.core.misc.impl.persistency.cipher;

import com.taldezo.iam.common.api.domain.model.persistency.exception.NotFoundException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.NotUniqueException;
import com.taldezo.iam.common.api.domain.model.persistency.exception.PersisterException;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.NotImplementedException;
import com.taldezo.iam.core.misc.impl.persistency.AuthUserBeanImpl;
import com.taldezo.iam.core.misc.persistency.AuthUserBean;
import com.taldezo.iam.core.misc.persistency.ExtendedUserPersister;
import com.taldezo.iam.core.misc.persistency.LicenseUserCounter;
import com.taldezo.iam.core.misc.persistency.SearchStrategy;
import com.taldezo.iam.core.misc.persistency.UserIterator;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.taldezo.iam.security.util.crypto.DecryptionException;
import com.taldezo.iam.security.util.crypto.EncryptionException;
import com.google.common.annotations.VisibleForTesting;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Data Field Encryption for any other persister.
 */
@Plugin(description = "<p>Encrypts and decrypts selected fields of user data. "
  + "Uses an underlying other user persister plugin to load and store data, "
  + "i.e. it is applicable to any other user persister plugin.</p>"
  + "<p>The method <code>changeUsername(String oldUsername, String newUsername)</code> is not implemented and will throw a "
  + "<code>NotImplementedException</code>.</p>"
  + "<p>Note that data that is not (yet) encrypted can be read as plaintext. The first time the field is written (because of a change in the very field itself), it will be encrypted. "
  + "This makes migration of data and mixture with encrypted and non-encrypted data possible. "
  + "It also implies that this encryption <b>provides secrecy (confidentiality) but no authenticity!</b></p>"
  + "<p>The following restrictions apply when using data field encryption: "
  + "<ul>"
  + " <li>Encryption can only be applied to context data fields.</li>"
  + " <li>Encryption can only be applied to string type fields.</li>"
  + " <li>Encryption cannot be applied to the username (even if part of the context data container)</li>"
  + " <li>Searching on encrypted fields is not supported.</li>"
  + " <li>If encrypting a context data property that is also used by other persister plugins      (e.g. a credential persister plugin), make sure that the other plugin also encrypts the field.</li>"
  + " <li>"
  + "  Note that encrypted strings are larger than their plain counterpart. "
  + " Make sure to allow long strings in the underlying persister plugin. The shortest encrypted string is 38 characters long. For longer strings, "
  + "  doubling the plain string length makes a good upper boundary but some encryption mechanisms will "
  + "  still produce much longer output."
  + "</li>"
  + "</ul>"
  + "</p>")
@PluginLicenseRestriction(moduleAffiliation = "DataEncryption")
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CipherUserPersister extends CipherPersisterBase implements ExtendedUserPersister, UserIterator, LicenseUserCounter {

  // Target of all delegation; it has to be set through configuration, the builder or
  // setUserPersister before any data call is made.
  @PluginProperty(description = "The underlying persister plugin used to load and store data.", optional = false)
  private ExtendedUserPersister userPersister;

  @StringListProperty(description = "<p>Specifies a "
    + " list of names of string context data properties that have to be stored encrypted on the database.</p>",
      optional = false, exampleElements = { "firstname", "givenname", "phonenumber" })
  private List<String> encryptedContextProperties;

  // Held as a plain string and handed to the base class only through getCipherPasswordFromConfig.
  @StringProperty(description = "<p>"
    + " Password used for the encryption and decryption.</p>"
    + "<p>"
    + " If other persister plugins (e.g. a CredentialPersister plugin) also use encryption on "
    + " context data fields listed in this plugin, make sure they use the same password.</p>"
    + "<p>"
    + " This property supports the extended string syntax, i.e. its value may be configured "
    + " scrambled or in an external file (see example values).</p>",
      optional = false, isSensitive = true)
  private String cipherPassword;


  @Override
  public void deleteUser(String username) throws NotFoundException, NotUniqueException, PersisterException {
    userPersister.deleteUser(username);
  }

  @Override
  public void insertUser(PersistentUser user) throws NotUniqueException, PersisterException {
    // A null user is rejected with NullPointerException before anything is cloned or sent on.
    Objects.requireNonNull(user);
    // copy the original object as to not change the original
    AuthUserBean u = AuthUserBeanImpl.clone(user);

    try {
      // The context data is copied into a HashMap so the base class can replace values in place.
      // putAllContextData then writes the entries back onto the clone, and entries the helper left
      // alone keep their old values.
      Map<String, Object> mutableContextData = new HashMap<>(u.getContextData());
      encryptContextDataContainer(u.getName(), mutableContextData);
      u.putAllContextData(mutableContextData);
      // Only the encrypted clone is stored; if encryption throws, this line is never reached and
      // nothing is written.
      this.userPersister.insertUser(u);
    } catch (EncryptionException e) {
      // The cause is kept and its message appended, giving for example "failed to encrypt values:
      // " followed by the original detail.
      throw new PersisterException("failed to encrypt values: " + e.getMessage(), e);
    }
  }

  @Override
  public PersistentUser getPersistentUserByName(String name)
      throws NotUniqueException, NotFoundException, PersisterException {

    // Unlike the write paths, the object returned by the wrapped persister is not cloned but
    // decrypted in place and returned.
    PersistentUser u = this.userPersister.getPersistentUserByName(name);
    try {
      Map<String, Object> mutableContextData = new HashMap<>(u.getContextData());
      // A DecryptionException aborts the whole read before putAllContextData runs, so the caller
      // gets a PersisterException and no partly decrypted user.
      decryptContextDataContainer(u.getName(), mutableContextData);
      u.putAllContextData(mutableContextData);
      return u;
    } catch (DecryptionException e) {
      throw new PersisterException("failed to decrypt values: " + e.getMessage(), e);
    }
  }

  @Override
  public void makeUserPersistent(PersistentUser persistentUser) throws NotFoundException, NotUniqueException, PersisterException {
    // Same steps as insertUser, except that the encrypted clone goes to makeUserPersistent of the
    // wrapped persister.
    Objects.requireNonNull(persistentUser);
    // copy the original object as to not change the original
    AuthUserBean u = AuthUserBeanImpl.clone(persistentUser);

    try {
      Map<String, Object> mutableContextData = new HashMap<>(u.getContextData());
      encryptContextDataContainer(u.getName(), mutableContextData);
      u.putAllContextData(mutableContextData);
      this.userPersister.makeUserPersistent(u);
    } catch (EncryptionException e) {
      throw new PersisterException("failed to encrypt values: " + e.getMessage(), e);
    }
  }

  @Override
  public void changeUsername(String oldUsername, String newUsername)
      throws NotFoundException, NotUniqueException, PersisterException, NotImplementedException {
    // Throws for any arguments; the rename is never forwarded to the wrapped persister.
    throw new NotImplementedException("Method changeUsername not implemented for this Persister");
  }

  @Override
  public List<String> getAllUserIds() throws PersisterException {
    return this.userPersister.getAllUserIds();
  }

  @Override
  public int getEfficientUserCountLimit() {
    // Uses the wrapped persister's answer when it implements LicenseUserCounter; otherwise a fixed
    // limit of 10000 is reported.
    if (userPersister instanceof LicenseUserCounter) {
      return ((LicenseUserCounter) userPersister).getEfficientUserCountLimit();
    }
    return 10000;
  }

  @Override
  public int countLicenseRelevantUsers() throws PersisterException {
    // Without a LicenseUserCounter underneath, every id from getAllUserIds is counted; for
    // example, a wrapped persister returning 3 ids yields 3.
    if (userPersister instanceof LicenseUserCounter) {
      return ((LicenseUserCounter) userPersister).countLicenseRelevantUsers();
    }
    return this.getAllUserIds().size();
  }

  @Override
  public List<String> getMatchingUserIds(String[] contextDataCols, String value, SearchStrategy strategy, boolean includeUserId)
    throws PersisterException {
    // Columns and search value pass through unchanged, so they are matched against whatever the
    // wrapped persister stores, encrypted or not.
    return this.userPersister.getMatchingUserIds(contextDataCols, value, strategy, includeUserId);
  }

  // Marked to run after configuration activation; it is the only place in this class that hands
  // encryptedContextProperties to the base class.
  @AfterConfigActivation
  void preprocessConfiguration() {
    setEncryptedContextProperties(encryptedContextProperties);
  }
  
  @Override
  protected String getCipherPasswordFromConfig() {
    return cipherPassword;
  }

  // Test hooks that replace the configured wrapped persister and password directly.
  @VisibleForTesting
  void setUserPersister(ExtendedUserPersister userPersister) {
    this.userPersister = userPersister;
  }

  @VisibleForTesting
  void setCipherPassword(String cipherPassword) {
    this.cipherPassword = cipherPassword;
  }

  @Override
  public boolean undeleteUser(String username) throws NotFoundException, NotUniqueException, PersisterException {
    // Returns the wrapped persister's result unchanged.
    return userPersister.undeleteUser(username);
  }
}
