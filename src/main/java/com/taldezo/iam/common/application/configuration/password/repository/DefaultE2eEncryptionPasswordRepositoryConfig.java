/*
 * Configures an end-to-end encryption wrapper around another password repository, made of a
 * decryption config and an inner repository, both required. Because the inner repository is typed
 * as the general PasswordRepositoryConfig, configurations can nest. No getters are declared, so
 * Lombok adds only a builder and the two constructors.
 */
package com.taldezo.iam.common.application.configuration.password.repository;

import com.taldezo.iam.common.application.configuration.e2ee.PasswordDecryptionConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
    displayName = "Default End-To-End Encryption Password Repository", 
    description = "End-to-end encrypted password repository using the configured decryption plugin "
        + "to decrypt the password before delegating to the configured internal password repository.")
@PluginLicenseRestriction(
    moduleAffiliation = "EndToEndPasswordEncryption")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class DefaultE2eEncryptionPasswordRepositoryConfig implements PasswordRepositoryConfig {

  @PluginProperty(
      description = "Decrypts the password and provides all information needed for the client to encrypt the password.",
      optional = false)
  private PasswordDecryptionConfig passwordDecryption;

  /**
   * Accepts any PasswordRepositoryConfig, including another instance of this class. The
   * description warns that the Default Password Repository cannot be chosen for self-registration
   * flows.
   */
  @PluginProperty(
      description = """
          <p>The password repository that handles the password operations (check/change/set) after decryption.</p>\
          <p>The Default Password Repository cannot be used in self-registration flows.</p>""",
      optional = false)
  private PasswordRepositoryConfig internalPasswordRepository;

}
