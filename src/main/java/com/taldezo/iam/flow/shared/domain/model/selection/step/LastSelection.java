/*
 * Immutable record of which option a user picked at a given selection step and when. It can only
 * be created through the lastSelection factory because the constructor is private.
 */
package com.taldezo.iam.flow.shared.domain.model.selection.step;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.flow.api.domain.model.selection.Option;
import com.taldezo.iam.flow.api.domain.model.step.StepId;

import java.time.Instant;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class LastSelection {

    UserId userId;
    Option selectedOption;
    StepId stepId;
    Instant selectedAt;

    /**
     * No null checks are made here, and SelectionStepImpl passes null for selectedAt.
     */
    public static LastSelection lastSelection(final UserId iamUserId, final Option selectedOption, final StepId stepId,
            final Instant selectedAt) {
        return new LastSelection(iamUserId, selectedOption, stepId, selectedAt);
    }

}
