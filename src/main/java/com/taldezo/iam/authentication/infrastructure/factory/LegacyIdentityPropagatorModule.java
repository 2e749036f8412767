/*
 * Exposes the identity propagator that LegacyIdPropagatorConfig already holds, returning the
 * config's instance unchanged.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.idpropagation.LegacyIdPropagatorConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.core.misc.sso.IdentityPropagator;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(LegacyIdPropagatorConfig.class)
public final class LegacyIdentityPropagatorModule extends PrivateModule {

    @Provides
    @Exposed
    IdentityPropagator provideInternalIdentityPropagator(LegacyIdPropagatorConfig config) {
        return config.getIdentityPropagator();
    }

    /**
     * Nothing to bind here because the provider method supplies the only binding.
     */
    @Override
    protected void configure() {
        // do nothing
    }
}
