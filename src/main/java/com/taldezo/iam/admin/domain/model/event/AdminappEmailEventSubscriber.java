/*
 * Forwards every UserEvent to an EmailEventSubscriber obtained from an injected Provider, so the
 * email logic itself lives in the delegate; @LogicForConfig ties this class to
 * AdminappEmailEventSubscriberConfig.
 */
package com.taldezo.iam.admin.domain.model.event;

import com.taldezo.iam.admin.application.configuration.event.AdminappEmailEventSubscriberConfig;
import com.taldezo.iam.base.api.domain.model.event.DomainEventSubscriber;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.event.UserEvent;
import com.taldezo.iam.common.domain.service.email.EmailEventSubscriber;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * {@link UserEvent} subscriber that sends an event based email by delegating to the {@link EmailEventSubscriber}.
 */
@LogicForConfig(AdminappEmailEventSubscriberConfig.class)
public final class AdminappEmailEventSubscriber implements DomainEventSubscriber<UserEvent> {

    /**
     * Resolved through get() on each handled event and on each toString call, not once at
     * construction.
     */
    private final Provider<EmailEventSubscriber> delegate;

    @Inject
    AdminappEmailEventSubscriber(Provider<EmailEventSubscriber> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void handleEvent(UserEvent event) {
        delegate.get().handleEvent(event);
    }

    @Override
    public Class<UserEvent> forType() {
        return UserEvent.class;
    }

    /**
     * Reports the delegate's text, so this subscriber is described by the email subscriber that
     * does the work.
     */
    @Override
    public String toString() {
        return delegate.get().toString();
    }
}
