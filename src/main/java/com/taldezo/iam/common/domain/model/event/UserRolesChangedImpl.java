/*
 * Event object for a change to a user's roles. It keeps the old and new role sets next to the base
 * user event data and reports USER_ROLES_CHANGED. UserRolesChangedSubscribedEvent filters these
 * events through the addedRoles() and removedRoles() methods of UserRolesChanged.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.event.EventType;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.domain.model.event.EventCreationData;
import com.taldezo.iam.common.api.domain.model.event.UserRolesChanged;
import com.taldezo.iam.common.api.domain.model.role.Role;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Set;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Fluent accessors make Lombok generate oldRoles() and newRoles() instead of get-prefixed getters.
 */
@Accessors(fluent = true)
public final class UserRolesChangedImpl extends AbstractUserEvent implements UserRolesChanged {

    @Getter
    @SuppressFBWarnings(justification = "generated code")
    private final Set<Role> oldRoles;

    @Getter
    @SuppressFBWarnings(justification = "generated code")
    private final Set<Role> newRoles;

    public UserRolesChangedImpl(EventCreationData eventCreationData, UserId userId,
        Set<Role> oldRoles,
        Set<Role> newRoles) {
        super(eventCreationData, "User Roles Changed", userId);
        // Both sets are kept by reference with no copy, so a caller that changes them afterwards
        // also changes what the event reports.
        this.oldRoles = oldRoles;
        this.newRoles = newRoles;
    }

    /**
     * Returns the same text that the constructor passes to the superclass.
     */
    @Override
    public String displayName() {
        return "User Roles Changed";
    }

    @Override
    public EventType type() {
        return CommonEventTypes.USER_ROLES_CHANGED;
    }
}
