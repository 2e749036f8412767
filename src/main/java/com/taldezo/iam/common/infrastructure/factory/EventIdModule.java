/*
 * Exposes a request-scoped supplier of event ids: the supplier is shared within a request, but
 * each get call creates a fresh id through EventId.newEventId.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.event.EventId;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.function.Supplier;

public class EventIdModule extends PrivateModule {
    @Provides
    @Exposed
    @RequestScoped
    Supplier<EventId> provideEventId() {
        return EventId::newEventId;
    }

    @Override
    protected void configure() {
        // do nothing
    }
}
