/*
 * Wires the user-attribute uniqueness condition. It exposes a string provider for the attribute
 * value, built by PluginConfigToLogic from the config, and validation settings that carry the
 * attribute's context data name. configure() binds the uniqueness service interface to its
 * implementation and exposes it, so the three exposed bindings together cover what is read, under
 * which name, and which service checks it.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.condition;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.domain.service.user.StringValueUniquenessService;
import com.taldezo.iam.common.domain.service.user.StringValueUniquenessServiceImpl;
import com.taldezo.iam.flow.shared.application.configuration.condition.UserAttributeUniquenessConditionConfig;
import com.taldezo.iam.flow.shared.application.service.validation.EmailChangeUniquenessValidationService;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(UserAttributeUniquenessConditionConfig.class)
public class UserAttributeUniquenessConditionModule extends PrivateModule {

    @Exposed
    @Provides
    ValueProvider<String> provideStringAttributeValueProvider(UserAttributeUniquenessConditionConfig config,
            PluginConfigToLogic toLogic) {
        return toLogic.getLogic(config.getAttributeValueProvider());
    }

    @SuppressWarnings("unused")
    @Exposed
    @Provides
    EmailChangeUniquenessValidationService.EmailChangeUniquenessValidationServiceSettings provideValidationServiceSettings(
            UserAttributeUniquenessConditionConfig config) {
        // Only the configured user attribute's context data name goes into the settings; any other
        // fields of the attribute are not passed on.
        return new EmailChangeUniquenessValidationService.EmailChangeUniquenessValidationServiceSettings(
                config.getUserAttribute().getContextDataName());
    }

    @Override
    protected void configure() {
        // Without the expose call below, this binding would stay private to the module and be
        // invisible to code outside it.
        bind(StringValueUniquenessService.class).to(StringValueUniquenessServiceImpl.class);
        expose(StringValueUniquenessService.class);
    }
}
