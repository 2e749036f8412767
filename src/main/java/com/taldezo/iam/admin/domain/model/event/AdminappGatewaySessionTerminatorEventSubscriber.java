/*
 * Hands every UserEvent to a GatewaySessionTerminatorEventSubscriber fetched from an injected
 * Provider; forType returns UserEvent.class to declare the event type received, and
 * @LogicForConfig binds the class to AdminappGatewaySessionTerminatorEventSubscriberConfig.
 */
package com.taldezo.iam.admin.domain.model.event;

import com.taldezo.iam.admin.application.configuration.event.AdminappGatewaySessionTerminatorEventSubscriberConfig;
import com.taldezo.iam.base.api.domain.model.event.DomainEventSubscriber;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.event.UserEvent;
import com.taldezo.iam.common.domain.service.gateway.GatewaySessionTerminatorEventSubscriber;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * {@link UserEvent} subscriber that delegates to the {@link GatewaySessionTerminatorEventSubscriber} to terminate the
 * user's gateway session.
 */
@LogicForConfig(AdminappGatewaySessionTerminatorEventSubscriberConfig.class)
public final class AdminappGatewaySessionTerminatorEventSubscriber implements DomainEventSubscriber<UserEvent> {

    /**
     * Kept as a Provider rather than the subscriber itself, so the delegate is looked up when an
     * event arrives instead of when this object is built.
     */
    private final Provider<GatewaySessionTerminatorEventSubscriber> delegate;

    @Inject
    public AdminappGatewaySessionTerminatorEventSubscriber(final Provider<GatewaySessionTerminatorEventSubscriber> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void handleEvent(final UserEvent event) {
        // The delegate is fetched anew for each event.
        delegate.get().handleEvent(event);
    }

    @Override
    public Class<UserEvent> forType() {
        return UserEvent.class;
    }
}
