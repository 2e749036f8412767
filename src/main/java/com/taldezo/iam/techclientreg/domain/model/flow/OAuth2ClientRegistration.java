package com.taldezo.iam.techclientreg.domain.model.flow;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.techclientreg.api.domain.model.oauth2.OAuth2ClientRegistrationRequest;
import com.taldezo.iam.techclientreg.domain.model.step.OAuth2ClientRegistrationStep;

import jakarta.inject.Inject;

import java.util.function.Function;

/**
 * Builds up all steps involved in the OAuth2 dynamic client registration.
 */
public class OAuth2ClientRegistration {

  private final FlowProvider flow;

  @Inject
  public OAuth2ClientRegistration(FlowProvider flow) {
    this.flow = flow;
  }

  /**
   * Executes the registration step in the current flow, or in a new one if none is running.
   *
   * @param requestData DTO containing the client metadata
   * @return flow result
   */
  public FlowResult register(OAuth2ClientRegistrationRequest requestData) {
    // The request is captured in the lambda and reaches the step only when the flow invokes it.
    return executeStepMethod(step -> step.register(requestData));
  }

  /**
   * Uses the running flow, or starts a new one if none is running. The class argument tells the
   * flow which step type receives the method call.
   */
  private FlowResult executeStepMethod(Function<OAuth2ClientRegistrationStep, StepResult> stepMethod) {
    return flow.getCurrentOrStartNew().execute(stepMethod, OAuth2ClientRegistrationStep.class);
  }
}
