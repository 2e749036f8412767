/*
 * Checks the parameters of a transaction-approval message and stores them in the flow session.
 * validateAndConsume builds a RequestAttributeExtractor from the injected body parameter specs. It
 * first rejects any parameter those specs do not expect, then validates the values of the rest.
 * Either failure writes a signing-log entry and returns a retryable validation failure that asks
 * for the parameters again. Only when both checks pass are the parameters, and an auth token id if
 * one was given, merged into the flow attributes before success is returned.
 */
package com.taldezo.iam.transactionapproval.domain.model.parameter;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.flow.api.domain.model.session.FlowSession;
import com.taldezo.iam.flow.api.domain.model.step.GenericStepError;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;
import com.taldezo.iam.flow.shared.application.configuration.HttpParameterSpec;
import com.taldezo.iam.flow.shared.domain.model.attributes.AuthTokenIdAttribute;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.taldezo.iam.login.domain.model.credential.RequestAttributeExtractor;
import com.taldezo.iam.login.domain.model.credential.RequestAttributeExtractor.AttributeType;
import com.taldezo.iam.transactionapproval.application.configuration.parameter.TransactionApprovalParameterStepConfig;
import com.taldezo.iam.transactionapproval.domain.model.flow.TransactionApprovalMessageAttributes;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import lombok.AllArgsConstructor;
import lombok.Builder;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@LogicForConfig(TransactionApprovalParameterStepConfig.class)
@AllArgsConstructor(onConstructor = @__(@Inject))
@Builder
public class TransactionApprovalParameterStepImpl implements TransactionApprovalParameterStep {

    /**
     * Each provider is resolved with get() at the moment of use, not once when the step is
     * constructed.
     */
    private final Provider<FlowSession> flowSession;
    private final Provider<List<HttpParameterSpec>> parameterSpecs;
    private final Provider<SigningLogger> signingLogger;

    @Override
    public StepResult validateAndConsume(Map<String, String> messageParameters, Optional<String> authTokenId) {
        // The extractor is rebuilt on every call from whatever parameter specs the provider
        // currently returns.
        RequestAttributeExtractor extractor = createExtractor();

        // Unexpected keys are checked before any value, so a request with an extra key fails here
        // without its other values being validated.
        Set<String> unexpectedParameters = extractor.collectUnexpectedParameters(messageParameters,
                AttributeType.BODY);
        if (!unexpectedParameters.isEmpty()) {
            logUnexpectedParametersIfPresent(unexpectedParameters);
            return stepResultFactory()
                    .failRetry(GenericStepError.VALIDATION_FAILED,
                            TransactionApprovalParameterStepActions.PARAMETERS_REQUIRED).build();
        }

        ValidationResult validationResult = validateParameters(extractor, messageParameters);
        if (!validationResult.isValid()) {
            logInvalidParameters(validationResult);
            return stepResultFactory()
                    .failRetry(GenericStepError.VALIDATION_FAILED,
                            TransactionApprovalParameterStepActions.PARAMETERS_REQUIRED).build();
        }

        // Attributes are written only after both checks pass, so a failed attempt leaves the flow
        // attributes untouched for the retry.
        flowSession.get().flowAttributes()
                .putOrMergeAttribute(TransactionApprovalMessageAttributes.transactionApprovalMessageAttributes(
                        messageParameters));

        // When no token id is given, nothing is written and any auth token id attribute already in
        // the session stays as it was.
        if (authTokenId.isPresent()) {
            flowSession.get().flowAttributes()
                    .putOrMergeAttribute(AuthTokenIdAttribute.authTokenIdAttribute(authTokenId.get()));
        }

        return stepResultFactory().success().build();
    }

    private void logUnexpectedParametersIfPresent(Set<String> unknownParameters) {
        if (!unknownParameters.isEmpty()) {
            signingLogger.get().log("Validation failed because the request contained the following unknown message " +
                    "parameters: " + unknownParameters.toString() + ".");
        }
    }

    /**
     * Only the field names of the errors are joined, so errors on fields amount and iban log
     * "amount, iban"; the rejected values themselves never reach the log.
     */
    private void logInvalidParameters(ValidationResult validationResult) {
        String invalidFields = validationResult.getErrors().stream()
                .map(ValidatorError::getField)
                .collect(Collectors.joining(", "));
        signingLogger.get().log("Validation failed because the following request parameters have invalid values or " +
                "exceed the maximal length: " + invalidFields + ".");
    }

    /**
     * The step starts by staying with PARAMETERS_REQUIRED, so the caller must send a message
     * before validateAndConsume does any checking.
     */
    @Override
    public StepResult initialize() {
        return stepResultFactory().stay(TransactionApprovalParameterStepActions.PARAMETERS_REQUIRED).build();
    }

    @Override
    public String getDescription() {
        return "Transaction-Approval Parameter Step";
    }

    /**
     * Header specs are left empty because both checks in validateAndConsume use
     * AttributeType.BODY.
     */
    private RequestAttributeExtractor createExtractor() {
        return RequestAttributeExtractor
                .builder()
                .bodyParameterSpec(parameterSpecs.get())
                .headerParameterSpec(Collections.emptyList())
                .build();
    }

    private ValidationResult validateParameters(RequestAttributeExtractor extractor,
            Map<String, String> messageParameters) {
        return extractor.validateAttributes(messageParameters, AttributeType.BODY);
    }

    /**
     * The single action of this step, returned by initialize and by each retryable failure.
     */
    public enum TransactionApprovalParameterStepActions implements StepAction {
        PARAMETERS_REQUIRED
    }

}
