/*
 * Publishes a roles-changed event carrying the user id with old and new role sets, built with
 * creation data fetched per call.
 */
package com.taldezo.iam.common.infrastructure.event;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.base.domain.model.event.EventPublisher;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.domain.model.event.UserRolesChangedEventFactory;
import com.taldezo.iam.common.domain.model.event.UserRolesChangedImpl;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Set;

public final class UserRolesChangedEventFactoryImpl implements UserRolesChangedEventFactory {

    private final Provider<EventCreationData> creationData;
    private final Provider<EventPublisher> eventPublisher;

    @Inject
    public UserRolesChangedEventFactoryImpl(@Nonnull Provider<EventCreationData> creationData,
        @Nonnull Provider<EventPublisher> eventPublisher) {
        this.creationData = creationData;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void publishUserRolesChangedEvent(UserId userId, Set<Role> oldRoles, Set<Role> newRoles) {
        // Old and new roles are not compared here, so an event is published even when both sets
        // are equal.
        eventPublisher.get().publish(new UserRolesChangedImpl(creationData.get(), userId, oldRoles, newRoles));
    }

}
