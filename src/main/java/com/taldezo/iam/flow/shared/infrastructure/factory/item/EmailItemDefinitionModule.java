/*
 * Guice private module for an email item definition built from EmailItemDefinitionConfig. It
 * exposes the item settings, a uniqueness service and an optional initial value provider. The
 * settings for EmailChangeUniquenessValidationService stay private to this module.
 * PluginConfigToLogic turns configured validator and provider entries into their logic objects.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.item;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.domain.service.user.StringValueUniquenessService;
import com.taldezo.iam.common.domain.service.user.StringValueUniquenessServiceImpl;
import com.taldezo.iam.flow.shared.application.configuration.item.EmailItemDefinitionConfig;
import com.taldezo.iam.flow.shared.application.service.validation.EmailChangeUniquenessValidationService;
import com.taldezo.iam.flow.shared.domain.model.item.email.EmailItemDefinitionSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Provider;

import java.util.Optional;

@ModuleForConfig(EmailItemDefinitionConfig.class)
public class EmailItemDefinitionModule extends PrivateModule {

    @Provides
    @Exposed
    EmailItemDefinitionSettings provideSettings(EmailItemDefinitionConfig config, PluginConfigToLogic toLogic) {
        // Validators are converted in config order. Key, required flag and input purpose are
        // copied unchanged from the config.
        return EmailItemDefinitionSettings
                .builder()
                .key(config.getKey())
                .required(config.isRequired())
                .validators(ItemDefinitionValidatorFactory.createStringValidatorLogics(config.getValidators(), toLogic))
                .inputPurpose(config.getInputPurpose())
                .build();
    }

    @Exposed
    @Provides
    StringValueUniquenessService provideValidationService(EmailItemDefinitionConfig config,
            Provider<StringValueUniquenessServiceImpl> stringValueUniquenessService) {
        // uniqueness is only validated if required and stealth mode is disabled; otherwise every value is accepted
        if (config.isUnique() && !config.isEnableStealthMode()) {
            // Provider.get() runs only in this branch, so the real implementation is created only
            // when uniqueness checking applies.
            return stringValueUniquenessService.get();
        } else {
            return (attributeName, attributeValue, excludedUserId) -> true;
        }
    }

    @Provides
    @Exposed
    Optional<ValueProvider<String>> provideInitialValueProvider(EmailItemDefinitionConfig config, PluginConfigToLogic toLogic) {
        // An empty initial value provider in the config gives Optional.empty(). A present one is
        // converted into its logic object through toLogic.
        return config.getInitialValueProvider()
                .map(toLogic::getLogic);
    }

    @Provides
    EmailChangeUniquenessValidationService.EmailChangeUniquenessValidationServiceSettings provideValidationServiceSettings(EmailItemDefinitionConfig config) {
        return new EmailChangeUniquenessValidationService.EmailChangeUniquenessValidationServiceSettings(config.getKey());
    }

    @Override
    protected void configure() {
        // already declared in the @Provides methods
    }
}
