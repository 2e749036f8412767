/*
 * Accepts every domain event whose class name matches UserUnlocked, with no further filter and no
 * settings, for both subscriber interfaces it implements.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.configuration.event.UserUnlockedSubscribedEventConfig;

import jakarta.inject.Inject;

@LogicForConfig(UserUnlockedSubscribedEventConfig.class)
public class UserUnlockedSubscribedEvent implements LoginappSubscribedEvent, AdminappSubscribedEvent {

    private static final String CANONICAL_NAME = "com.taldezo.iam.common.api.domain.model.event.UserUnlocked";

    private final ClassNameEventHandler classNameHandler = new ClassNameEventHandler(CANONICAL_NAME);

    @Inject
    public UserUnlockedSubscribedEvent() {
        // injected constructor
    }

    @Override
    public boolean canHandle(DomainEvent event) {
        // Only the class-name check applies; the other handlers shown add an instanceof test and a
        // regex filter.
        return classNameHandler.canHandle(event);
    }

    @Override
    public String subscribedEventClass() {
        return CANONICAL_NAME;
    }
}
