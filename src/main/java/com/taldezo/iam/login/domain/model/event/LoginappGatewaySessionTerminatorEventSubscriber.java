/*
 * Passes user events on to a GatewaySessionTerminatorEventSubscriber. Because forType reports
 * UserEvent, this subscriber declares interest in that event type only. The delegate is resolved
 * through its provider each time an event arrives.
 */
package com.taldezo.iam.login.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEventSubscriber;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.event.UserEvent;
import com.taldezo.iam.common.domain.service.gateway.GatewaySessionTerminatorEventSubscriber;
import com.taldezo.iam.login.application.configuration.event.LoginappGatewaySessionTerminatorEventSubscriberConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * Passes user events on to the gateway session terminator.
 */
@LogicForConfig(LoginappGatewaySessionTerminatorEventSubscriberConfig.class)
public final class LoginappGatewaySessionTerminatorEventSubscriber implements DomainEventSubscriber<UserEvent> {

    private final Provider<GatewaySessionTerminatorEventSubscriber> delegate;

    @Inject
    public LoginappGatewaySessionTerminatorEventSubscriber(
            final Provider<GatewaySessionTerminatorEventSubscriber> delegate) {
        this.delegate = delegate;
    }

    /**
     * Resolves the delegate with get() per event, so no instance is created until the first event.
     */
    @Override
    public void handleEvent(final UserEvent event) {
        delegate.get().handleEvent(event);
    }

    /**
     * Must match the generic type argument UserEvent so the declared type and the handled
     * parameter agree.
     */
    @Override
    public Class<UserEvent> forType() {
        return UserEvent.class;
    }
}
