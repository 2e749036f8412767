/*
 * Locks a user after repeated request-authentication failures by delegating to UserLockService
 * with the too-many-failed-logins reason, keeping no state of its own beyond that service.
 */
package com.taldezo.iam.common.domain.service.credential;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.model.user.UserLockState;
import com.taldezo.iam.common.domain.service.user.UserLockService;
import com.taldezo.iam.core.misc.authen.PredefinedLockReason;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public final class RequestAuthenticationLockServiceImpl implements RequestAuthenticationLockService {

    private final UserLockService userLockService;

    @Override
    public UserLockState lockUser(final UserId userId) {
        return userLockService.lockUser(userId, PredefinedLockReason.TOO_MANY_LOGIN_FAILED);
    }
}
