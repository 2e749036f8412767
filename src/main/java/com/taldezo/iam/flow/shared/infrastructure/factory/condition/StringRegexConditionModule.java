/*
 * Exposes a ValueProvider<String> that PluginConfigToLogic builds from the value-provider config
 * held in StringRegexConditionConfig.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.condition;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.flow.shared.application.configuration.condition.StringRegexConditionConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(StringRegexConditionConfig.class)
public final class StringRegexConditionModule extends PrivateModule {

    @Exposed
    @Provides
    ValueProvider<String> provideStringValueProvider(StringRegexConditionConfig config, PluginConfigToLogic toLogic) {
        return toLogic.getLogic(config.getValueProvider());
    }

    @Override
    protected void configure() {
    }

}
