/*
 * Single step error value signalling that the user is temporarily locked.
 */
package com.taldezo.iam.authentication.api.domain.model.error;

import com.taldezo.iam.flow.api.domain.model.step.StepError;

/**
 * User is temporary locked
 *
 */
public enum TemporaryLockError implements StepError {

    USER_TEMPORARILY_LOCKED
}
