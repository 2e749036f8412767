/*
 * Identifies the user from submitted user data only; a username passed in is discarded. The
 * identification service returns either a failure or an identification result. Invalid or missing
 * data becomes a validation retry, and a CONCURRENT_ACCESS or DIFFERENT_USERNAME identification
 * error becomes a converted step result. Every other outcome, including an unknown user, continues
 * with the real identity or a fake one. That identity is then checked against the restrictions: a
 * violation fails the step with its code name, and otherwise the step succeeds with the identity.
 */
package com.taldezo.iam.publicselfservice.domain.model.step;

import com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.UserIdentifyingStep;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResultConverter;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.ValidationStepResultData;
import com.taldezo.iam.flow.domain.model.step.DynamicStepError;
import com.taldezo.iam.flow.shared.domain.model.userdata.IdentificationByUserDataFailure;
import com.taldezo.iam.flow.shared.domain.service.identification.IdentityProvidingByUserDataService;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceRestriction;
import com.taldezo.iam.publicselfservice.application.configuration.steps.PublicSelfServiceUserByDataIdentifyingStepConfig;
import com.taldezo.iam.publicselfservice.domain.service.RestrictionViolationsService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import lombok.Builder;

@LogicForConfig(PublicSelfServiceUserByDataIdentifyingStepConfig.class)
public class PublicSelfServiceUserByDataIdentifyingStep
    implements UserIdentifyingStep, IdentityProvidingFlowStep {

  private final Provider<IdentityProvidingByUserDataService> identificationService;
  private final Provider<RestrictionViolationsService> restrictionViolationsService;

  @Builder
  @Inject
  public PublicSelfServiceUserByDataIdentifyingStep(
      Provider<IdentityProvidingByUserDataService> identificationService,
      Provider<RestrictionViolationsService> restrictionViolationsService) {
    this.identificationService = identificationService;
    this.restrictionViolationsService = restrictionViolationsService;
  }

  @Override
  public StepResult initialize() {
    // The first result asks for user data, the same action that stepAction reports.
    return stepResultFactory().stay(UserIdentifyingStepAction.USER_DATA_REQUIRED).build();
  }

  /**
   * Delegates with an empty map, so it follows the same path as a submission with no user data.
   */
  @Override
  public StepResult identifyUser(String providedUsername) {
    // The provided username is ignored; identification works on user data only.
    return identifyUserByUserData(Collections.emptyMap());
  }

  @Override
  public StepResult identifyUserByUserData(Map<String, String> userData) {
    final Result<IdentificationResult, IdentificationByUserDataFailure> result =
        identificationService.get().tryIdentifyByUserData(userData);

    if (result.isFailure()) {
      // Only these two data errors turn into a validation retry; any other failure falls through
      // and continues with a fake identity.
      if (result
              .getFailure()
              .hasError(IdentificationByUserDataFailure.IdentificationByUserDataError.USER_DATA_INVALID)
          || result
              .getFailure()
              .hasError(IdentificationByUserDataFailure.IdentificationByUserDataError.USER_DATA_MISSING)) {
        // These errors are expected to carry a validation result; without one, a FailureException
        // is thrown rather than a step result being returned.
        final ValidationResult validationResult =
            result
                .getFailure()
                .validationResult()
                .orElseThrow(() -> new FailureException("Expected validation result to be present"));
        return getValidationErrorStepResult(validationResult);
      }
    } else {
      // Only these two identification errors end the step early, converted with USER_DATA_REQUIRED
      // as the action to retry; other identification failures fall through.
      if (result.get().isFailure()
          && (result
                  .get()
                  .hasError(
                      IdentificationResult.IdentificationFailure.IdentificationError.CONCURRENT_ACCESS)
              || result
                  .get()
                  .hasError(
                      IdentificationResult.IdentificationFailure.IdentificationError.DIFFERENT_USERNAME))) {
        return IdentificationResultConverter.convertToStepResult(
                result.get().getFailure().orElseThrow(),
                stepResultFactory(),
                UserIdentifyingStepAction.USER_DATA_REQUIRED)
            .build();
      }
    }

    // Unknown users get a fake identity so the flow continues the same way.
    final UserIdentity identity;
    // peek guards get(), because a failed outer result can reach this point. A successful result
    // without an identity also ends up with a fake one.
    if (result.peek().isPresent() && result.get().getUserIdentity().isPresent()) {
      identity = result.get().getUserIdentity().get();
    } else {
      identity = identificationService.get().createFakeIdentity();
    }

    // Restrictions are checked for real and fake identities alike.
    final Optional<PublicSelfServiceRestriction.ViolationCode> violationToReport =
        restrictionViolationsService.get().checkViolations(identity);
    if (violationToReport.isPresent()) {
      // The violation code's name becomes a dynamic error, and the step fails without a retry
      // action.
      return stepResultFactory()
          .fail(DynamicStepError.dynamicStepError(violationToReport.get().name()))
          .build();
    }

    return userIdentifiedSuccessResult(identity);
  }

  @Override
  public StepAction stepAction() {
    return UserIdentifyingStepAction.USER_DATA_REQUIRED;
  }

  /**
   * Fails with a retry back to USER_DATA_REQUIRED, attaching the validation result as result data.
   */
  private StepResult getValidationErrorStepResult(ValidationResult validationResult) {
    return stepResultFactory()
        .failRetry(GenericStepError.VALIDATION_FAILED, UserIdentifyingStepAction.USER_DATA_REQUIRED)
        .resultData(new ValidationStepResultData(validationResult))
        .build();
  }

  @Override
  public String getDescription() {
    return "Identify User By User Data Step";
  }
}
