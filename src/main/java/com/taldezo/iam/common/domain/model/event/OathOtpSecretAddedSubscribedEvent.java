/*
 * Subscribes to the OATH OTP secret-added event and is typed only as a LoginappSubscribedEvent.
 * Unlike the subscriptions that spell out a string, it takes its match name from the
 * OathOtpSecretAdded interface through ClassNameEventHandler.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.event.OathOtpSecretAdded;
import com.taldezo.iam.common.application.configuration.event.OathOtpSecretAddedSubscribedEventConfig;

import jakarta.inject.Inject;

@LogicForConfig(OathOtpSecretAddedSubscribedEventConfig.class)
public class OathOtpSecretAddedSubscribedEvent implements LoginappSubscribedEvent {

    /**
     * getCanonicalName yields the interface's fully qualified name at class load, so moving or
     * renaming that interface keeps this name in step.
     */
    private static final String CANONICAL_NAME = OathOtpSecretAdded.class.getCanonicalName();

    private final ClassNameEventHandler classNameHandler = new ClassNameEventHandler(CANONICAL_NAME);

    @Inject
    public OathOtpSecretAddedSubscribedEvent() {
    }

    @Override
    public String subscribedEventClass() {
        return CANONICAL_NAME;
    }

    @Override
    public boolean canHandle(final DomainEvent event) {
        return classNameHandler.canHandle(event);
    }
}
