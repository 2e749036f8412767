/*
 * Configuration for a password repository backed by an LDAP connector, which also serves request
 * authentication. Its only logic turns the connector's optional password validity, given in days,
 * into a Duration.
 */
package com.taldezo.iam.common.application.configuration.password.repository;

import com.taldezo.iam.common.application.configuration.credential.PasswordRepositoryConfigForRequestAuthentication;
import com.taldezo.iam.core.misc.impl.persistency.ldap.LdapConnector;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.time.Duration;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * PasswordRepositoryConfig-instance that uses an {@link LdapConnector} configuration. <br>
 */
@Plugin(displayName = "LDAP Password Repository", description = "Manages the user's password and verifies it with an LDAP bind operation.")
@Builder @NoArgsConstructor @AllArgsConstructor
public final class LdapPasswordRepositoryConfig implements PasswordRepositoryConfig, PasswordRepositoryConfigForRequestAuthentication {

  @PluginProperty(displayName = "LDAP Connector", optional = false, description =
      "The LDAP settings.")
  @Getter private LdapConnector connector;

  /**
   * Empty when the connector has no validity days; otherwise days become a Duration, e.g. 90 gives
   * Duration.ofDays(90). The connector is dereferenced directly, so it must be set before this is
   * called.
   */
  public Optional<Duration> getAllowedPasswordValidityDuration() {
    return Optional.ofNullable(connector.getPasswordValidityDays()).map(days -> Duration.ofDays(days));
  }
}
