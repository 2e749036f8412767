/*
 * Subscribes the login app to one event type, identified by the class name string in
 * CANONICAL_NAME. canHandle delegates to a ClassNameEventHandler made from that string, and
 * subscribedEventClass returns the same value, so both stay consistent.
 */
package com.taldezo.iam.login.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.event.ClassNameEventHandler;
import com.taldezo.iam.common.domain.model.event.LoginappSubscribedEvent;
import com.taldezo.iam.login.application.configuration.event.CrontoDeviceActivatedSubscribedEventConfig;

import jakarta.inject.Inject;

@LogicForConfig(CrontoDeviceActivatedSubscribedEventConfig.class)
public class CrontoDeviceActivatedSubscribedEvent implements LoginappSubscribedEvent {

    /**
     * Written as text, so the compiler does not verify it.
     */
    private static final String CANONICAL_NAME = "com.taldezo.iam.common.api.domain.model.event.CrontoDeviceActivated";

    private final ClassNameEventHandler classNameHandler = new ClassNameEventHandler(CANONICAL_NAME);

    @Inject
    public CrontoDeviceActivatedSubscribedEvent() {
    }

    /**
     * The result comes wholly from the handler and carries no other condition.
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
