/*
 * Publishes nothing: publish accepts any event and discards it, and get returns a new instance on
 * each call because the constructor is private.
 */
package com.taldezo.iam.base.domain.service.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.domain.model.event.EventPublisher;

/**
 * Empty implementation of {@link com.taldezo.iam.base.domain.model.event.EventPublisher}.
 */
public final class SilentEventPublisher implements EventPublisher {

  private SilentEventPublisher() {
  }

  public static EventPublisher get() {
    return new SilentEventPublisher();
  }

  @Override
  public void publish(DomainEvent event) {
    // no-op
  }
}
