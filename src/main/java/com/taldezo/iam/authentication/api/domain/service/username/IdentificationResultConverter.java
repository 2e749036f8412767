package com.taldezo.iam.authentication.api.domain.service.username;

import com.taldezo.iam.authentication.api.domain.model.error.TemporaryLockError;
import com.taldezo.iam.authentication.api.domain.model.error.UserValidityError;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultBuilder;
import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationStepResultFactory;
import com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.UserIdentifyingStep;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult.IdentificationFailure;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult.IdentificationFailure.IdentificationError;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResultBuilder;
import com.taldezo.iam.flow.api.domain.model.step.StepResultFactory;

/**
 * Utility for converting an instance of {@link IdentificationFailure} to the respective
 * {@link AuthenticationStepResultBuilder}.
 */
public final class IdentificationResultConverter {

    private IdentificationResultConverter() {
        // prevent instantiation
    }

    /**
     * Convert the given {@link IdentificationFailure} to the respective {@link AuthenticationStepResultBuilder}.
     *
     * @param failure    to convert
     * @param resultData the factory to create the result with
     * @param retry      the retry action to use if possible
     * @return the {@link AuthenticationStepResultBuilder} that corresponds to the supplied failure.
     */
    public static AuthenticationStepResultBuilder convertToAuthStepResult(IdentificationFailure failure,
                                                                          AuthenticationStepResultFactory resultData,
                                                                          StepAction retry) {
        // The factory must produce an AuthenticationStepResultBuilder, or the cast throws
        // ClassCastException. An identification failure is never marked as a failed factor.
        return ((AuthenticationStepResultBuilder) convertToStepResult(failure, resultData, retry))
                .isFailedFactor(false);
    }

    public static StepResultBuilder convertToStepResult(IdentificationFailure failure,
                                                           StepResultFactory resultData,
                                                           StepAction retry) {
        StepResultBuilder resultBuilder;
        // The retry action is used only when the failure allows a retry. Otherwise it is ignored
        // and the step fails without retry.
        if (failure.retryAllowed()) {
            resultBuilder = resultData.failRetry(convertToStepError(failure.error()), retry);
        } else {
            resultBuilder = resultData.fail(convertToStepError(failure.error()));
        }
        // Attributes are copied after either branch, so the self-unlock flag of USER_LOCKED
        // reaches the result in both cases.
        failure.additionalAttributes().forEach(resultBuilder::addAdditionalAttribute);
        return resultBuilder;
    }

    /**
     * Convert the given {@link IdentificationFailure} to the respective {@link AuthenticationStepResultBuilder}.
     *
     * @param failure    to convert
     * @param resultData the factory to create the result with
     * @return the {@link AuthenticationStepResultBuilder} that corresponds to the supplied failure.
     */
    public static AuthenticationStepResultBuilder convertToAuthStepResult(IdentificationFailure failure,
                                                                          StepResultFactory resultData) {
        StepResultBuilder resultBuilder;
        // This overload ignores retryAllowed and always fails without retry, even for
        // USERNAME_INVALID or CONCURRENT_ACCESS. Like the other overload, it needs an
        // AuthenticationStepResultBuilder for the cast.
        resultBuilder = resultData.fail(convertToStepError(failure.error()));
        failure.additionalAttributes().forEach(resultBuilder::addAdditionalAttribute);
        return ((AuthenticationStepResultBuilder)resultBuilder).isFailedFactor(false);
    }

    private static StepError convertToStepError(IdentificationError error) {
        StepError stepError;
        switch (error) {
            case DIFFERENT_USERNAME -> stepError = GenericStepError.UNEXPECTED_CALL;
            // Both errors map to the same step error, so the step result does not tell an invalid
            // name from an unknown user.
            case USERNAME_INVALID, USER_NOT_FOUND -> stepError = UserIdentifyingStep.UserIdentifyingStepError.USER_NOT_FOUND;
            case USER_LOCKED -> stepError = UserValidityError.USER_LOCKED;
            case USER_INVALID -> stepError = UserValidityError.USER_INVALID;
            case USER_TEMP_LOCKED -> stepError = TemporaryLockError.USER_TEMPORARILY_LOCKED;
            case CONCURRENT_ACCESS -> stepError = IdentityProvidingFlowStep.IdentityProvidingStepErrors.CONCURRENT_ACCESS;
            default -> throw new MatchException(null, null);
        }
        return stepError;
    }

}
