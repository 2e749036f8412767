package com.taldezo.iam.login.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;

/**
 * Checks whether an event matches the configured flow filters.
 */
public interface FlowEventFilter {
    /**
     * True only if the event passes every configured flow filter.
     */
    boolean matchesFlowFilters(DomainEvent event);
}
