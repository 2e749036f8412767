/*
 * Hands every domain event to an EmailEventSubscriber obtained through a provider. handleEvent and
 * toString both resolve the delegate with get() on each call.
 */
package com.taldezo.iam.login.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.event.DomainEventSubscriber;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.service.email.EmailEventSubscriber;
import com.taldezo.iam.login.application.configuration.event.LoginappEmailEventSubscriberConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.NonNull;

@LogicForConfig(LoginappEmailEventSubscriberConfig.class)
public final class LoginappEmailEventSubscriber implements DomainEventSubscriber<DomainEvent> {

    private final Provider<EmailEventSubscriber> delegate;

    @Inject
    LoginappEmailEventSubscriber(@NonNull final Provider<EmailEventSubscriber> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void handleEvent(final DomainEvent event) {
        delegate.get().handleEvent(event);
    }

    /**
     * Declaring the root DomainEvent type means this subscriber is offered events of every type,
     * and any narrowing is left to the delegate.
     */
    @Override
    public Class<DomainEvent> forType() {
        return DomainEvent.class;
    }

    /**
     * Reports the delegate's description, which resolves the provider again.
     */
    @Override
    public String toString() {
        return delegate.get().toString();
    }
}
