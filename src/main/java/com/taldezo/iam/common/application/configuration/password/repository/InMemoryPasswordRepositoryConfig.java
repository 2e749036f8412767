/*
 * Configures the default repository, which works on the password of the in-memory user. It adds
 * only an optional validity period in days to the hash settings inherited from
 * RepositoryWithHashConfig. Unlike the other repository configurations here, the class is not
 * final, so it can be subclassed. Lombok adds a no-argument constructor, and the builder goes
 * through the explicit four-argument constructor.
 */
package com.taldezo.iam.common.application.configuration.password.repository;

import com.taldezo.iam.core.misc.util.password.hash.PasswordHash;
import com.taldezo.iam.plugin.api.annotation.config.Groups;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.GroupProperty;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

@Plugin(
    displayName = "Default Password Repository",
    description = """
        Access the password of the in-memory user which is automatically loaded at the start and saved at the end \
        of each request by the standard flow mechanisms.""")
@Groups(
    groupSequence = { "Basic Settings", "Security Settings", "Advanced Settings" },
    openGroups = "Basic Settings")
@NoArgsConstructor
public class InMemoryPasswordRepositoryConfig extends RepositoryWithHashConfig {

  // Null means the property is unset. A minimum of 1 excludes a zero-day lifetime, and no upper
  // bound is declared.
  @IntegerProperty(
      description = """
          The number of days a password may be used before it must be changed. \
          <p>If a password is changed, the 'latest password change timestamp' is set \
          and, if this property is defined, the 'next enforced password change timestamp' is updated.</p>\
          <p>If this property is not defined, the 'next enforced password change timestamp' is not updated.</p>""",
      optional = true,
      exampleValues = { 30, 365, 90 },
      minValue = 1)
  @GroupProperty(
      groupIdentifier = "Security Settings")
  private Integer allowedPasswordValidityDuration;
  // Repeats the displayName text of @Plugin as a constant other code can reference. The two are
  // separate literals, so changing one does not change the other.
  public static final String IN_MEMORY_PASSWORD_REPOSITORY_DISPLAY_NAME = "Default Password Repository";

  // Hands the hashing settings to the superclass and stores only the day count here.
  @Builder
  public InMemoryPasswordRepositoryConfig(
      PasswordHash hashFunction, List<PasswordHash> legacyHashFunctions, boolean useLatin1Encoding, Integer allowedPasswordValidityDuration) {
    super(hashFunction, legacyHashFunctions, useLatin1Encoding);
    this.allowedPasswordValidityDuration = allowedPasswordValidityDuration;
  }

  // Gives the same result as the lambda form in the sibling classes: 30 becomes a 30-day Duration,
  // and null becomes Optional.empty().
  public Optional<Duration> getAllowedPasswordValidityDuration() {
    return Optional.ofNullable(allowedPasswordValidityDuration).map(Duration::ofDays);
  }

}
