/*
 * Contract for publishing a roles-changed event for a user from the role sets before and after the
 * change.
 */
package com.taldezo.iam.common.domain.model.event;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.role.Role;

import java.util.Set;

public interface UserRolesChangedEventFactory {
    void publishUserRolesChangedEvent(UserId userId, Set<Role> oldRoles, Set<Role> newRoles);
}
