/*
 * Entry point for consent actions. Each method fetches the current flow, or starts a new one, and
 * runs one OAuth2ConsentStep method in it, returning the flow's result. Local consent can be read,
 * granted for a set of scopes or denied, and a remote consent token can be checked.
 */
package com.taldezo.iam.oauth2.domain.model.provider;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;

import jakarta.inject.Inject;

import java.util.Set;
import java.util.function.Function;

public class OAuth2Consent {

  private final FlowProvider flow;

  @Inject
  public OAuth2Consent(FlowProvider flow) {
    this.flow = flow;
  }

  public FlowResult retrieveLocalConsent() {
    // Follows the same path as executeStepMethod, using a method reference instead.
    return flow.getCurrentOrStartNew()
        .execute(OAuth2ConsentStep::retrieveLocalConsent, OAuth2ConsentStep.class);
  }

  public FlowResult grantLocalConsent(Set<String> grantedScopes) {
    return executeStepMethod(step -> step.grantLocalConsent(grantedScopes));
  }


  public FlowResult denyLocalConsent() {
    return executeStepMethod(OAuth2ConsentStep::denyLocalConsent);
  }

  public FlowResult checkRemoteConsent(String consentToken) {
    return executeStepMethod(step -> step.checkRemoteConsent(consentToken));
  }

  private FlowResult executeStepMethod(Function<OAuth2ConsentStep, StepResult> stepMethod) {
    return flow.getCurrentOrStartNew()
        .execute(stepMethod, OAuth2ConsentStep.class);
  }
}
