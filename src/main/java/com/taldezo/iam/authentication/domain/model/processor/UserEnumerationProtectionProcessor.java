/*
 * Post-processes each step result. When an identity-providing step fails with any error other than
 * NOT_AUTHORIZED, it logs the change, terminates the current user session and returns a
 * replacement failure carrying AUTHENTICATION_FAILED, built by that step's own result factory.
 * Every other result is reported as unchanged.
 */
package com.taldezo.iam.authentication.domain.model.processor;

import com.taldezo.iam.authentication.api.domain.model.step.AuthenticationFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep;
import com.taldezo.iam.authentication.application.configuration.processor.UserEnumerationProtectionProcessorConfig;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessor;
import com.taldezo.iam.flow.api.domain.model.processor.FlowProcessorResult;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSession;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

/**
 * Replaces failures of identity providing steps (except {@link GenericStepError#NOT_AUTHORIZED}) with {@link
 * AuthenticationFlowStep.GeneralAuthenticationStepError#AUTHENTICATION_FAILED} to prevent user enumeration. In that
 * case the user session is terminated as well.
 */
@LogicForConfig(UserEnumerationProtectionProcessorConfig.class)
public final class UserEnumerationProtectionProcessor implements FlowProcessor {

     private static final ELogger LOG = ELoggerFactory.getLogger(UserEnumerationProtectionProcessor.class);

     /**
      * Held as a Provider so the session is looked up only when a failure is actually replaced.
      */
     private final Provider<UserSession> userSession;

     @Inject
     public UserEnumerationProtectionProcessor(Provider<UserSession> userSession) {
          this.userSession = userSession;
     }

     @Override
     public FlowProcessorResult postProcessStepResult(StepResult stepResult, FlowStep currentStep) {
          // All three conditions must hold. Successes, failures of other steps and NOT_AUTHORIZED
          // failures skip replacement.
          if (stepResult.isFailure()
                  && IdentityProvidingFlowStep.isIdentityProvidingStep(currentStep)
                  && !stepResult.hasError(GenericStepError.NOT_AUTHORIZED)) {
               return FlowProcessorResult.changedResult(toGenericFailure(stepResult, currentStep));
          } else {
               return FlowProcessorResult.unchangedResult();
          }
     }

     private StepResult toGenericFailure(StepResult result, FlowStep currentStep) {
          LOG.info("Changing result of type " + result.type() + " to result of type " + StepResult.StepResultType.FAIL
               + " with error code " + AuthenticationFlowStep.GeneralAuthenticationStepError.AUTHENTICATION_FAILED
               + " to prevent user enumeration.");
          // Termination happens before the replacement is built, so if it throws, no generic
          // result is returned.
          userSession.get().terminate();
          // Only AUTHENTICATION_FAILED is set, so the original error codes are not carried into
          // the new result.
          return currentStep.stepResultFactory().fail(
               AuthenticationFlowStep.GeneralAuthenticationStepError.AUTHENTICATION_FAILED).build();
     }
}
