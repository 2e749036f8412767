/*
 * Subscribes to the password-changed event by its class-name string, delegating the match to a
 * ClassNameEventHandler and reporting the same name as its subscribed class.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.configuration.event.PasswordChangedSubscribedEventConfig;

import jakarta.inject.Inject;

@LogicForConfig(PasswordChangedSubscribedEventConfig.class)
public class PasswordChangedSubscribedEvent implements LoginappSubscribedEvent {

    private static final String CANONICAL_NAME = "com.taldezo.iam.common.api.domain.model.event.PasswordChanged";

    private final ClassNameEventHandler classNameHandler = new ClassNameEventHandler(CANONICAL_NAME);

    @Inject
    public PasswordChangedSubscribedEvent() {
    }

    @Override
    public boolean canHandle(DomainEvent event) {
        return classNameHandler.canHandle(event);
    }

    @Override
    public String subscribedEventClass() {
        return CANONICAL_NAME;
    }
}
