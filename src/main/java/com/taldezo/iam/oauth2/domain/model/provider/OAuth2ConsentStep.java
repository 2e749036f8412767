package com.taldezo.iam.oauth2.domain.model.provider;

import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

import java.util.Set;

/**
 * The flow step behind OAuth2Consent. Each method gives the step result of one consent action.
 */
public interface OAuth2ConsentStep extends FlowStep {

  /**
   * Retrieves the local consent.
   */
  StepResult retrieveLocalConsent();

  /**
   * Grants the local consent for the given scopes.
   */
  StepResult grantLocalConsent(Set<String> grantedScopes);

  /**
   * Denies the local consent.
   */
  StepResult denyLocalConsent();

  /**
   * Checks the remote consent given by the consent token.
   */
  StepResult checkRemoteConsent(String consentToken);



  /**
   * Actions the step can request: local consent required, or remote consent required.
   */
  enum OAuth2ConsentStepActions implements StepAction {
    OAUTH2_AUTHORIZATION_SERVER_LOCAL_CONSENT_REQUIRED, OAUTH2_AUTHORIZATION_SERVER_REMOTE_CONSENT_REQUIRED
  }

  /**
   * The only error this step reports: authorization at the authorization server failed.
   */
  enum OAuth2ConsentStepErrors implements StepError {
    OAUTH2_AUTHORIZATION_SERVER_AUTHORIZATION_FAILED;
  }

}
