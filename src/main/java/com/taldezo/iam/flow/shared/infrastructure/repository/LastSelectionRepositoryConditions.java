/*
 * Builds the jOOQ WHERE conditions on the last-selection table that the finder and update helpers
 * in this package share.
 */
package com.taldezo.iam.flow.shared.infrastructure.repository;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.flow.api.domain.model.step.StepId;

import org.jooq.Condition;

import static com.taldezo.iam.database.infrastructure.generated.schema.tables.LastSelectionTable.LAST_SELECTION;

/**
 * Contains useful functions for creating jOOQ Conditions for {@link LastSelection} queries.
 */
public final class LastSelectionRepositoryConditions {

    /**
     * Compares USERNAME with the user id's string value.
     */
    static Condition iamUsernameIs(UserId username) {
        return LAST_SELECTION.USERNAME.eq(username.getValue());
    }

    static Condition stepIdIs(StepId stepId) {
        return LAST_SELECTION.STEP_ID.eq(stepId.getStepId());
    }

    /**
     * Throws AssertionError if invoked, even reflectively, so the class only holds static helpers.
     */
    private LastSelectionRepositoryConditions() {
        throw new AssertionError();
    }
}
