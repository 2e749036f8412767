package com.taldezo.iam.common.domain.service.rememberme;

import com.taldezo.iam.base.api.domain.model.user.UserId;

/**
 * Interface for a common repository of Remember-Me tokens.
 */
public interface RememberMeCommonRepository {

    /**
     * Updates the user of all Remember-Me tokens of a given user to a new user.
     */
    boolean update(UserId oldUserId, UserId newUserId);

    /**
     * Deletes all Remember-Me tokens of the given user.
     */
    int deleteBy(UserId userId);
}
