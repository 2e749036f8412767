/*
 * Subscribes the login app to one event type, named by the fully qualified class name string in
 * CANONICAL_NAME. canHandle delegates to a ClassNameEventHandler built from that name, and
 * subscribedEventClass returns the same constant.
 */
package com.taldezo.iam.login.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.event.ClassNameEventHandler;
import com.taldezo.iam.common.domain.model.event.LoginappSubscribedEvent;
import com.taldezo.iam.login.application.configuration.event.FidoCredentialRegisteredSubscribedEventConfig;

import jakarta.inject.Inject;

@LogicForConfig(FidoCredentialRegisteredSubscribedEventConfig.class)
public class FidoCredentialRegisteredSubscribedEvent implements LoginappSubscribedEvent {

    /**
     * A string literal, so a rename of the event class elsewhere is not picked up.
     */
    private static final String CANONICAL_NAME = "com.taldezo.iam.fido.api.domain.model.event.FidoCredentialRegistered";

    private final ClassNameEventHandler classNameHandler = new ClassNameEventHandler(CANONICAL_NAME);

    @Inject
    public FidoCredentialRegisteredSubscribedEvent() {
    }

    /**
     * The answer depends only on the handler created from the constant above.
     */
    @Override
    public boolean canHandle(final DomainEvent event) {
        return classNameHandler.canHandle(event);
    }

    @Override
    public String subscribedEventClass() {
        return CANONICAL_NAME;
    }
}
