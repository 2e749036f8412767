/*
 * Guice private module for an mTAN label item definition. From MtanLabelItemDefinitionConfig it
 * builds and exposes only MtanLabelItemDefinitionSettings.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.item.mtan;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.flow.shared.application.configuration.item.mtan.MtanLabelItemDefinitionConfig;
import com.taldezo.iam.flow.shared.domain.model.item.mtan.MtanLabelItemDefinitionSettings;
import com.taldezo.iam.flow.shared.infrastructure.factory.item.ItemDefinitionValidatorFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(MtanLabelItemDefinitionConfig.class)
public class MtanLabelItemDefinitionModule extends PrivateModule {

    @Provides
    @Exposed
    MtanLabelItemDefinitionSettings provideSettings(MtanLabelItemDefinitionConfig config, PluginConfigToLogic toLogic) {
        // The settings carry the key, required flag, maximum length and input purpose copied from
        // the config. They also carry string validators converted through PluginConfigToLogic in
        // config order, so an empty validator config leaves the list empty.
        return MtanLabelItemDefinitionSettings.builder()
                .key(config.getKey())
                .required(config.isRequired())
                .maxLength(config.getMaximumLength())
                .inputPurpose(config.getInputPurpose())
                .validators(ItemDefinitionValidatorFactory.createStringValidatorLogics(config.getValidators(), toLogic))
                .build();
    }

    @Override
    protected void configure() {
        // already declared in #provideSettings
    }
}
