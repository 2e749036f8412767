/*
 * Declares the operations and outcomes of a FIDO registration flow step: fetching registration
 * options, verifying the authenticator's attestation response, and recording client failures.
 */
package com.taldezo.iam.flow.shared.domain.model.fido;

import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorUnverifiedAttestationResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoClientFailure;
import com.taldezo.iam.flow.api.domain.model.step.FlowStep;
import com.taldezo.iam.flow.api.domain.model.step.StepAction;
import com.taldezo.iam.flow.api.domain.model.step.StepError;
import com.taldezo.iam.flow.api.domain.model.step.StepResult;

public interface FidoRegistrationStep  extends FlowStep {

    /**
     * @param credentialDisplayName display name of the credential to register.
     * @return StepResult with fido registration options.
     */
    StepResult retrieveRegistrationChallenge(String credentialDisplayName);

    /**
     * Takes the attestation response before verification and returns the resulting step result.
     */
    StepResult verify(FidoAuthenticatorUnverifiedAttestationResponse authenticatorResponse);

    /**
     * Handles a failure reported by the browser-side client rather than a response to verify.
     */
    StepResult reportClientFailure(FidoClientFailure failure);

    /**
     * Actions a step result can request: first retrieving a challenge, then supplying an
     * attestation response.
     */
    enum FidoRegistrationStepAction implements StepAction {

        FIDO_REGISTRATION_CHALLENGE_RETRIEVAL_REQUIRED,
        FIDO_REGISTRATION_ATTESTATION_RESPONSE_REQUIRED,
    }

    /**
     * Errors a step result can carry, covering failed or invalid attestation, timeout, abort,
     * disallowed or unsupported registration, and WebAuthn being unavailable.
     */
    enum FidoRegistrationStepError implements StepError {

        FIDO_REGISTRATION_FAILED,
        FIDO_REGISTRATION_ATTESTATION_INVALID,
        FIDO_REGISTRATION_TIMEOUT,
        FIDO_REGISTRATION_ABORTED,
        FIDO_REGISTRATION_NOT_ALLOWED,
        FIDO_REGISTRATION_NOT_SUPPORTED,
        FIDO_WEB_AUTHN_NOT_AVAILABLE
    }
}
