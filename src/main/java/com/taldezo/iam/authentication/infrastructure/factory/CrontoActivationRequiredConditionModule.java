/*
 * Exposes three values read from CrontoActivationRequiredConditionConfig for a condition to
 * inject: the Cronto handler, the include-inactive-devices flag and an optional strong-auth tag
 * name.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.core.misc.cronto.CrontoHandler;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.flow.shared.application.configuration.condition.CrontoActivationRequiredConditionConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

/** Module configuring a step using CrontoActivationRequiredConditionConfig. */
@ModuleForConfig(CrontoActivationRequiredConditionConfig.class)
public class CrontoActivationRequiredConditionModule extends PrivateModule {

    @Exposed
    @Provides
    CrontoHandler provideCrontoHandler(CrontoActivationRequiredConditionConfig condition) {
        return condition.getCrontoHandler();
    }

    /**
     * Binds the unqualified primitive boolean key, so any boolean injected where this module is
     * visible receives this flag.
     */
    @Exposed
    @Provides
    boolean provideIncludeInactiveDevices(CrontoActivationRequiredConditionConfig condition) {
        return condition.isIncludeInactiveDevices();
    }

    /**
     * Empty when the config names no strong-auth tag.
     */
    @Exposed
    @Provides
    Optional<TagName> provideTagName(CrontoActivationRequiredConditionConfig condition) {
        return condition.getStrongAuthTagName();
    }

    @Override
    protected void configure() {
        // nothing
    }
}
