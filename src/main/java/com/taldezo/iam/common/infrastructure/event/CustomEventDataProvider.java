package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;

import java.util.Map;

/**
 * Provides custom data for a domain event.
 */
public interface CustomEventDataProvider {

    /**
     * Provides custom data for the given event.
     * @param event the used event
     * @return a map containing all custom data for the event
     */
    Map<String, Object> provideCustomData(DomainEvent event);
}
