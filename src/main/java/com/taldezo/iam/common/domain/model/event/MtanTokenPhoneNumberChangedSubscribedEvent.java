/*
 * Subscribes to the mTAN token phone-number-changed event under both the loginapp and adminapp
 * subscription interfaces. The event is identified only by a class-name string checked through a
 * ClassNameEventHandler.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.configuration.event.MtanTokenPhoneNumberChangedSubscribedEventConfig;

import jakarta.inject.Inject;

@LogicForConfig(MtanTokenPhoneNumberChangedSubscribedEventConfig.class)
public class MtanTokenPhoneNumberChangedSubscribedEvent implements LoginappSubscribedEvent, AdminappSubscribedEvent {

    private static final String CANONICAL_NAME = "com.taldezo.iam.common.api.domain.model.event.MtanTokenPhoneNumberChanged";

    private final ClassNameEventHandler classNameHandler = new ClassNameEventHandler(CANONICAL_NAME);

    @Inject
    public MtanTokenPhoneNumberChangedSubscribedEvent() {
    }

    /**
     * Returns the handler's verdict unchanged; this class adds no filtering on the event's
     * content.
     */
    @Override
    public boolean canHandle(DomainEvent event) {
        return classNameHandler.canHandle(event);
    }

    @Override
    public String subscribedEventClass() {
        return CANONICAL_NAME;
    }
}
