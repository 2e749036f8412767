/*
 * Subscribes the login app to one event type, named by its fully qualified class name rather than
 * by a class reference. A ClassNameEventHandler built from that name answers canHandle, and
 * subscribedEventClass returns the same constant, so both always refer to one string.
 */
package com.taldezo.iam.login.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.event.ClassNameEventHandler;
import com.taldezo.iam.common.domain.model.event.LoginappSubscribedEvent;
import com.taldezo.iam.login.application.configuration.event.Airlock2FADeviceActivatedSubscribedEventConfig;

import jakarta.inject.Inject;

@LogicForConfig(Airlock2FADeviceActivatedSubscribedEventConfig.class)
public class Airlock2FADeviceActivatedSubscribedEvent implements LoginappSubscribedEvent {

    /**
     * Kept as a plain string, so a typo is not caught at compile time.
     */
    private static final String CANONICAL_NAME =
            "com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceActivated";

    private final ClassNameEventHandler classNameHandler = new ClassNameEventHandler(CANONICAL_NAME);

    /**
     * The handler field is initialised during construction, so canHandle works immediately after
     * injection.
     */
    @Inject
    public Airlock2FADeviceActivatedSubscribedEvent() {
    }

    @Override
    public boolean canHandle(final DomainEvent event) {
        return classNameHandler.canHandle(event);
    }

    @Override
    public String subscribedEventClass() {
        return CANONICAL_NAME;
    }
}
