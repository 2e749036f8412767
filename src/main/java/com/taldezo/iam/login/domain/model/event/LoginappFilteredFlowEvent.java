/*
 * Wraps another subscribed event behind the flow filters. canHandle first asks the flow filter and
 * only then consults the inner event, so an event must satisfy both. Both collaborators are
 * resolved through providers on each call.
 */
package com.taldezo.iam.login.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.event.LoginappSubscribedEvent;
import com.taldezo.iam.login.application.configuration.event.LoginappFilteredFlowEventConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(LoginappFilteredFlowEventConfig.class)
public class LoginappFilteredFlowEvent implements LoginappSubscribedEvent {
    private final Provider<FlowEventFilter> flowEventFilter;
    /**
     * Receives another LoginappSubscribedEvent through injection, which this class combines with
     * the flow filter.
     */
    private final Provider<LoginappSubscribedEvent> innerEvent;

    @Inject
    public LoginappFilteredFlowEvent(
            final Provider<FlowEventFilter> flowEventFilter,
            final Provider<LoginappSubscribedEvent> innerEvent) {
        this.flowEventFilter = flowEventFilter;
        this.innerEvent = innerEvent;
    }

    @Override
    public boolean canHandle(final DomainEvent event) {
        // The flow check comes first, so the inner event is never resolved or asked for events
        // outside a matching flow.
        if (!flowEventFilter.get().matchesFlowFilters(event)) {
            return false;
        }
        return innerEvent.get().canHandle(event);
    }

    @Override
    public String subscribedEventClass() {
        return null;
    }
}
