package com.taldezo.iam.authentication.domain.model.airlock2fa;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

/**
 * Authentication step that retrieves the result of a successful/failed 2FA authentication.
 */
public interface Airlock2FAAuthenticationStep extends AuthenticationFlowStep {

  /**
   * Called by the client for the outcome of the 2FA authentication. queryOnly is passed through on
   * each poll.
   */
  StepResult pollAuthenticationStatus(boolean queryOnly);


  enum Airlock2FAAuthenticationStepAction implements StepAction {
    /** Polling for the result of the 2FA authentication. */
    AIRLOCK_2FA_POLLING_REQUIRED
  }

}
