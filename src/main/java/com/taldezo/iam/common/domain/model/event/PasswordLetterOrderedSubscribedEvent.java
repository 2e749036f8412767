/*
 * Subscribes to the password-letter-ordered event under both the adminapp and loginapp
 * subscription interfaces. The event is identified by a class-name string that a
 * ClassNameEventHandler checks against incoming events.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.configuration.event.PasswordLetterOrderedSubscribedEventConfig;

import jakarta.inject.Inject;

@LogicForConfig(PasswordLetterOrderedSubscribedEventConfig.class)
public final class PasswordLetterOrderedSubscribedEvent implements AdminappSubscribedEvent, LoginappSubscribedEvent {

    private static final String CANONICAL_NAME = "com.taldezo.iam.common.api.domain.model.event.PasswordLetterOrdered";

    private final ClassNameEventHandler classNameHandler = new ClassNameEventHandler(CANONICAL_NAME);

    @Inject
    public PasswordLetterOrderedSubscribedEvent() {
    }

    @Override
    public String subscribedEventClass() {
        return CANONICAL_NAME;
    }

    @Override
    public boolean canHandle(DomainEvent event) {
        return classNameHandler.canHandle(event);
    }

}
