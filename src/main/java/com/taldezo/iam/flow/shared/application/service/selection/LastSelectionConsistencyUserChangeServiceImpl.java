/*
 * Keeps stored last selections in step with user changes by passing deletions and renames on to
 * the last selection repository.
 */
package com.taldezo.iam.flow.shared.application.service.selection;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.flow.shared.domain.model.selection.step.LastSelectionRepository;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class LastSelectionConsistencyUserChangeServiceImpl implements LastSelectionConsistencyUserChangeService {

    private final LastSelectionRepository repository;

    @Override
    public void handleUserDeleted(UserId userId) {
        // Each selection is deleted by user and its step id, so every step found for the user is
        // cleared one at a time.
        repository.findAllForUser(userId).forEach(lastSelection -> repository.delete(userId, lastSelection.getStepId()));
    }

    @Override
    public void handleUserRenamed(UserId before, UserId after) {
        repository.changeUsername(before, after);
    }
}
