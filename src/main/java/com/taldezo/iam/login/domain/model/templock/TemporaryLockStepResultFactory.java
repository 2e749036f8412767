package com.taldezo.iam.login.domain.model.templock;

import com.taldezo.iam.authentication.api.domain.model.error.TemporaryLockError;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.common.domain.model.templock.TemporaryLocking;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResultBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepResultFactory;

public final class TemporaryLockStepResultFactory {

    private TemporaryLockStepResultFactory() {
        // hidden
    }

    /**
     * Returns step result for temporary lock step
     * @param stepResultFactory the step result factory which should be used
     * @param temporaryLock the user's current temporary lock status
     * @return the created StepResult of the temporary lock step
     */
    public static StepResult newTemporaryLockStepResult(StepResultFactory stepResultFactory, TemporaryLocking.TemporaryLock temporaryLock) {

        // The lock failure carries its expiry under the shared metadata key, so callers read it
        // the same way as from augmentStepResultWithTemporaryLockExpiry.
        StepResultBuilder builder = stepResultFactory.fail(TemporaryLockError.USER_TEMPORARILY_LOCKED)
                .addMetadataItem(TemporaryLockConstants.TEMPORARY_LOCK_EXPIRY_METADATA_KEY, temporaryLock.getExpiry());
        // Only authentication builders have the failed-factor flag; it is set to false here. Other
        // builders are built without it.
        if (builder instanceof AuthenticationStepResultBuilder) {
            ((AuthenticationStepResultBuilder) builder).isFailedFactor(false);
        }
        return builder.build();
    }

    /**
     * Keeps the outcome of the given result and only adds the lock expiry, under the same key as
     * newTemporaryLockStepResult.
     */
    public static StepResult augmentStepResultWithTemporaryLockExpiry(StepResult stepResult, TemporaryLocking.TemporaryLock temporaryLock) {
        return stepResult.toBuilder()
                .addMetadataItem(TemporaryLockConstants.TEMPORARY_LOCK_EXPIRY_METADATA_KEY, temporaryLock.getExpiry()).build();
    }

}
