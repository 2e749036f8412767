/*
 * Holds which OAuth2 grants an application has configured, its UI settings and whether integration
 * logging is on, as final values with fluent getters; instances are created through the Lombok
 * builder generated on the constructor.
 */
package com.taldezo.iam.oauth2.domain.model.authorization;

import com.taldezo.iam.oauth2.domain.model.codegrant.OAuth2CodeGrantSettings;

import jakarta.annotation.Nullable;

import java.util.Optional;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.experimental.Accessors;

@Getter
@Accessors(fluent = true)
public final class DefaultOAuth2GrantSettings implements OAuth2GrantSettings {

  /**
   * A null code grant setting given to the constructor is stored as an empty Optional, so this
   * field is never null and callers test for presence instead.
   */
  @NonNull private final Optional<OAuth2CodeGrantSettings> codeGrantSettings;
  private final boolean isClientCredentialsGrantConfigured;
  private final boolean isTokenExchangeGrantConfigured;
  @NonNull private final OAuth2ApplicationUiSettings applicationUiSettings;
  private final boolean isIntegrationLogEnabled;

  /**
   * Lombok's NonNull on applicationUiSettings makes this constructor throw NullPointerException
   * when it is null.
   */
  @Builder
  public DefaultOAuth2GrantSettings(
      @Nullable OAuth2CodeGrantSettings codeGrantSettings,
      boolean isClientCredentialsGrantConfigured,
      boolean isTokenExchangeGrantConfigured,
      @NonNull OAuth2ApplicationUiSettings applicationUiSettings,
      boolean isIntegrationLogEnabled) {
    this.codeGrantSettings = Optional.ofNullable(codeGrantSettings);
    this.isClientCredentialsGrantConfigured = isClientCredentialsGrantConfigured;
    this.isTokenExchangeGrantConfigured = isTokenExchangeGrantConfigured;
    this.applicationUiSettings = applicationUiSettings;
    this.isIntegrationLogEnabled = isIntegrationLogEnabled;
  }
}
