/*
 * Guice private module tied to StringContextDataItemDefinitionConfig. It exposes only the list of
 * String validators, each made from one configured validator entry through PluginConfigToLogic.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.item;

import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.shared.application.configuration.item.StringContextDataItemDefinitionConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

@ModuleForConfig(StringContextDataItemDefinitionConfig.class)
public class StringContextDataItemDefinitionModule extends PrivateModule {

    @Provides
    @Exposed
    List<Validator<String>> provideValidators(StringContextDataItemDefinitionConfig config, PluginConfigToLogic toLogic) {
        // The list keeps the order of config.getValidators(), and an empty config list gives an
        // empty list.
        return ItemDefinitionValidatorFactory.createStringValidatorLogics(config.getValidators(), toLogic);
    }

    @Override
    protected void configure() {
        // already declared in #provideValidators
    }
}
