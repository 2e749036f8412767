package com.taldezo.iam.common.domain.service.credential;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.user.UserLockState;

/**
 * Locks a user after repeated failed request authentications. The caller decides when the limit
 * has been exceeded.
 */
@SuppressWarnings("JavadocExplicitInlineTag")
public interface RequestAuthenticationLockService {

    /**
     * {@link UserLockState Lock the user}. Typically, this will be called when
     * {@link RequestAuthenticationSettings#maxFailedAttempts()} is exceeded.
     *
     * @param userId User to lock.
     *
     * @return {@link UserLockState}
     */
    UserLockState lockUser(UserId userId);
}
