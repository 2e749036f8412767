package com.taldezo.iam.authentication.domain.model.airlock2fa;

import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

/**
 * Airlock 2FA step for use only within mobile apps, reduced to retrieving Airlock 2FA challenges.
 */
public interface Airlock2FAMobileOnlyAuthenticationStep extends Airlock2FAAuthenticationStep {

    /**
     * The only action this step type declares. It implements StepAction so flow code can handle it
     * like other step actions.
     */
    enum Airlock2FAMobileOnlyAuthenticationStepAction implements StepAction {
        AIRLOCK_2FA_MOBILE_ONLY_CHALLENGE_RETRIEVAL_REQUIRED
    }

    StepResult retrieveChallenge();

}
