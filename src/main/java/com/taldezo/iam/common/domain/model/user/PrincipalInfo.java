package com.taldezo.iam.common.domain.model.user;

import com.taldezo.iam.common.api.domain.model.user.UserIdentity;

import java.util.Optional;

/**
 * Principal information that represents principal that was authenticated in this session or will be authenticated
 * in the near future (during current execution context).
 */
public interface PrincipalInfo {

    /**
     * Returns the most reliable user identity known currently - authenticated identity if available,
     * tentative identity otherwise.
     */
    Optional<UserIdentity> getKnownIdentity();

    /**
     * Returns the authenticated identity if available.
     * This information has been proven reliable.
     */
    Optional<UserIdentity> getAuthenticatedIdentity();

    /**
     * Returns the authenticated identity; fails if no authenticated identity is available.
     */
    UserIdentity tryGetAuthenticatedIdentity();
}
