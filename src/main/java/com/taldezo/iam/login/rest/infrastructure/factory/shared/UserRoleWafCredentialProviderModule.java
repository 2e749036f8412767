/*
 * Exposes the credential provider configuration held by the injected
 * UserRoleWafCredentialProviderConfig so it can be injected outside this private Guice module;
 * configure adds no other bindings.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.login.application.configuration.targetapp.UserRoleWafCredentialProviderConfig;
import com.taldezo.iam.login.domain.model.targetapp.UserRoleWafCredentialProvider;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(UserRoleWafCredentialProviderConfig.class)
public class UserRoleWafCredentialProviderModule extends PrivateModule {

    @Override
    protected void configure() {
    }

    @Exposed
    @Provides
    UserRoleWafCredentialProvider.UserRoleWafCredentialProviderConfiguration configuration(
            UserRoleWafCredentialProviderConfig config) {
        // The nested configuration object is handed on unchanged; Guice fails the provision if
        // this returns null, since the method is not marked nullable.
        return config.getConfiguration();
    }

}
