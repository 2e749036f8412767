/*
 * Exposes one binding, MtanRegistrationNumberProviderSettings, built from
 * MtanRegistrationNumberProviderConfig. The private module binds nothing else, so configure stays
 * empty.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.MtanRegistrationNumberProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.valueprovider.MtanRegistrationNumberProviderSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(MtanRegistrationNumberProviderConfig.class)
public class MtanRegistrationNumberProviderModule extends PrivateModule {

    /**
     * {@inheritDoc}
     */
    protected void configure() {
        // not needed
    }

    @Exposed
    @Provides
    MtanRegistrationNumberProviderSettings provideMtanRegistrationNumberProviderSettings(
        MtanRegistrationNumberProviderConfig config) {

        // The settings are built from the config's mandatory flag alone. Because the method has no
        // scope, each injection gets a new instance.
        return new MtanRegistrationNumberProviderSettings(
            config.isMandatory());
    }

}
