package com.taldezo.iam.factor.application.service.airlock2fa;

import com.taldezo.iam.base.api.domain.model.user.UserId;

/**
 * In case a user gets renamed or deleted in IAM we need to update or remove the airlock 2FA account from IAM if existing.
 */
public interface Airlock2FAConsistencyUserChangeService {

    /**
     * Removes existing Airlock 2FA accounts, if any, for the given IAM user id.
     *
     * @param oldUserId the IAM user id
     */
    void delete(UserId oldUserId);

    /**
     * Renames the Airlock 2FA user, if any, for the given user id.
     *
     * @param oldUserId old IAM user id.
     * @param newUserId new IAM user id.
     */
    void rename(UserId oldUserId, UserId newUserId);

}
