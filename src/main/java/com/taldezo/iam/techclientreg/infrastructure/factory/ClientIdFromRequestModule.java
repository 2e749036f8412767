/*
 * Binds the configured request parameter name as a plain, unqualified String. The binding is
 * exposed from this private module, so code that injects a plain String receives this configured
 * value.
 */
package com.taldezo.iam.techclientreg.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.techclientreg.application.configuration.registration.clientid.ClientIdFromRequestConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(ClientIdFromRequestConfig.class)
public class ClientIdFromRequestModule extends PrivateModule {

    @Provides
    @Exposed
    String provideRequestParameter(ClientIdFromRequestConfig config) {
        return config.getRequestParameter();
    }

    @Override
    protected void configure() {
        // Nothing to configure
    }
}
