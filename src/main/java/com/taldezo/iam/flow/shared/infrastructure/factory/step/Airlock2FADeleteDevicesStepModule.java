/*
 * Wires a delete-devices step on top of the bindings from Airlock2FAModuleForConfigBase. It binds
 * Airlock2FAAuthApiUserService to its REST implementation and exposes it, and it supplies
 * Airlock2FASettings from the step config for use inside the module.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.step;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.factor.application.configuration.airlock2fa.Airlock2FASettings;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAAuthApiUserService;
import com.taldezo.iam.factor.infrastructure.rest.airlock2fa.futurae.FuturaeAuthApiUserServiceImpl;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.Airlock2FADeleteDevicesStepConfig;
import com.taldezo.iam.flow.shared.infrastructure.factory.Airlock2FAModuleForConfigBase;
import com.google.inject.Provides;

@ModuleForConfig(Airlock2FADeleteDevicesStepConfig.class)
public final class Airlock2FADeleteDevicesStepModule extends Airlock2FAModuleForConfigBase {

    /**
     * Not exposed: the settings are visible only to bindings inside this private module.
     */
    @Provides
    Airlock2FASettings provideAirlock2FASettings(Airlock2FADeleteDevicesStepConfig config) {
        return config.getAirlock2faSettings();
    }

    @Override
    protected void configure() {
        // Runs first so the base class's bindings are in place before this module adds its own.
        super.configure();
        // Only the interface is exposed, so consumers outside the module never depend on the
        // implementation class.
        bind(Airlock2FAAuthApiUserService.class).to(FuturaeAuthApiUserServiceImpl.class);
        expose(Airlock2FAAuthApiUserService.class);
    }
}
