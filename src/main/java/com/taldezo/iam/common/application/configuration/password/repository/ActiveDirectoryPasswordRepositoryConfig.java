/*
 * Configures a password repository backed by Active Directory, with a required connector and an
 * optional password lifetime in days. It implements both PasswordRepositoryConfig and
 * PasswordRepositoryConfigForRequestAuthentication, so one instance can be used wherever either
 * type is expected. Only the connector and the converted lifetime are readable; the raw day count
 * stays private.
 */
package com.taldezo.iam.common.application.configuration.password.repository;

import com.taldezo.iam.common.application.configuration.credential.PasswordRepositoryConfigForRequestAuthentication;
import com.taldezo.iam.core.misc.impl.activedirectory.ActiveDirectoryConnector;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.IntegerProperty;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.time.Duration;
import java.util.Optional;

@Plugin(
    displayName = "Active Directory Password Repository", 
    description = "Retrieves the password of the user from Active Directory.")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class ActiveDirectoryPasswordRepositoryConfig implements PasswordRepositoryConfig, PasswordRepositoryConfigForRequestAuthentication {

  @PluginProperty(
      description = "The connector for the Active Directory.",
      optional = false)
  @Getter
  private ActiveDirectoryConnector connector;

  /**
   * Null means the property is not set; the declared range starts at 1, so zero or negative
   * lifetimes are outside it.
   */
  @IntegerProperty(
      description = """
          The number of days a password may be used before it must be changed. \
          <p>If a password is changed, the 'latest password change timestamp' is set \
          and, if this property is defined, the 'next enforced password change timestamp' is updated.</p>\
          <p>If this property is not defined, the 'next enforced password change timestamp' is not updated.</p>""",
      optional = true,
      exampleValues = {30, 365, 90},
      minValue = 1,
      maxValue = Integer.MAX_VALUE
      )
  private Integer allowedPasswordValidityDuration;

  /**
   * Converts the stored day count lazily on each call: null yields Optional.empty(), and 90 yields
   * a Duration of 90 days (2160 hours). Duration holds seconds as a long, so even
   * Integer.MAX_VALUE days does not overflow.
   */
  public Optional<Duration> getAllowedPasswordValidityDuration() {
    return Optional.ofNullable(allowedPasswordValidityDuration).map(days -> Duration.ofDays(days));
  }

}
