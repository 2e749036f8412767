/*
 * Maps the two abstract FIDO step actions, challenge retrieval and assertion response, onto
 * authentication-specific enum constants. Callers use one shared, stateless instance rather than
 * building their own.
 */
package com.taldezo.iam.authentication.application.configuration.fido;

import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoCheckingStep;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public final class FidoAuthenticationStepActions implements FidoCheckingStep.FidoStepActions {
    /**
     * The step action constants.
     */
    public enum Action implements StepAction {
        FIDO_AUTHENTICATION_CHALLENGE_RETRIEVAL_REQUIRED,
        FIDO_AUTHENTICATION_ASSERTION_RESPONSE_REQUIRED
    }
    /**
     * The only instance, because the constructor is private; it holds no state, so one copy serves
     * every flow.
     */
    public static final FidoAuthenticationStepActions FIDO_AUTHENTICATION_STEP_ACTIONS =
            new FidoAuthenticationStepActions();

    /**
     * Each accessor returns a fixed constant, so repeated calls always give the identical enum
     * value.
     */
    @Override
    public StepAction challengeRetrievalRequired() {
        return Action.FIDO_AUTHENTICATION_CHALLENGE_RETRIEVAL_REQUIRED;
    }

    @Override
    public StepAction assertionResponseRequired() {
        return Action.FIDO_AUTHENTICATION_ASSERTION_RESPONSE_REQUIRED;
    }

    @SuppressFBWarnings(justification = "generated code")
    private FidoAuthenticationStepActions() {
    }
}
