/*
 * Declares an issuance step that adds one action constant usable as a flow-API StepAction, one
 * error constant usable as a StepError, and a poll method returning a StepResult.
 */
package com.taldezo.iam.ssi.domain.model.step;

import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

public interface SsiIssuanceStep extends SsiStep {

    enum SsiIssuanceActions implements StepAction {
        SSI_CREDENTIAL_ACCEPTANCE_REQUIRED
    }

    enum SsiIssuanceErrors implements StepError {
        SSI_ISSUANCE_FAILED
    }

    /**
     * The flag is handed to the polling service unchanged.
     */
    StepResult pollCredentialAcceptance(boolean queryOnly);

}
