/*
 * Marks the user deleted event as one the admin application subscribes to, recognising it by its
 * fully qualified class name held as a string rather than by a class reference.
 */
package com.taldezo.iam.admin.domain.model.event;

import com.taldezo.iam.admin.application.configuration.event.UserDeletedSubscribedEventConfig;
import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.event.AdminappSubscribedEvent;
import com.taldezo.iam.common.domain.model.event.ClassNameEventHandler;

import jakarta.inject.Inject;

/** The user deleted event. */
@LogicForConfig(UserDeletedSubscribedEventConfig.class)
public final class UserDeletedSubscribedEvent implements AdminappSubscribedEvent {
    private static final String CANONICAL_NAME = "com.taldezo.iam.common.api.domain.model.event.UserDeleted";
    /**
     * Both canHandle and subscribedEventClass rely on CANONICAL_NAME, so the name matched and the
     * name reported are always the same.
     */
    private final ClassNameEventHandler classNameHandler = new ClassNameEventHandler(CANONICAL_NAME);

    @Inject
    public UserDeletedSubscribedEvent() {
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
