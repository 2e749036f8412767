/*
 * Lets login and admin app subscribers receive email address addition events, decided only by the
 * class-name check and not by any field of the event.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.configuration.event.EmailAddressAddedSubscribedEventConfig;

import jakarta.inject.Inject;

@LogicForConfig(EmailAddressAddedSubscribedEventConfig.class)
public final class EmailAddressAddedSubscribedEvent
    implements LoginappSubscribedEvent, AdminappSubscribedEvent {
    /**
     * Passed to the handler and returned by subscribedEventClass, so the accepted event class and
     * the reported subscription use one name.
     */
    private static final String CANONICAL_NAME = "com.taldezo.iam.common.api.domain.model.event.EmailAddressAdded";
    private final ClassNameEventHandler classNameHandler = new ClassNameEventHandler(CANONICAL_NAME);

    @Inject
    public EmailAddressAddedSubscribedEvent() {}

    @Override
    public boolean canHandle(final DomainEvent event) {
        return classNameHandler.canHandle(event);
    }

    @Override
    public String subscribedEventClass() {
        return CANONICAL_NAME;
    }
}
