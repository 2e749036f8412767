/*
 * Exposes a String ValueProvider built from the generic identity propagation config: the config's
 * ticket string provider setting is handed to PluginConfigToLogic, which returns the matching
 * logic. configure stays empty because the provider does the binding.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.idpropagation.GenericIdentityPropagationConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * {@link PrivateModule} for {@link GenericIdentityPropagationConfig}.
 */
@ModuleForConfig(GenericIdentityPropagationConfig.class)
public final class GenericIdentityPropagationModule extends PrivateModule {

    @Exposed
    @Provides
    ValueProvider<String> provideStringValueProvider(GenericIdentityPropagationConfig config, PluginConfigToLogic toLogic) {
        // The method has no scope, so getLogic is called on each injection.
        return toLogic.getLogic(config.getTicketStringProvider());
    }

    @SuppressWarnings("squid:S1186") // bind/expose in PrivateModule
    @Override
    protected void configure() {
        // binds/exposes are done in the provider above
    }
}
