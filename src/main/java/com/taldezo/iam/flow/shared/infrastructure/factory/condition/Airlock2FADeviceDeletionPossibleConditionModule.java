/*
 * Pulls the 2FA settings and the delete-all-devices flag out of the injected deletion-possible
 * condition config and provides them. Only the flag is marked @Exposed.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.condition;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.flow.shared.application.configuration.condition.Airlock2FADeviceDeletionPossibleConditionConfig;
import com.taldezo.iam.flow.shared.infrastructure.factory.Airlock2FAModuleForConfigBase;
import com.google.inject.Exposed;
import com.google.inject.Provides;

@ModuleForConfig(Airlock2FADeviceDeletionPossibleConditionConfig.class)
public final class Airlock2FADeviceDeletionPossibleConditionModule extends Airlock2FAModuleForConfigBase {

    @Provides
    Airlock2FASettings provideAirlock2FASettings(Airlock2FADeviceDeletionPossibleConditionConfig config) {
        return config.getAirlock2faSettings();
    }

    @SuppressWarnings("unused")
    @Provides
    @Exposed
    Boolean provideCanUserDeleteAllDevice(Airlock2FADeviceDeletionPossibleConditionConfig config) {
        // Bound under the bare Boolean key, so any injection point for Boolean that reaches this
        // module gets this flag.
        return config.isCanUserDeleteAllDevices();
    }
}
