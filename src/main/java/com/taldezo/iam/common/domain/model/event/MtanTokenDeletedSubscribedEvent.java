/*
 * Subscribes to the mTAN token-deleted event and is typed as both a LoginappSubscribedEvent and an
 * AdminappSubscribedEvent. Matching is delegated to a ClassNameEventHandler built from the event's
 * canonical name.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.configuration.event.MtanTokenDeletedSubscribedEventConfig;

import jakarta.inject.Inject;

@LogicForConfig(MtanTokenDeletedSubscribedEventConfig.class)
public class MtanTokenDeletedSubscribedEvent implements LoginappSubscribedEvent, AdminappSubscribedEvent {

    private static final String CANONICAL_NAME = "com.taldezo.iam.common.api.domain.model.event.MtanTokenDeleted";

    /**
     * Built once per instance from the same name that subscribedEventClass returns, so the match
     * test and the reported class always agree.
     */
    private final ClassNameEventHandler classNameHandler = new ClassNameEventHandler(CANONICAL_NAME);

    @Inject
    public MtanTokenDeletedSubscribedEvent() {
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
