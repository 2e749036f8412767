/*
 * Configures a password repository that reads and writes password hashes through a database user
 * store. It adds a required store provider and an optional validity period in days to the hash
 * settings inherited from RepositoryWithHashConfig. Two public constructors take the same values
 * in different orders and set identical state; the builder uses the one that lists the hash
 * settings first. After the plugin framework activates the configuration, initialize resolves the
 * provider once into cachedUserStore, which callers read through its getter. Settings are shown in
 * three groups, with Basic Settings open by default.
 */
package com.taldezo.iam.common.application.configuration.password.repository;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.application.configuration.credential.PasswordRepositoryConfigForRequestAuthentication;
import com.taldezo.iam.core.application.configuration.store.user.DatabaseUserStoreProvider;
import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.lifecycle.AfterConfigActivation;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

@Plugin(
    description = """
        Retrieves the password (hash) of the user from a database.
        <p>It is typically used in cases where the Default Password Repository does not work:</p>
        <ul>
        \t<li>The passwords are stored in a database different from the user database.</li>
        \t<li>In self-registration flows (where there is no in-memory user that is persisted automatically).</li>
        </ul>
        """)
@Groups(
    groupSequence = { "Basic Settings", "Security Settings", "Advanced Settings" },
    openGroups = "Basic Settings")
@NoArgsConstructor
public final class ExternalDatabasePasswordRepositoryConfig extends RepositoryWithHashConfig
                                                            implements PasswordRepositoryConfigForRequestAuthentication {

  // Required and shown under Basic Settings. Within this class it is read only in initialize, to
  // fill cachedUserStore.
  @PluginProperty(
      description = "Defines the database to be used to retrieve and store passwords.",
      displayName = USER_STORE_PROVIDER_DISPLAY_NAME,
      optional = false)
  @GroupProperty(
      groupIdentifier = "Basic Settings")
  private DatabaseUserStoreProvider userStore;
  // The same label the annotation above uses, kept public so other code can show or match it.
  public static final String USER_STORE_PROVIDER_DISPLAY_NAME = "User Store";

  // Unlike the Active Directory variant, no maxValue is declared, so only the lower bound of one
  // day is stated. Null means the property is unset.
  @IntegerProperty(
      description = """
          The number of days a password may be used before it must be changed. \
          <p>If a password is changed, the 'latest password change timestamp' is set \
          and, if this property is defined, the 'next enforced password change timestamp' is updated.</p>\
          <p>If this property is not defined, the 'next enforced password change timestamp' is not updated.</p>""",
      optional = true,
      exampleValues = { 30, 365, 90 },
      minValue = 1
      )
  @GroupProperty(
      groupIdentifier = "Security Settings")
  private Integer allowedPasswordValidityDuration;

  // Hash function, legacy hash functions and the Latin-1 flag go straight to the superclass
  // constructor; only the store provider and the day count are kept here.
  @Builder
  public ExternalDatabasePasswordRepositoryConfig(
      PasswordHash hashFunction, List<PasswordHash> legacyHashFunctions, boolean useLatin1Encoding, 
      DatabaseUserStoreProvider userStore, Integer allowedPasswordValidityDuration) {
    super(hashFunction, legacyHashFunctions, useLatin1Encoding);
    this.userStore = userStore;
    this.allowedPasswordValidityDuration = allowedPasswordValidityDuration;
  }

  // Performs the same assignments as the builder constructor, but with the store provider first.
  // Callers must follow this exact order, because the positions of the hash settings differ
  // between the two constructors.
  public ExternalDatabasePasswordRepositoryConfig(
      DatabaseUserStoreProvider userStore, PasswordHash hashFunction, List<PasswordHash> legacyHashFunctions,
      boolean useLatin1Encoding, Integer allowedPasswordValidityDuration) {
    super(hashFunction, legacyHashFunctions, useLatin1Encoding);
    this.userStore = userStore;
    this.allowedPasswordValidityDuration = allowedPasswordValidityDuration;
  }

  // Stays null until initialize has run, so reading it before activation returns null.
  @Getter
  private UserStore cachedUserStore;

  // Fetches the store from the provider once, after activation. A null provider makes this throw a
  // NullPointerException. A store the provider returns later is not picked up unless this method
  // runs again.
  @AfterConfigActivation
  void initialize() {
    cachedUserStore = userStore.getUserStore();
  }

  // Converts the stored value on each call: 365 becomes a 365-day Duration, and null becomes
  // Optional.empty().
  public Optional<Duration> getAllowedPasswordValidityDuration() {
    return Optional.ofNullable(allowedPasswordValidityDuration).map(days -> Duration.ofDays(days));
  }

}
