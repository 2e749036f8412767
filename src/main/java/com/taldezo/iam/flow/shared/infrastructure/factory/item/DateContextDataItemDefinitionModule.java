/*
 * Guice private module tied to DateContextDataItemDefinitionConfig. It exposes only the list of
 * LocalDate validators, each made by turning one configured validator entry into its logic object
 * through PluginConfigToLogic.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.item;

import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.shared.application.configuration.item.DateContextDataItemDefinitionConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.time.LocalDate;
import java.util.List;

@ModuleForConfig(DateContextDataItemDefinitionConfig.class)
public class DateContextDataItemDefinitionModule extends PrivateModule {

    @Provides
    @Exposed
    List<Validator<LocalDate>> provideValidators(DateContextDataItemDefinitionConfig config, PluginConfigToLogic toLogic) {
        // The list keeps the order of config.getValidators(), and an empty config list gives an
        // empty validator list.
        return ItemDefinitionValidatorFactory.createLocalDateValidatorLogics(config.getValidators(), toLogic);
    }

    @Override
    protected void configure() {
        // already declared in #provideValidators
    }
}
