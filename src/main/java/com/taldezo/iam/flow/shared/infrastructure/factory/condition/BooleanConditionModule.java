/*
 * Exposes a ValueProvider<Boolean> built by PluginConfigToLogic from the value-provider config
 * held in BooleanConditionConfig.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.condition;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.flow.shared.application.configuration.condition.BooleanConditionConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(BooleanConditionConfig.class)
public final class BooleanConditionModule extends PrivateModule {

    @Exposed
    @Provides
    ValueProvider<Boolean> provideBooleanValueProvider(BooleanConditionConfig config, PluginConfigToLogic toLogic) {
        return toLogic.getLogic(config.getValueProvider());
    }

    @Override
    protected void configure() {
    }

}
