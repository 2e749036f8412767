/*
 * Guice private module tied to DateAndTimeContextDataItemDefinitionConfig. It exposes only the
 * list of java.util.Date validators, each made by turning one configured validator entry into its
 * logic object through PluginConfigToLogic.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.item;

import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.shared.application.configuration.item.DateAndTimeContextDataItemDefinitionConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Date;
import java.util.List;

@ModuleForConfig(DateAndTimeContextDataItemDefinitionConfig.class)
public class DataAndTimeContextDataItemDefinitionModule extends PrivateModule {

    @Provides
    @Exposed
    List<Validator<Date>> provideValidators(DateAndTimeContextDataItemDefinitionConfig config, PluginConfigToLogic toLogic) {
        // The list keeps the order of config.getValidators(), and an empty config list gives an
        // empty validator list.
        return ItemDefinitionValidatorFactory.createDateValidatorLogics(config.getValidators(), toLogic);
    }

    @Override
    protected void configure() {
        // already declared in #provideValidators
    }
}
