/*
 * Guice private module, tied to the apply-user-data-edit config, that binds the context-data
 * change event factory to its implementation and exposes it.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.domain.model.event.ContextDataChangeEventFactory;
import com.taldezo.iam.common.domain.model.event.ContextDataChangeEventFactoryImpl;
import com.taldezo.iam.selfservice.application.configuration.step.apply.ApplyUserDataEditChangeConfig;
import com.google.inject.PrivateModule;

@ModuleForConfig(ApplyUserDataEditChangeConfig.class)
public final class ApplyUserDataEditChangeModule extends PrivateModule {
    @Override
    protected void configure() {
        // No scope is given, so Guice creates a new implementation instance at each injection.
        bind(ContextDataChangeEventFactory.class).to(ContextDataChangeEventFactoryImpl.class);
        expose(ContextDataChangeEventFactory.class);
    }
}
