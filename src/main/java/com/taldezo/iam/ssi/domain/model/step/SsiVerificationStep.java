package com.taldezo.iam.ssi.domain.model.step;

import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

/**
 * SSI step that requests a proof from an external SSI-Wallet and verifies the presented attributes.
 */
public interface SsiVerificationStep extends SsiStep {

    /**
     * This action is returned while waiting for the wallet to present a proof. The result carries
     * the invitation link and QR code.
     */
    enum SsiVerificationActions implements StepAction {
        SSI_PROOF_VERIFICATION_REQUIRED
    }

    /**
     * This error is returned both when a proof request cannot be started and when verification
     * fails.
     */
    enum SsiVerificationErrors implements StepError {
        SSI_VERIFICATION_FAILED
    }

    /**
     * Starts polling the SSI service to see if attributes have been sent.
     */
    StepResult pollProofVerification(boolean queryOnly);
}
