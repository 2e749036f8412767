/*
 * Sets up domain event support. User and Airlock 2FA device event factories are exposed, event
 * creation data comes from a private factory, and no outbox publisher is configured.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.base.infrastructure.event.factory.EventCreationDataFactory;
import com.taldezo.iam.base.infrastructure.event.factory.EventCreationDataFactoryImpl;
import com.taldezo.iam.common.domain.model.event.UserEventFactory;
import com.taldezo.iam.common.infrastructure.event.OutboxEventPublisher;
import com.taldezo.iam.common.infrastructure.event.UserEventFactoryImpl;
import com.taldezo.iam.factor.domain.model.airlock2fa.event.Airlock2FADeviceEventFactory;
import com.taldezo.iam.factor.infrastructure.event.Airlock2FADeviceEventFactoryImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;

import java.util.Optional;

/**
 * Module providing base domain event facilities only.
 */
public final class TransactionApprovalDomainEventsModule extends PrivateModule {

  @Override
  protected void configure() {
    // Kept private, so other modules reach it only through the EventCreationData provider below.
    bind(EventCreationDataFactory.class).to(EventCreationDataFactoryImpl.class);

    bind(UserEventFactory.class).to(UserEventFactoryImpl.class);
    expose(UserEventFactory.class);

    bind(Airlock2FADeviceEventFactory.class).to(Airlock2FADeviceEventFactoryImpl.class);
    expose(Airlock2FADeviceEventFactory.class);

    TypeLiteral<Optional<OutboxEventPublisher>> typeLiteral = new TypeLiteral<>() {};

    // An empty Optional tells consumers that no outbox publisher exists. The TypeLiteral keeps the
    // Optional's type argument in the binding key.
    bind(typeLiteral).toInstance(Optional.empty());

    expose(typeLiteral);
  }

  /**
   * Unscoped, so Guice calls the factory again on each injection.
   */
  @Provides
  @Exposed
  EventCreationData provideEventCreationData(EventCreationDataFactory factory) {
    return factory.newEventCreationData();
  }

}
