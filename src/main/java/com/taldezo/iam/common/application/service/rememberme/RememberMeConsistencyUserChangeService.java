/*
 * Declares the operations to run when a user is deleted or when a user id changes from an old
 * value to a new one.
 */
package com.taldezo.iam.common.application.service.rememberme;

import com.taldezo.iam.base.api.domain.model.user.UserId;

public interface RememberMeConsistencyUserChangeService {
    void delete(UserId userId);
    void rename(UserId oldUserId, UserId newUserId);
}
