/*
 * Identifies a public self-service user from a typed username and turns the outcome into a flow
 * step result. initialize asks for a username, and identifyUser does the work. It rejects blank
 * input itself and passes the rest to the identity providing service. It maps that service's
 * invalid-format, concurrent-access and different-username errors to retry results. For an
 * identified user, it asks the restriction violations service whether the user may go on. A
 * reported violation code fails the step, and otherwise the inherited userIdentifiedSuccessResult
 * is returned.
 */
package com.taldezo.iam.publicselfservice.domain.model.step;

import com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.UserIdentifyingStep;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult.IdentificationFailure.IdentificationError;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResultConverter;
import com.taldezo.iam.authentication.api.domain.service.username.IdentityProvidingService;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.ValidationStepResultData;
import com.taldezo.iam.flow.domain.model.step.DynamicStepError;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceRestriction;
import com.taldezo.iam.publicselfservice.application.configuration.steps.PublicSelfServiceUserIdentifyingStepConfig;
import com.taldezo.iam.publicselfservice.domain.service.RestrictionViolationsService;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

import java.util.Optional;

/**
 * PublicSelfServiceFlowStep identifying a {@link com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceUser} via username.
 */
@LogicForConfig(PublicSelfServiceUserIdentifyingStepConfig.class)
public class PublicSelfServiceUserIdentifyingStep implements UserIdentifyingStep, IdentityProvidingFlowStep {

	/**
	 * Held as a Provider and resolved with get() inside identifyUser, so the service instance is
	 * looked up per call rather than fixed at construction.
	 */
	private final Provider<IdentityProvidingService> identificationService;

	/**
	 * Also resolved lazily; it is only consulted after a user identity has been obtained.
	 */
	private final Provider<RestrictionViolationsService> restrictionViolationsService;

	@Inject
	@Builder
	public PublicSelfServiceUserIdentifyingStep(Provider<IdentityProvidingService> identificationService,
												Provider<RestrictionViolationsService> restrictionViolationsService) {
		this.restrictionViolationsService = restrictionViolationsService;
		this.identificationService = identificationService;
	}


	@Override
	public StepResult initialize() {
		return stepResultFactory()
				.stay(UserIdentifyingStepAction.USERNAME_REQUIRED)
				.build();
	}

	@Override
	public StepResult identifyUser(String providedUsername) {
		// Empty and whitespace-only input count as missing and are reported as INVALID_VALUE on
		// the username field without calling the service; a null argument would throw
		// NullPointerException here.
		if (providedUsername.isBlank()) {
			return stepResultFactory()
					.failRetry(GenericStepError.VALIDATION_FAILED, UserIdentifyingStepAction.USERNAME_REQUIRED)
					.resultData(new ValidationStepResultData(ValidationResult.singleError("username", GenericError.INVALID_VALUE)))
					.build();
		}

		// The raw string is wrapped as a ProvidedUsername before identification; blank values
		// never reach this point.
		IdentificationResult identifyResult = identificationService
				.get()
				.tryIdentify(ProvidedUsername.providedUsernameOf(providedUsername));

		// A username the service rejects as malformed is reported as WRONG_FORMAT, distinct from
		// the INVALID_VALUE used for blank input, and the user stays on USERNAME_REQUIRED to
		// retry.
		if (identifyResult.hasError(IdentificationError.USERNAME_INVALID)) {
			return stepResultFactory()
					.failRetry(GenericStepError.VALIDATION_FAILED, UserIdentifyingStepAction.USERNAME_REQUIRED)
					.resultData(new ValidationStepResultData(ValidationResult.invalid(ValidatorError.validatorError("username", GenericError.WRONG_FORMAT))))
					.build();
		}

		// These two errors are converted by the shared converter with USERNAME_REQUIRED as the
		// next action; orElseThrow assumes a result reporting such an error also carries its
		// failure.
		if (identifyResult.hasError(IdentificationError.CONCURRENT_ACCESS) || identifyResult.hasError(IdentificationError.DIFFERENT_USERNAME)) {
			return IdentificationResultConverter.convertToStepResult(identifyResult.getFailure().orElseThrow(), stepResultFactory(), UserIdentifyingStepAction.USERNAME_REQUIRED).build();
		}

		// Any result not caught above is treated as a successful identification; if it holds no
		// identity, orElseThrow raises NoSuchElementException.
		UserIdentity identity = identifyResult.getUserIdentity().orElseThrow();

		Optional<PublicSelfServiceRestriction.ViolationCode> violationToReport = restrictionViolationsService.get().checkViolations(identity);
		if (violationToReport.isPresent()) {
			// Uses fail rather than failRetry and names no next action, so a restricted user gets
			// no USERNAME_REQUIRED prompt from this result.
			return stepResultFactory().fail(stepError(violationToReport.get())).build();
		}

		return userIdentifiedSuccessResult(identity);
	}

	/**
	 * The enum constant's name becomes the error code, so a constant named LOCKED would yield the
	 * dynamic error "LOCKED"; renaming a constant changes the code callers receive.
	 */
	private static StepError stepError(PublicSelfServiceRestriction.ViolationCode violationCode) {
		return DynamicStepError.dynamicStepError(violationCode.name());
	}

	@Override
	public String getDescription() {
		return "User Identifying Step";
	}
}
