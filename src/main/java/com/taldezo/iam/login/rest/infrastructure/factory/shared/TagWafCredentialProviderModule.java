/*
 * Exposes the configuration held by TagBasedGatewayRoleConfig unchanged, as the tag-based
 * credential provider configuration. It is read again on each injection.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.login.application.configuration.targetapp.TagBasedGatewayRoleConfig;
import com.taldezo.iam.login.domain.model.targetapp.TagWafCredentialProvider;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(TagBasedGatewayRoleConfig.class)
public class TagWafCredentialProviderModule extends PrivateModule {

    @Override
    protected void configure() {
    }

    @Exposed
    @Provides
    TagWafCredentialProvider.TagWafCredentialProviderConfiguration configuration(final TagBasedGatewayRoleConfig config) {
        return config.getConfiguration();
    }
}
