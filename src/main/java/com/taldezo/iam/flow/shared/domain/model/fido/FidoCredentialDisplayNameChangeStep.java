/*
 * Defines a flow step for renaming a FIDO credential: editName proposes a name,
 * validateAndContinue completes the step, and retrieveInformation reports the pending name.
 */
package com.taldezo.iam.flow.shared.domain.model.fido;

import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

public interface FidoCredentialDisplayNameChangeStep extends FlowStep {

    /**
     * Key under which the pending display name is attached to step results.
     */
    String CURRENT_FIDO_CREDENTIAL_DISPLAY_NAME = "currentFidoCredentialDisplayName";

    enum FidoCredentialDisplayNameChangeActions implements StepAction {
        FIDO_CREDENTIAL_EDIT_POSSIBLE
    }

    StepResult editName(String newName);

    StepResult validateAndContinue();

    StepResult retrieveInformation();
}
