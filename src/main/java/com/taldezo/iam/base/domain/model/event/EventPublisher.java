/*
 * Single-method contract through which domain events are handed off for publication.
 */
package com.taldezo.iam.base.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;

public interface EventPublisher {
    void publish(DomainEvent event);
}
