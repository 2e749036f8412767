/*
 * Turns FIDO client failure reasons and relying-party verification codes into the step errors that
 * flows report. The two mapError overloads take a FidoStepErrors set, so each calling step
 * supplies its own aborted, not-allowed, failed and timeout codes. mapRegistrationError needs no
 * such set because it always answers with the registration step's own error constants.
 */
package com.taldezo.iam.flow.shared.domain.model.fido;

import static com.taldezo.iam.flow.shared.domain.model.fido.FidoRegistrationStep.FidoRegistrationStepError.FIDO_REGISTRATION_ABORTED;
import static com.taldezo.iam.flow.shared.domain.model.fido.FidoRegistrationStep.FidoRegistrationStepError.FIDO_REGISTRATION_FAILED;
import static com.taldezo.iam.flow.shared.domain.model.fido.FidoRegistrationStep.FidoRegistrationStepError.FIDO_REGISTRATION_NOT_ALLOWED;
import static com.taldezo.iam.flow.shared.domain.model.fido.FidoRegistrationStep.FidoRegistrationStepError.FIDO_REGISTRATION_NOT_SUPPORTED;
import static com.taldezo.iam.flow.shared.domain.model.fido.FidoRegistrationStep.FidoRegistrationStepError.FIDO_WEB_AUTHN_NOT_AVAILABLE;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.factor.domain.model.fido.FidoClientFailure;
import com.taldezo.iam.factor.domain.model.fido.FidoRelyingParty;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoCheckingStep.FidoStepErrors;

public final class FidoStepErrorMapper {

    /**
     * ABORTED, NOT_ALLOWED and UNKNOWN come from the caller's set. NO_WEB_AUTHN always yields the
     * shared registration constant, whatever the set. NOT_SUPPORTED throws ViolationException
     * instead of returning an error.
     */
    public static StepError mapError(final FidoClientFailure.FidoClientFailureReason reason,
                                                  final FidoStepErrors errorCodes) {
        // This switch expression has no default, so a new reason constant fails compilation until
        // it gets a case.
        return switch (reason) {
            case ABORTED -> errorCodes.aborted();
            case NOT_ALLOWED ->  errorCodes.notAllowed();
            case NO_WEB_AUTHN -> FIDO_WEB_AUTHN_NOT_AVAILABLE;
            case UNKNOWN -> errorCodes.failed();
            case NOT_SUPPORTED -> throw new ViolationException("unexpected error");
        };
    }

    /**
     * Each of the five reasons has a fixed registration error here, and NOT_SUPPORTED returns an
     * error instead of throwing.
     */
    public static StepError mapRegistrationError(final FidoClientFailure.FidoClientFailureReason reason) {
        return switch (reason) {
            case ABORTED -> FIDO_REGISTRATION_ABORTED;
            case NOT_ALLOWED -> FIDO_REGISTRATION_NOT_ALLOWED;
            case NO_WEB_AUTHN -> FIDO_WEB_AUTHN_NOT_AVAILABLE;
            case UNKNOWN -> FIDO_REGISTRATION_FAILED;
            case NOT_SUPPORTED -> FIDO_REGISTRATION_NOT_SUPPORTED;
        };
    }

    /**
     * Only the failed and timeout codes from the caller's set are used here.
     */
    public static StepError mapError(final FidoRelyingParty.FidoAuthenticationVerificationErrorCode verificationErrorCode,
                                                  final FidoStepErrors stepErrors) {
        return switch (verificationErrorCode) {
            case AUTHENTICATION_FAILED ->  stepErrors.failed();
            case AUTHENTICATION_TIMEOUT -> stepErrors.timeout();
        };
    }
}
