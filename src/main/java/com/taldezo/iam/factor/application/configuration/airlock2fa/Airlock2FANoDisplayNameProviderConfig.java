/*
 * Plugin config with no properties whose logic() supplies a provider that sets no display name at
 * enrollment.
 */
package com.taldezo.iam.factor.application.configuration.airlock2fa;

import com.taldezo.iam.factor.domain.service.airlock2fa.displayname.Airlock2FAAccountDisplayNameProvider;
import com.taldezo.iam.factor.domain.service.airlock2fa.displayname.Airlock2FANoAccountDisplayNameProvider;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * The class has no fields, so Lombok's builder and the no-argument constructor are its only ways
 * to be created.
 */
@Builder
@NoArgsConstructor
@Plugin(
    displayName = "None (Airlock 2FA Account Display Name)",
    description = "Does not provide a display name during user's enrollment for Airlock 2FA."
)
@PluginLicenseRestriction(moduleAffiliation = "Airlock2FA")
public final class Airlock2FANoDisplayNameProviderConfig implements Airlock2FAUserAccountDisplayNameProviderConfig {

  @Override
  public Airlock2FAAccountDisplayNameProvider logic() {
    // Each call creates a new provider, and no settings are forwarded because none exist.
    return new Airlock2FANoAccountDisplayNameProvider();
  }
}
