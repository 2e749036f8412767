/*
 * Exposes the field name pattern from ContextDataChangedSubscribedEventConfig as an unqualified
 * Pattern binding. That pattern is the only binding this private module makes, so configure stays
 * empty.
 */
package com.taldezo.iam.admin.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.event.ContextDataChangedSubscribedEventConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.regex.Pattern;

@ModuleForConfig(ContextDataChangedSubscribedEventConfig.class)
public final class ContextDataChangedEventModule extends PrivateModule {
    @Provides
    @Exposed
    Pattern provideFieldNamePattern(ContextDataChangedSubscribedEventConfig config) {
        return config.getFieldNamePattern();
    }

    @Override
    protected void configure() {
    }
}
