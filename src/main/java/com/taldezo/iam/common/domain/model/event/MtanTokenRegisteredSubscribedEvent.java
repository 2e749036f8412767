/*
 * Subscribes to the mTAN token-registered event for both loginapp and adminapp use. The canonical
 * name is stored once and serves both as the match key passed to ClassNameEventHandler and as the
 * reported subscribed class.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.configuration.event.MtanTokenRegisteredSubscribedEventConfig;

import jakarta.inject.Inject;

@LogicForConfig(MtanTokenRegisteredSubscribedEventConfig.class)
public class MtanTokenRegisteredSubscribedEvent implements LoginappSubscribedEvent, AdminappSubscribedEvent {

    private static final String CANONICAL_NAME = "com.taldezo.iam.common.api.domain.model.event.MtanTokenRegistered";

    private final ClassNameEventHandler classNameHandler = new ClassNameEventHandler(CANONICAL_NAME);

    @Inject
    public MtanTokenRegisteredSubscribedEvent() {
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
