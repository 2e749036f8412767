/*
 * Exposes the credential provider configuration held by StaticWafCredentialProviderConfig
 * unchanged. The binding is unscoped, so the value is read from the config on each injection.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.login.application.configuration.targetapp.StaticWafCredentialProviderConfig;
import com.taldezo.iam.login.domain.model.targetapp.StaticWafCredentialProvider;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(StaticWafCredentialProviderConfig.class)
public class StaticWafCredentialProviderModule extends PrivateModule {

    @Override
    protected void configure() {
    }

    @Exposed
    @Provides
    StaticWafCredentialProvider.StaticWafCredentialProviderConfiguration configuration(final StaticWafCredentialProviderConfig config) {
        return config.getConfiguration();
    }
}
