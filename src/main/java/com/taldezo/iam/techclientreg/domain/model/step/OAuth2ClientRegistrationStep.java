package com.taldezo.iam.techclientreg.domain.model.step;

import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationRequest;

/**
 * Provides methods for interacting with OAuth 2.0 Dynamic Client Registration.
 */
public interface OAuth2ClientRegistrationStep extends FlowStep {

  /**
   * Registers an OAuth2 Client for specified {@code registrationRequest}.
   *
   * @param registrationRequest The request to register an OAuth2 Client.
   */
  StepResult register(OAuth2ClientRegistrationRequest registrationRequest);

  /**
   * initialize stays on this action until register is called with the client's metadata.
   */
  enum RegistrationStepAction implements StepAction {
    /**
     * The Authorizer is waiting for the Client Metadata from the Client.
     */
    OAUTH2_CLIENT_DATA_REQUIRED
  }

  /**
   * A failing result also carries an OAuth2ClientRegistrationError as result data, both here and
   * in the persisting step.
   */
  enum RegistrationStepError implements StepError {

    /**
     * The OAuth 2.0 Client could not be registered.
     */
    OAUTH2_CLIENT_REGISTRATION_FAILED,
  }

}
