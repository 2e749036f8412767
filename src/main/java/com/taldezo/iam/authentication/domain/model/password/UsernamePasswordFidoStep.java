/*
 * Combines FIDO checking with the username/password step and defines the factor outcome and step
 * action this combination uses.
 */
package com.taldezo.iam.authentication.domain.model.password;

import com.taldezo.iam.authentication.api.domain.model.password.UsernamePasswordAuthenticationStep;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.shared.domain.model.fido.FidoCheckingStep;

/**
 * Username/password step that can also be completed with a FIDO factor.
 */
public interface UsernamePasswordFidoStep extends FidoCheckingStep, UsernamePasswordAuthenticationStep {

    /**
     * Records which of the two factors, password or FIDO, completed the step.
     */
    public enum ActiveFidoPasswordStepResult {
        PASSWORD, FIDO
    }

    /**
     * The single action, used when either a password or a FIDO factor is acceptable.
     */
    public enum UsernamePasswordFidoStepActions implements StepAction {
        PASSWORD_OR_FIDO_REQUIRED;
    }

}
