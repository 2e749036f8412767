/*
 * Provides the bindings for the has-device condition from its config. The shared 2FA settings,
 * plus the condition's own respect-cooldown flag, feed a cooldown settings object. That object is
 * then injected into the exposed condition settings provider, which bundles it with the
 * bypass-mode flag and the payload encryption settings. The factor set is exposed straight from
 * the config. Only the last two providers carry @Exposed.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.condition;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FACooldownSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FADeviceSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorPriority;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFactorSet;
import com.taldezo.iam.flow.shared.application.configuration.condition.Airlock2FAHasDeviceConditionConfig;
import com.taldezo.iam.flow.shared.domain.model.condition.Airlock2FAHasDeviceConditionSettings;
import com.taldezo.iam.flow.shared.infrastructure.factory.Airlock2FAModuleForConfigBase;
import com.google.inject.Exposed;
import com.google.inject.Provides;

@ModuleForConfig(Airlock2FAHasDeviceConditionConfig.class)
public final class Airlock2FAHasDeviceConditionModule extends Airlock2FAModuleForConfigBase {

    @Provides
    Airlock2FASettings provideAirlock2FASettings(Airlock2FAHasDeviceConditionConfig config) {
        return config.getAirlock2faSettings();
    }

    @SuppressWarnings("unused")
    @Provides
    Airlock2FACooldownSettings provideAirlock2FACooldownSettings(Airlock2FAHasDeviceConditionConfig config) {
        // Pairs the duration from the shared 2FA settings with this condition's own flag, so the
        // cooldown length is shared while whether it applies is set per condition.
        return new Airlock2FACooldownSettings(config.getAirlock2faSettings().getCooldownDuration(), config.isRespectCooldown());
    }

    @SuppressWarnings("unused")
    @Exposed
    @Provides
    Airlock2FAHasDeviceConditionSettings provideAirlock2FAHasDeviceConditionSettings(Airlock2FAHasDeviceConditionConfig config,
                                                                                     Airlock2FACooldownSettings cooldownSettings) {
        // The device settings get the no-argument factor priority, the cooldown settings injected
        // from the provider above, and the encryption settings from the same 2FA settings that
        // supplied the bypass flag.
        return new Airlock2FAHasDeviceConditionSettings(
                config.getAirlock2faSettings().isAllowFuturaeBypassMode(),
                new Airlock2FADeviceSettings(Airlock2FAFactorPriority.of(), cooldownSettings,
                        config.getAirlock2faSettings().getPayloadEncryptionSettings()));
    }

    @SuppressWarnings("unused")
    @Exposed
    @Provides
    Airlock2FAFactorSet provideFactorSet(Airlock2FAHasDeviceConditionConfig config) {
        // Passed through unchanged from the config.
        return config.getFactors();
    }
}
