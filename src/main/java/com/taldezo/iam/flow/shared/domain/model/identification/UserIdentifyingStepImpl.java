/*
 * Flow step that identifies a user from a typed username. A blank name is rejected before any
 * lookup. Otherwise the identity service decides, and its result goes one of three ways: a general
 * failure, user not found, or success. Each way returns its own step result. Failures and
 * successes are written to a signing log, and some also go to a helpdesk log.
 */
package com.taldezo.iam.flow.shared.domain.model.identification;

import static com.taldezo.iam.authentication.api.domain.model.step.UserIdentifyingStep.UserIdentifyingStepAction.USERNAME_REQUIRED;

import com.taldezo.iam.authentication.api.domain.model.step.IdentityProvidingFlowStep;
import com.taldezo.iam.authentication.api.domain.model.step.UserIdentifyingStep;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult.IdentificationFailure;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult.IdentificationFailure.IdentificationError;
import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResultConverter;
import com.taldezo.iam.authentication.api.domain.service.username.IdentityProvidingService;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.user.ProvidedUsername;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.domain.model.ValidationStepResultData;
import com.taldezo.iam.flow.shared.application.configuration.identification.UserIdentifyingStepConfig;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.Builder;

@Builder
@LogicForConfig(UserIdentifyingStepConfig.class)
public final class UserIdentifyingStepImpl implements UserIdentifyingStep, IdentityProvidingFlowStep {

    /**
     * Providers are resolved with get() at each use, not once at construction.
     */
    private final Provider<IdentityProvidingService> identificationService;
    private final Provider<SigningLogger> signingLogger;
    private final Provider<HelpdeskLogger> helpdeskLogger;

    @Inject
    public UserIdentifyingStepImpl(final Provider<IdentityProvidingService> identificationService,
                                   final Provider<SigningLogger> signingLogger,
                                   final Provider<HelpdeskLogger> helpdeskLogger) {
        this.signingLogger = signingLogger;
        this.helpdeskLogger = helpdeskLogger;
        this.identificationService = identificationService;
    }

    @Override
    public StepResult identifyUser(final String providedUsername) {
        if (providedUsername.isBlank()) {
            return stepResultFactory().failRetry(GenericStepError.VALIDATION_FAILED, USERNAME_REQUIRED)
                    .resultData(new ValidationStepResultData(
                            ValidationResult.singleError("username", GenericError.INVALID_VALUE))).build();
        }

        final IdentificationResult identifyResult = identificationService.get().tryIdentify(ProvidedUsername.providedUsernameOf(providedUsername));

        // USER_NOT_FOUND is excluded here so that it can get its own error below. Other failures
        // are logged only when the result still carries an identity, and are then converted by
        // IdentificationResultConverter.
        if (identifyResult.isFailure() && !identifyResult.hasError(IdentificationError.USER_NOT_FOUND)) {
            final IdentificationFailure failure = identifyResult.getFailure().orElseThrow();
            identifyResult.getUserIdentity().ifPresent(id -> logFailure(id, failure.error()));
            return IdentificationResultConverter.convertToStepResult(failure, stepResultFactory(), USERNAME_REQUIRED).build();
        }

        // Both success and USER_NOT_FOUND need the service to return an identity; without one,
        // orElseThrow throws NoSuchElementException.
        final UserIdentity userIdentity = identifyResult.getUserIdentity().orElseThrow();
        if (identifyResult.hasError(IdentificationError.USER_NOT_FOUND)) {
            // A missing user is written only to the signing log, with the id passed through
            // logSafeString.
            signingLogger.get().log("Identification of user '%s' failed, user not found.", LogUtil.logSafeString(userIdentity.id()));

            return stepResultFactory().failRetry(UserIdentifyingStep.UserIdentifyingStepError.USER_NOT_FOUND, USERNAME_REQUIRED).build();
        }

        // Success is logged before the success result is built, so every identified user leaves
        // signing and helpdesk entries.
        logSuccess(userIdentity);
        return userIdentifiedSuccessResult(userIdentity);
    }

    /**
     * The helpdesk logger gets the user id as its own first argument next to a message that refers
     * to ${affectedUser}.
     */
    private void logSuccess(final UserIdentity userIdentity) {
        signingLogger.get().log("User '%s' was successfully identified.", userIdentity.id());
        helpdeskLogger.get().log(userIdentity.id(), "User ${affectedUser} was successfully identified.");
    }

    /**
     * Both loggers share one format string, so the sanitized id and the error fill the same two
     * placeholders in each log.
     */
    private void logFailure(final UserIdentity userIdentity, final IdentificationError error) {
        final String logMessage = "Identification of user '%s' failed, additional information: %s";
        signingLogger.get().log(logMessage, LogUtil.logSafeString(userIdentity.id()), error);
        helpdeskLogger.get().log(userIdentity.id(), logMessage, LogUtil.logSafeString(userIdentity.id()), error);
    }

    public StepResult initialize() {
        // The first call stays on this step with USERNAME_REQUIRED, asking the client for a
        // username.
        return stepResultFactory().stay(USERNAME_REQUIRED).build();
    }

    public String getDescription() {
        return "User Identifying Step";
    }
}
