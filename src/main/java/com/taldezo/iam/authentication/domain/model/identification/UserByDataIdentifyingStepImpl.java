/*
 * Identifies a user from a map of user data by passing it to an identity-providing service and
 * turning the outcome into a flow step result. The outer Result reports user-data problems, which
 * become either a retryable validation failure or a plain user-not-found failure. Its inner
 * identification result either fails through IdentificationResultConverter or yields the identity
 * for a success result. The step opens by staying on USER_DATA_REQUIRED, which is also the action
 * every retry or conversion points back to.
 */
package com.taldezo.iam.authentication.domain.model.identification;

import com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.UserIdentifyingStep;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResultConverter;
import com.taldezo.iam.authentication.application.configuration.identification.UserByDataIdentifyingStepConfig;
import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.ValidationStepResultData;
import com.taldezo.iam.flow.domain.model.step.DynamicStepError;
import com.taldezo.iam.flow.shared.domain.model.userdata.IdentificationByUserDataFailure;
import com.taldezo.iam.flow.shared.domain.service.identification.IdentityProvidingByUserDataService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.util.Collections;
import java.util.Map;

@LogicForConfig(UserByDataIdentifyingStepConfig.class)
public class UserByDataIdentifyingStepImpl implements UserIdentifyingStep, IdentityProvidingFlowStep {

	/**
	 * Resolved through get() on every identifyUserByUserData call, not once at construction.
	 */
	private final Provider<IdentityProvidingByUserDataService> identificationService;

	@Inject
	@Builder
	public UserByDataIdentifyingStepImpl(Provider<IdentityProvidingByUserDataService> identificationService) {
		this.identificationService = identificationService;
	}

	@Override
	public StepResult initialize() {
		// The flow stays on this step, waiting for the client to send user data.
		return stepResultFactory().stay(UserIdentifyingStepAction.USER_DATA_REQUIRED).build();
	}

	@Override
	public StepResult identifyUser(String providedUsername) {
		// providedUsername is not used
		return identifyUserByUserData(Collections.emptyMap());
	}

	public StepResult identifyUserByUserData(Map<String, String> userData) {
		Result<IdentificationResult, IdentificationByUserDataFailure> result = identificationService.get().tryIdentifyByUserData(userData);

		if (result.isFailure()) {
			// A switch expression over the error enum must cover every constant, so a new error
			// value needs a branch here or this no longer compiles.
			return switch (result.getFailure().error()) {
				// Missing or invalid data is expected to carry a validation result; without one a
				// FailureException is thrown instead of a step result.
				case USER_DATA_MISSING, USER_DATA_INVALID ->
						getValidationErrorStepResult(result.getFailure().validationResult().orElseThrow(() -> new FailureException("Expected validation result to be present")));
				// No match and several matches both become USER_NOT_FOUND, and this is a plain
				// fail, not the retryable failure used for validation errors.
				case USER_DATA_NOT_FOUND, USER_DATA_NOT_UNIQUE -> stepResultFactory().fail(DynamicStepError.dynamicStepError(IdentificationResult.IdentificationFailure.IdentificationError.USER_NOT_FOUND.name())).build();
			};
		}

		// The data lookup succeeded but identification itself failed; the converter builds the
		// result with USER_DATA_REQUIRED as the action to return to.
		if (result.get().isFailure()) {
			return IdentificationResultConverter.convertToStepResult(
					result.get().getFailure().orElseThrow(),
					stepResultFactory(),
					UserIdentifyingStepAction.USER_DATA_REQUIRED
			).build();
		}

		// A successful identification must hold an identity; orElseThrow raises
		// NoSuchElementException otherwise.
		return userIdentifiedSuccessResult(result.get().getUserIdentity().orElseThrow());
	}

	public StepAction stepAction() {
		return UserIdentifyingStepAction.USER_DATA_REQUIRED;
	}

	private StepResult getValidationErrorStepResult(ValidationResult validationResult) {
		// failRetry keeps the user on USER_DATA_REQUIRED and attaches the validation result so the
		// client can show which fields failed.
		return stepResultFactory()
					   .failRetry(GenericStepError.VALIDATION_FAILED, UserIdentifyingStepAction.USER_DATA_REQUIRED)
					   .resultData(new ValidationStepResultData(validationResult))
					   .build();
	}

	public String getDescription() {
		return "Identify User By User Data Step";
	}
}
