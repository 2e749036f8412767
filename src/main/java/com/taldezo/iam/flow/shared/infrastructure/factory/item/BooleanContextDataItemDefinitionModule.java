/*
 * Guice private module tied to BooleanContextDataItemDefinitionConfig that exposes only the list
 * of Boolean validators built from that config.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.item;

import com.taldezo.iam.base.api.domain.model.validation.Validator;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.shared.application.configuration.item.BooleanContextDataItemDefinitionConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

@ModuleForConfig(BooleanContextDataItemDefinitionConfig.class)
public class BooleanContextDataItemDefinitionModule extends PrivateModule {

    @Provides
    @Exposed
    List<Validator<Boolean>> provideValidators(BooleanContextDataItemDefinitionConfig config) {
        // The list may be empty when neither value flag is set in the config.
        return ItemDefinitionValidatorFactory.createBooleanValidators(config);
    }

    @Override
    protected void configure() {
        // already declared in #provideValidators
    }
}
