package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.login.application.configuration.event.GenericStepResultWithUserSubscribedEventConfig;
import com.taldezo.iam.login.domain.model.event.FlowEventFilter;
import com.taldezo.iam.login.domain.model.event.FlowEventFilterImpl;
import com.taldezo.iam.login.domain.model.event.StepResultFilter;
import com.taldezo.iam.login.domain.model.event.StepResultFilterImpl;
import com.taldezo.iam.login.domain.model.event.StepResultFilterSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Makes the {@code FlowEventFilter} available to classes that need it.
 * <p>
 * It will only be provided if {@link GenericStepResultWithUserSubscribedEventConfig} is present in the configuration.
 * The logic that needs it therefore needs to be annotated with {@link com.google.inject.Inject @Inject(optional = true)}.
 *
 * @see GenericStepResultSubscribedEventModule
 */
@ModuleForConfig(GenericStepResultWithUserSubscribedEventConfig.class)
public final class GenericStepResultWithUserSubscribedEventModule extends PrivateModule {

    /**
     * Same bindings as GenericStepResultSubscribedEventModule, but fed from the config with user.
     * Only the filter is exposed; the settings below stay private.
     */
    @Override
    protected void configure() {
        bind(StepResultFilter.class).to(StepResultFilterImpl.class);
        expose(StepResultFilter.class);
    }

    @Provides
    @Exposed
    FlowEventFilter provideFlowEventFilter(GenericStepResultWithUserSubscribedEventConfig config) {
        // Unscoped, so each injection builds a new filter from the step id, flow id and flow type
        // filters.
        return new FlowEventFilterImpl(
              config.getStepIdFilter(),
              config.getFlowIdFilter(),
              config.getFlowTypeFilter());
    }

    /**
     * Not exposed. These settings are visible only inside this private module.
     */
    @Provides
    StepResultFilterSettings provideStepResultFilterSettings(GenericStepResultWithUserSubscribedEventConfig config) {
        return new StepResultFilterSettings(
              config.getResultTypeFilter(),
              config.getNextActionFilter(),
              config.getErrorCodeFilter());
    }
}
