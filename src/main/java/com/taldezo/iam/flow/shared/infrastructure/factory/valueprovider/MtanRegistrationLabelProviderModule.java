/*
 * Turns MtanRegistrationLabelProviderConfig into the MtanRegistrationLabelProviderSettings the
 * label provider receives, and exposes that single binding from an otherwise empty private module.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.MtanRegistrationLabelProviderConfig;
import com.taldezo.iam.flow.shared.domain.model.valueprovider.MtanRegistrationLabelProviderSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(MtanRegistrationLabelProviderConfig.class)
public class MtanRegistrationLabelProviderModule extends PrivateModule {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void configure() {
        // not needed
    }

    @Exposed
    @Provides
    MtanRegistrationLabelProviderSettings provideMtanRegistrationLabelProviderSettings(
        MtanRegistrationLabelProviderConfig config) {

        // Only the mandatory flag is taken over from the config; no other config value reaches the
        // settings.
        return new MtanRegistrationLabelProviderSettings(
            config.isMandatory());
    }

}
