package com.taldezo.iam.core.misc.persistency.usereventbus.conditions;

import com.taldezo.iam.core.misc.persistency.usereventbus.UserChangeEvent;

/** Represents an event listener condition. */
public interface EventListenerCondition {

  /**
   * Returns, whether the condition is fulfilled for a given event.
   *
   * @param event The given event.
   * @return True, if the condition is fulfilled for the given event. Otherwise, false.
   */
  boolean isFulfilled(UserChangeEvent event);
}
