package com.taldezo.iam.ssi.application.service;

import com.taldezo.iam.flow.api.domain.model.flow.FlowResult;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.flow.FlowProvider;
import com.taldezo.iam.ssi.domain.model.step.SsiIssuanceStep;
import com.taldezo.iam.ssi.domain.model.step.SsiStep;
import com.taldezo.iam.ssi.domain.model.step.SsiVerificationStep;

import jakarta.inject.Inject;

import java.util.function.Function;

/**
 * Core domain logic for SSI.
 */
public final class Ssi {

  private final FlowProvider flowProvider;

  @Inject
  public Ssi(FlowProvider flowProvider) {
    this.flowProvider = flowProvider;
  }

  /**
   * Poll whether the wallet of the user has answered the proof request, using the current (or a new) flow.
   *
   * @param queryOnly passed on to the verification step's polling.
   * @return the {@link FlowResult} to interpret or render the result to the user.
   */
  public FlowResult pollProofVerification(boolean queryOnly) {
    // Only SsiVerificationStep steps receive this call; queryOnly is handed through unchanged.
    return executeStepMethod(step -> step.pollProofVerification(queryOnly), SsiVerificationStep.class);
  }

  /**
   * Poll whether the wallet of the user has accepted the credential offer, using the current (or a new) flow.
   *
   * @param queryOnly passed on to the issuance step's polling.
   * @return the {@link FlowResult} to interpret or render the result to the user.
   */
  public FlowResult pollOfferAcceptance(boolean queryOnly) {
    return executeStepMethod(step -> step.pollCredentialAcceptance(queryOnly), SsiIssuanceStep.class);
  }

  /**
   * @param stepMethod The method to call on the step.
   * @param stepType   The type of step the method should be called on.
   * @param <T>        The type of step the method should be called on.
   * @return the {@link FlowResult} to interpret or render the result to the user.
   */
  private <T extends SsiStep> FlowResult executeStepMethod(Function<T, StepResult> stepMethod, Class<T> stepType) {
    // Both polls share this path, so another step kind only needs its own method reference and
    // step class.
    return flowProvider.getCurrentOrStartNew().execute(stepMethod, stepType);
  }
}
