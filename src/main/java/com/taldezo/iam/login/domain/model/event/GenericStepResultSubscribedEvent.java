/*
 * Subscribes the login app to GenericStepResultEvent instances that also pass configured flow and
 * step-result filters. canHandle first checks the event's runtime type, then asks the flow filter
 * and finally the step-result filter. subscribedEventClass reports the event class's binary name,
 * obtained from the class itself.
 */
package com.taldezo.iam.login.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.event.LoginappSubscribedEvent;
import com.taldezo.iam.flow.domain.model.event.GenericStepResultEvent;
import com.taldezo.iam.login.application.configuration.event.GenericStepResultSubscribedEventConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(GenericStepResultSubscribedEventConfig.class)
public final class GenericStepResultSubscribedEvent implements LoginappSubscribedEvent {

    /**
     * The filters are held as providers and resolved by get() on each canHandle call, not at
     * construction.
     */
    private final Provider<FlowEventFilter> flowEventFilter;
    private final Provider<StepResultFilter> stepResultFilter;

    @Inject
    public GenericStepResultSubscribedEvent(
            final Provider<FlowEventFilter> flowEventFilter,
            final Provider<StepResultFilter> stepResultFilter) {
        this.flowEventFilter = flowEventFilter;
        this.stepResultFilter = stepResultFilter;
    }

    @Override
    public boolean canHandle(final DomainEvent event) {
        // The && operators short-circuit, so an event of another type never reaches either filter.
        // The pattern variable lets the step-result filter receive the narrowed event type.
        return event instanceof final GenericStepResultEvent resultEvent
                && flowEventFilter.get().matchesFlowFilters(event)
                && stepResultFilter.get().matchesStepResultFilters(resultEvent);
    }

    @Override
    public String subscribedEventClass() {
        return GenericStepResultEvent.class.getName();
    }
}
