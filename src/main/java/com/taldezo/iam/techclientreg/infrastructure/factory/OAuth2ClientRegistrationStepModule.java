/*
 * Supplies the OAuth2 client registration step with two values: the registration logic and the
 * step settings. Both are derived from the Authorization Server's dynamic client registration
 * configuration. Each provider unwraps that configuration through
 * ServiceConfigurationException.checkPresent, with a message stating that the Authorization Server
 * does not support dynamic client registration.
 */
package com.taldezo.iam.techclientreg.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.oauth2.application.configuration.OAuth2AuthorizationServerConfigSpec;
import com.taldezo.iam.oauth2.application.configuration.OAuth2ClientRegistrationConfig;
import com.taldezo.iam.techclientreg.application.configuration.oauth2dcr.DefaultOAuth2ClientRegistrationConfig;
import com.taldezo.iam.techclientreg.application.configuration.step.OAuth2ClientRegistrationStepConfig;
import com.taldezo.iam.techclientreg.domain.model.step.OAuth2ClientRegistrationStepImpl;
import com.taldezo.iam.techclientreg.domain.service.OAuth2ClientRegistrationLogic;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(OAuth2ClientRegistrationStepConfig.class)
public class OAuth2ClientRegistrationStepModule extends PrivateModule {

    @Provides
    @Exposed
    OAuth2ClientRegistrationLogic provideRegistrationLogic(OAuth2AuthorizationServerConfigSpec configSpec,
                                                           PluginConfigToLogic configToLogic) {
        OAuth2ClientRegistrationConfig config = ServiceConfigurationException.checkPresent(
                configSpec.getDynamicClientRegistration(),
                "Authorization Server does not support Dynamic Client Registration.");
        // The logic is resolved from the registration config through PluginConfigToLogic.
        // OAuth2ClientRegistrationLogic is tied to OAuth2ClientRegistrationConfig by its
        // LogicForConfig annotation, and the cast relies on the resolved logic implementing that
        // interface.
        return (OAuth2ClientRegistrationLogic) configToLogic.getLogic(config);
    }

    @Provides
    @Exposed
    OAuth2ClientRegistrationStepImpl.OAuth2ClientRegistrationStepSettings provideSettings(OAuth2AuthorizationServerConfigSpec configSpec) {
        OAuth2ClientRegistrationConfig config = ServiceConfigurationException.checkPresent(
                configSpec.getDynamicClientRegistration(),
                "Authorization Server does not support Dynamic Client Registration.");
        // Only DefaultOAuth2ClientRegistrationConfig supplies returnTechClientId. Any other config
        // subtype is rejected, with its class name in the message. A new registration config type
        // therefore needs its own branch here before the step can use it.
        if (config instanceof DefaultOAuth2ClientRegistrationConfig defaultConfig) {
            return new OAuth2ClientRegistrationStepImpl.OAuth2ClientRegistrationStepSettings(defaultConfig.returnTechClientId());
        } else {
            throw new ServiceConfigurationException(
                    "Unknown OAuth 2.0 Dynamic Client Registration configuration type: " + config.getClass().getName());
        }
    }

    @Override
    protected void configure() {
        // No additional configuration
    }
}
