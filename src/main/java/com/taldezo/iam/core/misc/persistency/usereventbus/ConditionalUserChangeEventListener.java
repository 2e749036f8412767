package com.taldezo.iam.core.misc.persistency.usereventbus;

import com.taldezo.iam.core.misc.persistency.usereventbus.conditions.EventListenerCondition;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

/**
 * Base class for user change event subscribers with a conditional execution of registered event
 * methods based on a configurable {@link EventListenerCondition}.
 */
@AllArgsConstructor
@NoArgsConstructor
public abstract class ConditionalUserChangeEventListener implements UserChangeEventListener {

  /**
   * Stays null when not configured or when built with the no-args constructor.
   */
  @PluginProperty(
      description =
          "The condition to decide whether the event should be handled. If not configured, the event is always handled.",
      optional = true)
  private EventListenerCondition condition;

  /**
   * An unset condition counts as fulfilled, so a listener configured without one handles every
   * event; a configured condition is evaluated again on each call.
   */
  protected boolean isConditionFulfilled(UserChangeEvent event) {
    return Optional.ofNullable(condition).map(c -> c.isFulfilled(event)).orElse(true);
  }
}
