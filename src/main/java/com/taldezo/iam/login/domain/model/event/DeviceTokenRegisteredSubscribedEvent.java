/*
 * Subscribes the login app to one event type, identified by a fully qualified class name string. A
 * ClassNameEventHandler built from that string decides canHandle, and subscribedEventClass returns
 * the same string.
 */
package com.taldezo.iam.login.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.event.ClassNameEventHandler;
import com.taldezo.iam.common.domain.model.event.LoginappSubscribedEvent;
import com.taldezo.iam.login.application.configuration.event.DeviceTokenRegisteredSubscribedEventConfig;

import jakarta.inject.Inject;

@LogicForConfig(DeviceTokenRegisteredSubscribedEventConfig.class)
public class DeviceTokenRegisteredSubscribedEvent implements LoginappSubscribedEvent {

    /**
     * A literal rather than a class reference; it must exactly match the emitted event's full
     * name.
     */
    private static final String CANONICAL_NAME = "com.taldezo.iam.common.api.domain.model.event.DeviceTokenRegistered";

    private final ClassNameEventHandler classNameHandler = new ClassNameEventHandler(CANONICAL_NAME);

    @Inject
    public DeviceTokenRegisteredSubscribedEvent() {
    }

    /**
     * The handler is stateless here, so repeated calls with the same event give the same answer.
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
