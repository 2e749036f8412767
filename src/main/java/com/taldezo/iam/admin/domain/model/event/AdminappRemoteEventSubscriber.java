/*
 * Passes each UserEvent on to a RemoteEventSubscriber obtained from an injected Provider, so
 * forwarding the event is done entirely by the delegate; @LogicForConfig binds the class to
 * AdminappRemoteEventSubscriberConfig.
 */
package com.taldezo.iam.admin.domain.model.event;

import com.taldezo.iam.admin.application.configuration.event.AdminappRemoteEventSubscriberConfig;
import com.taldezo.iam.base.api.domain.model.event.DomainEventSubscriber;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.event.UserEvent;
import com.taldezo.iam.common.domain.service.event.RemoteEventSubscriber;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * {@link UserEvent} subscriber that forwards an event using the {@link RemoteEventSubscriber}.
 */
@LogicForConfig(AdminappRemoteEventSubscriberConfig.class)
public final class AdminappRemoteEventSubscriber implements DomainEventSubscriber<UserEvent> {

    private final Provider<RemoteEventSubscriber> delegate;

    @Inject
    AdminappRemoteEventSubscriber(Provider<RemoteEventSubscriber> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void handleEvent(UserEvent event) {
        // get() is called per event, so the delegate is resolved at handling time, not at
        // construction.
        delegate.get().handleEvent(event);
    }

    @Override
    public Class<UserEvent> forType() {
        return UserEvent.class;
    }

    /**
     * Describes itself by the delegate's text, resolving the Provider again.
     */
    @Override
    public String toString() {
        return delegate.get().toString();
    }
}
