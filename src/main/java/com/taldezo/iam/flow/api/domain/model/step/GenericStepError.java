/*
 * Fixed set of generic step error codes; each constant's built-in enum name() satisfies
 * StepError.name().
 */
package com.taldezo.iam.flow.api.domain.model.step;

/**
 * Generic errors for FlowStep.
 */
public enum GenericStepError implements StepError {

    UNEXPECTED_CALL,
    DECRYPTION_FAILED,
    NO_VALID_TOKEN,
    VALIDATION_FAILED,
    EXTERNAL_SERVICE_UNAVAILABLE,
    NOT_AUTHORIZED,
    NOT_IMPLEMENTED
}
