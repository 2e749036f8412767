/*
 * Tied to EventValueRecipientConfig through @ModuleForConfig. Exposes LoginappEventValuesProvider
 * as the DomainEventValuesProvider, plus a ValueMapProvider that contributes no values.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.infrastructure.event.DomainEventValuesProvider;
import com.taldezo.iam.common.application.configuration.event.EventValueRecipientConfig;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.login.app.infrastructure.event.LoginappEventValuesProvider;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Collections;

/**
 * Creates {@code DomainEventValuesProvider} that can be used to add data to {@code EventValueRecipient} annotated fields
 */
@ModuleForConfig(EventValueRecipientConfig.class)
public final class LoginEventValueRecipientModule extends PrivateModule {

    @Override
    protected void configure() {
        // Consumers inject the interface, and the implementation stays behind it. Without the
        // expose on the next line, this private module would keep the binding hidden from the rest
        // of the injector.
        bind(DomainEventValuesProvider.class).to(LoginappEventValuesProvider.class);
        expose(DomainEventValuesProvider.class);
    }

    @Provides
    @Exposed
    ValueMapProvider provideValueMapProviders() {
        // The method reference implements the provider with Collections.emptyMap. Every call
        // therefore yields an immutable empty map, so callers receive no extra values and cannot
        // add to it.
        return Collections::emptyMap;
    }

}
