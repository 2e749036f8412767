/*
 * Passes every domain event to a RemoteEventSubscriber resolved through a provider. handleEvent
 * and toString each call get() on the provider.
 */
package com.taldezo.iam.login.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.event.DomainEventSubscriber;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.service.event.RemoteEventSubscriber;
import com.taldezo.iam.login.application.configuration.event.LoginappRemoteEventSubscriberConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

@LogicForConfig(LoginappRemoteEventSubscriberConfig.class)
public final class LoginappRemoteEventSubscriber implements DomainEventSubscriber<DomainEvent> {

    private final Provider<RemoteEventSubscriber> delegate;

    @Inject
    public LoginappRemoteEventSubscriber(final Provider<RemoteEventSubscriber> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void handleEvent(final DomainEvent event) {
        delegate.get().handleEvent(event);
    }

    /**
     * Returning the root DomainEvent type subscribes this class to events of every type.
     */
    @Override
    public Class<DomainEvent> forType() {
        return DomainEvent.class;
    }

    /**
     * Shows the delegate's description and resolves the provider again to get it.
     */
    @Override
    public String toString() {
        return delegate.get().toString();
    }
}
