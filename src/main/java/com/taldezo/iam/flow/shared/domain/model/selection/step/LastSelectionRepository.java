/*
 * Persistence contract for last selections keyed by user and step id. It offers lookup, insert,
 * update and delete per pair, listing per user, and re-keying from one user id to another.
 */
package com.taldezo.iam.flow.shared.domain.model.selection.step;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.flow.api.domain.model.step.StepId;

import java.util.List;
import java.util.Optional;

public interface LastSelectionRepository {

    Optional<LastSelection> find(UserId userId, StepId stepId);

    void insert(LastSelection lastSelection);

    void changeUsername(UserId oldUserId, UserId newUserId);

    void update(LastSelection lastSelection);

    void delete(UserId userId, StepId stepId);

    List<LastSelection> findAllForUser(UserId userId);
}
