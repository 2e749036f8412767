/*
 * Supplies the OAuth2 client persisting step with two things. The first is an InterceptorManager
 * built from the step's configured interceptors. The second is the client loader taken from the
 * Authorization Server configuration.
 */
package com.taldezo.iam.techclientreg.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.service.Interceptor;
import com.taldezo.iam.common.infrastructure.interceptor.InterceptorManager;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.domain.model.client.OAuth2ClientLoader;
import com.taldezo.iam.techclientreg.application.configuration.step.OAuth2ClientPersistingStepConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;
import java.util.stream.Collectors;

@ModuleForConfig(OAuth2ClientPersistingStepConfig.class)
public class OAuth2ClientPersistingStepModule extends PrivateModule {


    @Provides
    @Exposed
    InterceptorManager provideInterceptorManager(OAuth2ClientPersistingStepConfig stepConfig, PluginConfigToLogic configToLogic) {
        // Each interceptor config is turned into its logic through PluginConfigToLogic and then
        // cast to Interceptor. If a config's logic does not implement Interceptor, the cast fails
        // with ClassCastException when this binding is provided. Configured order is kept, and an
        // empty list produces a manager with no interceptors.
        List<Interceptor> interceptors = stepConfig.getInterceptors().stream()
                .map(config -> (Interceptor) configToLogic.getLogic(config))
                .collect(Collectors.toList());
        return new InterceptorManager(interceptors);
    }

    @Provides
    @Exposed
    OAuth2ClientLoader provideOAuth2ClientLoader(OAuth2AuthorizationServerConfigSpec asConfig) {
        // The loader is taken as-is from the Authorization Server configuration, so the step uses
        // the same client source as that server.
        return asConfig.getClientLoader();
    }


    @Override
    protected void configure() {
        // No additional configuration
    }
}
