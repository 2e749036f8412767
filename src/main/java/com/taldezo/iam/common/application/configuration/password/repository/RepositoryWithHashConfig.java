/*
 * Abstract base for password repository configurations that hash passwords themselves. It holds
 * the main hash function, an optional list of fallback legacy hash functions and a flag for
 * re-checking passwords in their latin1 encoding. It holds settings only, exposed through getters,
 * and contains no hashing logic of its own. Subclasses inherit the fields. Lombok generates two
 * constructors: one with no arguments and one taking all fields in declaration order.
 */
package com.taldezo.iam.common.application.configuration.password.repository;

import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.plugin.api.annotation.property.BooleanProperty;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The generated all-args constructor takes hashFunction, legacyHashFunctions and useLatin1Encoding
 * in field order, so reordering or adding fields changes its signature for every caller and
 * subclass.
 */
@NoArgsConstructor @AllArgsConstructor
public abstract class RepositoryWithHashConfig implements PasswordRepositoryConfig {

  /**
   * Marked non-optional, so a configuration without it is rejected. The getter returns it exactly
   * as configured; no default is applied here.
   */
  @PluginProperty(optional = false, description =
      "The password hash function used for verification and when storing a new password."
          + "<p>Note that the password hash function may or may not support password history checks. If the configured password hash function does "
          + "not support password history checks but a policy checker requires this capability, an exception is thrown when trying to change a password.</p>"
          + "<p><b>NOTE:</b> Some password hashes, such as SHA 256 Password Hash or Scrypt Password Hash, produce binary output. If one of these is used, make "
          + "sure the persistence layer supports binary data in the hash field and the corresponding persistence plugins (e.g. Database User Store or Ldap "
          + "Connector) are configured to treat hash values as binary values.<br/>In case the persistence layer expects a string, encode the password hash by "
          + "wrapping it with an encoder. To achieve this, use the Password Hash Configuration plugin and specify the hash function (such as Scrypt Password Hash) "
          + "together with the desired encoder. We recommend using the Base64 Password Hash Encoder.</p>")
  @GroupProperty(groupIdentifier = "Basic Settings")
  @Getter private PasswordHash hashFunction;

  /**
   * The field has no initializer, so it stays null unless the constructor or the framework sets
   * it. Consumers need to handle null as well as an empty list, both meaning no legacy fallback.
   */
  @PluginListProperty(optional = true, description =
      "<p>If the password cannot be verified using the main \"Hash Function\" above, all hashes in this list are tried as well. If any hash of this list "
          + "matches, the password is stored using the current main hash function (see property \"Hash Function\"). In this case, a potential "
          + "password history is lost.</p>"
          + "<p>This feature allows changing the password hash function with automatic migration of all users that log in.</p>"
          + "<p>Notice that having a legacy hash function in this list producing the same output length as the main hash function can pose a security risk"
          + " since it might be possible for an attacker to provoke a match using a weaker hash method.</p>")
  @GroupProperty(groupIdentifier = "Advanced Settings")
  @Getter private List<PasswordHash> legacyHashFunctions;

  /**
   * A primitive boolean, so an unset value reads as false, which matches the declared default.
   */
  @BooleanProperty(defaultValue = "false", optional = true, description = "<p>If enabled, passwords "
          + "containing special characters stored by IAM earlier than 6.3 are still accepted. This option does not have to be activated if all passwords were "
          + "set using IAM 6.3 or later or if all passwords were set via webservices or REST.</p>"
          + "<p>To support legacy passwords, those with special characters are additionally checked using their legacy encoding in latin1 and if matching, they "
          + "are rehashed and stored using the current hash function. In this case, a potential password history is lost.</p>")
  @GroupProperty(groupIdentifier = "Advanced Settings")
  @Getter private boolean useLatin1Encoding;
}
