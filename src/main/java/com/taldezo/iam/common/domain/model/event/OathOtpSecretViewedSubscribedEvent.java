/*
 * Subscribes to the OATH OTP secret-viewed event for loginapp use only. The match name comes from
 * the OathOtpSecretViewed interface's canonical name and is checked by a ClassNameEventHandler.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.event.OathOtpSecretViewed;
import com.taldezo.iam.common.application.configuration.event.OathOtpSecretViewedSubscribedEventConfig;

import jakarta.inject.Inject;

@LogicForConfig(OathOtpSecretViewedSubscribedEventConfig.class)
public class OathOtpSecretViewedSubscribedEvent implements LoginappSubscribedEvent {

    /**
     * Derived from the imported interface rather than a literal, so the compiler checks that the
     * referenced type exists.
     */
    private static final String CANONICAL_NAME = OathOtpSecretViewed.class.getCanonicalName();

    private final ClassNameEventHandler classNameHandler = new ClassNameEventHandler(CANONICAL_NAME);

    @Inject
    public OathOtpSecretViewedSubscribedEvent() {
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
