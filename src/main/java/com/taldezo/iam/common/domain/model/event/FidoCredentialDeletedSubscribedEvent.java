/*
 * Subscribes to the FIDO credential-deleted domain event by its fully qualified class name. It
 * keeps that name as a string and hands it to a ClassNameEventHandler, which decides whether a
 * given event matches.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.configuration.event.FidoCredentialDeletedSubscribedEventConfig;

import jakarta.inject.Inject;

@LogicForConfig(FidoCredentialDeletedSubscribedEventConfig.class)
public class FidoCredentialDeletedSubscribedEvent implements LoginappSubscribedEvent, AdminappSubscribedEvent {

    /**
     * Written as a string literal, not a class reference, so this class needs no compile-time
     * dependency on the FIDO API type.
     */
    private static final String CANONICAL_NAME = "com.taldezo.iam.fido.api.domain.model.event.FidoCredentialDeleted";

    private final ClassNameEventHandler classNameHandler = new ClassNameEventHandler(CANONICAL_NAME);

    @Inject
    public FidoCredentialDeletedSubscribedEvent() {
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
