package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.login.application.configuration.event.GenericStepResultSubscribedEventConfig;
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
 * It will only be provided if {@link GenericStepResultSubscribedEventConfig} is present in the configuration. The logic
 * that needs it therefore needs to be annotated with {@link com.google.inject.Inject @Inject(optional = true)}.
 */
@ModuleForConfig(GenericStepResultSubscribedEventConfig.class)
public final class GenericStepResultSubscribedEventModule extends PrivateModule {

    /**
     * Only the filter is exposed. The StepResultFilterSettings provided below stay private to this
     * module.
     */
    @Override
    protected void configure() {
        bind(StepResultFilter.class).to(StepResultFilterImpl.class);
        expose(StepResultFilter.class);
    }

    /**
     * Built from the step id, flow id and flow type filters of the config. The method is unscoped,
     * so each injection gets a new instance.
     */
    @Provides
    @Exposed
    FlowEventFilter provideFlowEventFilter(GenericStepResultSubscribedEventConfig config) {
        return new FlowEventFilterImpl(
              config.getStepIdFilter(),
              config.getFlowIdFilter(),
              config.getFlowTypeFilter());
    }

    /**
     * Not exposed, so only bindings inside this private module can inject these settings.
     */
    @Provides
    StepResultFilterSettings provideStepResultFilterSettings(GenericStepResultSubscribedEventConfig config) {
        return new StepResultFilterSettings(
              config.getResultTypeFilter(),
              config.getNextActionFilter(),
              config.getErrorCodeFilter());
    }

}
