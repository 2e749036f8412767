package com.taldezo.iam.flow.shared.application.service.selection;

import com.taldezo.iam.base.api.domain.model.user.UserId;

/**
 * Ensures the consistency between user changes and last selection repository.
 */
public interface LastSelectionConsistencyUserChangeService {
    /**
     * Called after a user is deleted; removes every last selection stored for that user.
     */
    void handleUserDeleted(UserId user);

    void handleUserRenamed(UserId oldUserId, UserId newUserId);
}
