package com.taldezo.iam.common.domain.service.event;

import jakarta.inject.Inject;

import java.util.concurrent.atomic.AtomicInteger;

/** Issues increasing tiebreaker sequence numbers used to order events. */
public final class EventOrderingTiebreaker {

  private final AtomicInteger sequence = new AtomicInteger(0);

  @Inject
  public EventOrderingTiebreaker() {}

  /**
   * Starts at 0 and is atomic across threads. After Integer.MAX_VALUE calls it wraps to negative
   * values.
   */
  public int nextSequence() {
    return sequence.getAndIncrement();
  }
}
