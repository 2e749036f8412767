/*
 * Accepts a UserRolesChanged event for handling when at least one role it covers has a name that
 * fully matches a configured regex. canHandle checks the class name first, then roleMatchesPattern
 * collects the added roles, the removed roles or both, as the two settings flags select, and tests
 * each name.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.DomainEvent;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.event.UserRolesChanged;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.application.configuration.event.UserRolesChangedSubscribedEventConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

@LogicForConfig(UserRolesChangedSubscribedEventConfig.class)
public final class UserRolesChangedSubscribedEvent implements AdminappSubscribedEvent {

    private static final String CANONICAL_NAME = "com.taldezo.iam.common.api.domain.model.event.UserRolesChanged";

    private final ClassNameEventHandler classNameHandler = new ClassNameEventHandler(CANONICAL_NAME);
    private final Provider<UserRolesChangedSubscribedEventSettings> settings;

    @Inject
    public UserRolesChangedSubscribedEvent(
        Provider<UserRolesChangedSubscribedEventSettings> settings) {
        this.settings = settings;
    }

    @Override
    public boolean canHandle(DomainEvent event) {
        return classNameHandler.canHandle(event) && filter(event);
    }

    @Override
    public String subscribedEventClass() {
        return CANONICAL_NAME;
    }

    private boolean filter(DomainEvent event) {
        return event instanceof UserRolesChanged && roleMatchesPattern((UserRolesChanged) event);
    }

    private boolean roleMatchesPattern(UserRolesChanged event) {
        // The set union drops duplicate roles. If neither flag is set, the set stays empty and
        // anyMatch returns false, so no event is handled.
        final Set<Role> relevantRoles = new HashSet<>();
        if (settings.get().handleAddedRoles) {
            relevantRoles.addAll(event.addedRoles());
        }
        if (settings.get().handleRemovedRoles) {
            relevantRoles.addAll(event.removedRoles());
        }
        // The provider is called again for each role tested. Example: roleFilter "admin.*" with
        // only handleAddedRoles set accepts an event that adds "adminUser" but not one that only
        // removes it.
        return relevantRoles.stream()
            .anyMatch(r -> settings.get().roleFilter.matcher(r.getRoleName()).matches());
    }

    public record UserRolesChangedSubscribedEventSettings(
        Pattern roleFilter,
        boolean handleAddedRoles,
        boolean handleRemovedRoles
    ) {
    }
}
