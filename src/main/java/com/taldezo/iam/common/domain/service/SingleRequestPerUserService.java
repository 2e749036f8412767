package com.taldezo.iam.common.domain.service;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.domain.service.exception.ExclusiveOperationDeniedException;

/**
 * Allows to serialize actions on a per-user basis.
 */
public interface SingleRequestPerUserService {

    /**
     * Starts operating exclusively on the given user.
     *
     * @param userId             the user to operate on exclusively
     *
     * @throws ExclusiveOperationDeniedException if another request is already performing an operation exclusively on the given user.
     */
    void startOperatingExclusively(UserId userId) throws ExclusiveOperationDeniedException;

}
