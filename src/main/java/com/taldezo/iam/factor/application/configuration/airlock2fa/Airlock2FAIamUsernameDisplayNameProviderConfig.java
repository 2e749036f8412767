/*
 * Plugin config with no properties whose logic() supplies a provider that takes the display name
 * from the user's IAM username.
 */
package com.taldezo.iam.factor.application.configuration.airlock2fa;

import com.taldezo.iam.factor.domain.service.airlock2fa.displayname.Airlock2FAAccountDisplayNameProvider;
import com.taldezo.iam.factor.domain.service.airlock2fa.displayname.Airlock2FAIamUsernameAccountDisplayNameProvider;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * The class has no fields, so the builder and the no-argument constructor yield equivalent
 * instances, and no all-arguments constructor is declared.
 */
@Builder
@NoArgsConstructor
@Plugin(
    displayName = "IAM Username (Airlock 2FA Account Display Name)",
    description = "Provides the user's username stored in IAM as display name during the enrollment for Airlock 2FA."
)
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
public final class Airlock2FAIamUsernameDisplayNameProviderConfig implements Airlock2FAUserAccountDisplayNameProviderConfig {

  @Override
  public Airlock2FAAccountDisplayNameProvider logic() {
    // Each call returns a fresh provider instance and nothing is cached, because the config
    // carries no state to pass into it.
    return new Airlock2FAIamUsernameAccountDisplayNameProvider();
  }
}
