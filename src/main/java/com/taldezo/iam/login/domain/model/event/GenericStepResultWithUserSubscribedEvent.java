/*
 * Subscribes the login app to GenericStepResultUserEvent instances that pass both the flow filters
 * and the step-result filters. canHandle checks the event's type first, then the flow filter, then
 * the step-result filter. subscribedEventClass returns the event class's binary name, taken from
 * the class itself.
 */
package com.taldezo.iam.login.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.event.LoginappSubscribedEvent;
import com.taldezo.iam.flow.shared.domain.model.event.GenericStepResultUserEvent;
import com.taldezo.iam.login.application.configuration.event.GenericStepResultWithUserSubscribedEventConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(GenericStepResultWithUserSubscribedEventConfig.class)
public final class GenericStepResultWithUserSubscribedEvent implements LoginappSubscribedEvent {

    /**
     * Both filters are resolved through their providers on each canHandle call, not once at
     * construction.
     */
    private final Provider<FlowEventFilter> flowEventFilter;
    private final Provider<StepResultFilter> stepResultFilter;

    @Inject
    public GenericStepResultWithUserSubscribedEvent(
            final Provider<FlowEventFilter> flowEventFilter,
            final Provider<StepResultFilter> stepResultFilter) {
        this.flowEventFilter = flowEventFilter;
        this.stepResultFilter = stepResultFilter;
    }

    @Override
    public boolean canHandle(final DomainEvent event) {
        // Evaluation stops at the first false. A non-matching type skips both providers, and a
        // failed flow filter skips the step-result filter. The narrowed variable gives the
        // step-result filter the user event type it expects.
        return event instanceof final GenericStepResultUserEvent resultEvent
                && flowEventFilter.get().matchesFlowFilters(event)
                && stepResultFilter.get().matchesStepResultFilters(resultEvent);
    }

    @Override
    public String subscribedEventClass() {
        return GenericStepResultUserEvent.class.getName();
    }
}
