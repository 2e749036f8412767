/*
 * Maps the abstract FIDO step errors onto authentication-specific error constants through a single
 * shared, stateless instance, in the same pattern as FidoAuthenticationStepActions.
 */
package com.taldezo.iam.authentication.application.configuration.fido;

import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoCheckingStep;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public final class FidoAuthenticationStepErrors implements FidoCheckingStep.FidoStepErrors {
    /**
     * The step error constants.
     */
    public enum Error implements StepError {
        /**
         * These names double as the error codes listed in the onFailureGotos descriptions of both
         * FIDO authentication step configurations, so renaming one changes the key a goto map must
         * use.
         */
        FIDO_AUTHENTICATION_FAILED,
        FIDO_AUTHENTICATION_TIMEOUT,
        FIDO_AUTHENTICATION_ABORTED,
        FIDO_AUTHENTICATION_NOT_ALLOWED,
        FIDO_WEB_AUTHN_NOT_AVAILABLE
    }
    /**
     * The only instance, since the constructor is private.
     */
    public static final FidoAuthenticationStepErrors FIDO_AUTHENTICATION_STEP_ERRORS =
            new FidoAuthenticationStepErrors();

    @Override
    public StepError failed() {
        return Error.FIDO_AUTHENTICATION_FAILED;
    }

    /**
     * Like failed, each of these returns one fixed enum constant and keeps no state.
     */
    public StepError timeout() {
        return Error.FIDO_AUTHENTICATION_TIMEOUT;
    }

    public StepError aborted() {
        return Error.FIDO_AUTHENTICATION_ABORTED;
    }

    public StepError notAllowed() {
        return Error.FIDO_AUTHENTICATION_NOT_ALLOWED;
    }

    @SuppressFBWarnings(justification = "generated code")
    private FidoAuthenticationStepErrors() {
    }
}
