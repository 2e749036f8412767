package com.taldezo.iam.authentication.api.domain.model.error;

import com.taldezo.iam.flow.api.domain.model.step.StepError;

/**
 * Possible user status error states.
 *
 */
public enum UserValidityError implements StepError {
    /**
     * Separate values let callers tell an invalid user from a locked one.
     */
    USER_INVALID,
    USER_LOCKED
}
