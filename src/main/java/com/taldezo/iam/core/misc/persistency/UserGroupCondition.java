package com.taldezo.iam.core.misc.persistency;

import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

/**
 * As a part of {@link AuthenticationMechanism} a {@link UserGroupCondition}
 * is provided which allows for individual definitions of a user group.
 *
 */
public interface UserGroupCondition {

    /**
     * {@link UserGroup} is referenced by its name when used within conditions.
     * Returns the corresponding name of the constraining {@link UserGroup}.
     *
     * @return name of the corresponding {@link UserGroup}
     */
    String getName();

    /**
     * @param user a {@link PersistentUser}
     * @return <code>true</code> - if the given user is member of this group, <code>false</code> otherwise
     */
    boolean isUserMemberOfGroup(PersistentUser user);
}
