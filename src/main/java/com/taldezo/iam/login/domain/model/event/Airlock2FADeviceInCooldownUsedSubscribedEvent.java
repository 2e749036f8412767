/*
 * Registers interest in one event type named only by its fully qualified class name. canHandle
 * passes the event to a ClassNameEventHandler created from that name, and subscribedEventClass
 * returns the same constant, so matching and registration stay tied to one string.
 */
package com.taldezo.iam.login.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.event.ClassNameEventHandler;
import com.taldezo.iam.common.domain.model.event.LoginappSubscribedEvent;
import com.taldezo.iam.login.application.configuration.event.Airlock2FADeviceInCooldownUsedSubscribedEventConfig;

import jakarta.inject.Inject;

@LogicForConfig(Airlock2FADeviceInCooldownUsedSubscribedEventConfig.class)
public class Airlock2FADeviceInCooldownUsedSubscribedEvent implements LoginappSubscribedEvent {

    /**
     * A plain string with no class import, so renaming the event class elsewhere does not update
     * this value.
     */
    private static final String EVENT_CLASS_NAME =
            "com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceInCooldownUsed";

    private final ClassNameEventHandler classNameHandler = new ClassNameEventHandler(EVENT_CLASS_NAME);

    @Inject
    public Airlock2FADeviceInCooldownUsedSubscribedEvent() {
    }

    /**
     * The result comes entirely from the handler built at construction.
     */
    @Override
    public boolean canHandle(final DomainEvent event) {
        return classNameHandler.canHandle(event);
    }

    @Override
    public String subscribedEventClass() {
        return EVENT_CLASS_NAME;
    }
}
