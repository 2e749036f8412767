package com.taldezo.iam.common.domain.model.authentication;

import com.taldezo.iam.common.api.domain.model.role.Role;

/**
 * Implements checking whether a role is on a blocklist.
 */
public interface RoleBlocklist {

    /**
     * Returns true when the role must be rejected. How roles are matched is left to the
     * implementation.
     */
    boolean isBlocked(Role role);

}
