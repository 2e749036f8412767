/*
 * Guice private module, tied to the context-data-changed subscribed event config, whose only
 * output is that config's field name pattern, exposed to the enclosing injector.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.event.ContextDataChangedSubscribedEventConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.regex.Pattern;

/**
 * Provides basic configuration for {@link ContextDataChangedSubscribedEventConfig}.
 */
@ModuleForConfig(ContextDataChangedSubscribedEventConfig.class)
public final class ContextDataChangedEventModule extends PrivateModule {

    @Override
    protected void configure() {
        // Intentionally left empty.
    }

    @Provides
    @Exposed
    Pattern provideFieldNamePattern(ContextDataChangedSubscribedEventConfig config) {
        return config.getFieldNamePattern();
    }
}
