/*
 * Exposes two bindings read from CrontoLetterOrderConditionConfig: the handler object the config
 * already holds, and a settings object assembled from three of its values. configure() adds
 * nothing.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.condition;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.flow.shared.application.configuration.cronto.CrontoLetterOrderConditionConfig;
import com.taldezo.iam.flow.shared.domain.model.cronto.CrontoLetterOrderCondition;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(CrontoLetterOrderConditionConfig.class)
public final class CrontoLetterOrderConditionModule extends PrivateModule {

    @Exposed
    @Provides
    CrontoHandler provideCrontoHandler(CrontoLetterOrderConditionConfig config) {
        return config.getCrontoHandler();
    }

    @Exposed
    @Provides
    CrontoLetterOrderCondition.CrontoLetterOrderSettings provideCrontoLetterOrderSettings(CrontoLetterOrderConditionConfig config) {
        // Copies the account-required flag, the letter-required flag and the minimal letter order
        // interval into the settings builder, unchanged.
        return CrontoLetterOrderCondition.CrontoLetterOrderSettings.builder()
                .crontoAccountRequired(config.isCrontoAccountRequired())
                .crontoLetterRequired(config.isCrontoLetterRequired())
                .minimalLetterOrderInterval(config.getMinimalLetterOrderInterval())
                .build();
    }

    @Override
    protected void configure() {

    }

}
