package com.taldezo.iam.login.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.event.DomainEventSubscriber;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.service.sms.SmsEventSubscriber;
import com.taldezo.iam.login.application.configuration.event.LoginappSmsEventSubscriberConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * Denotes the event subscriber {@link SmsEventSubscriber} of the loginapp module.
 *
 * Forwards each incoming event to the provided subscriber, making it subscribe to every kind of
 * event.
 */
@LogicForConfig(LoginappSmsEventSubscriberConfig.class)
public final class LoginappSmsEventSubscriber implements DomainEventSubscriber<DomainEvent> {

    private final Provider<SmsEventSubscriber> delegate;

    @Inject
    LoginappSmsEventSubscriber(Provider<SmsEventSubscriber> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void handleEvent(DomainEvent event) {
        // The provider is resolved on every event, not once at construction, so each event goes to
        // whatever subscriber the provider yields at that moment.
        delegate.get().handleEvent(event);
    }

    @Override
    public Class<DomainEvent> forType() {
        return DomainEvent.class; // any type of events
    }

    @Override
    public String toString() {
        // This also resolves the provider, so the text shown in logs is that of the wrapped
        // subscriber.
        return delegate.get().toString();
    }
}
