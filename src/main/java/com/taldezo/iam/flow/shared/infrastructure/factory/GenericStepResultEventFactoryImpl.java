/*
 * Builds a step-result event and publishes it on the event bus. The event is attributed to the
 * current user when one exists. The publisher, the event creation data and the user principal are
 * all taken from providers at publish time rather than at construction. A factory instance
 * therefore sees whatever values the injector supplies for the request in progress. The
 * user-attributed event and the plain domain event carry the same step-result fields; only the
 * user id differs.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.base.domain.model.event.EventPublisher;
import com.taldezo.iam.common.domain.model.principal.UserPrincipal;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.event.GenericStepResultEvent;
import com.taldezo.iam.flow.domain.model.event.GenericStepResultEventFactory;
import com.taldezo.iam.flow.domain.model.event.GenericStepResultEventImpl;
import com.taldezo.iam.flow.shared.domain.model.event.GenericStepResultUserEvent;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public final class GenericStepResultEventFactoryImpl implements GenericStepResultEventFactory {

  /**
   * Provider fields defer each lookup until it is used, so a long-lived factory never keeps a
   * stale publisher, creation data or principal.
   */
  private final Provider<EventPublisher> eventBus;

  private final Provider<EventCreationData> creationData;

  private final Provider<UserPrincipal> user;

  @Inject
  public GenericStepResultEventFactoryImpl(Provider<EventPublisher> eventBus,
      Provider<EventCreationData> creationData, Provider<UserPrincipal> user) {
    this.eventBus = eventBus;
    this.creationData = creationData;
    this.user = user;
  }

  @Override
  public void publishGenericStepResultEvent(StepResult stepResult) {
    // The event is fully built before it reaches the publisher. Every call publishes exactly one
    // event.
    eventBus.get().publish(createEvent(stepResult));
  }

  private GenericStepResultEvent createEvent(StepResult stepResult) {
    // The principal's exists() flag decides the event type. An anonymous flow gets an event
    // without a user id instead of failing on a missing id.
    if (user.get().exists()) {
      return createUserEvent(user.get().getId(), stepResult);
    } else {
      return createDomainEvent(stepResult);
    }
  }

  private GenericStepResultEvent createUserEvent(UserId userId, StepResult stepResult) {
    // Copies type, error, next action and the additional attributes (as a map) from the step
    // result, plus the user id.
    return new GenericStepResultUserEvent(creationData.get(), userId, stepResult.type(),
        stepResult.error(),
        stepResult.nextAction(), stepResult.additionalAttributes().asMap());
  }

  private GenericStepResultEvent createDomainEvent(StepResult stepResult) {
    // Same fields as the user event except the user id, so consumers see identical step data
    // either way.
    return new GenericStepResultEventImpl(creationData.get(), stepResult.type(),
        stepResult.error(),
        stepResult.nextAction(), stepResult.additionalAttributes().asMap());
  }
}
