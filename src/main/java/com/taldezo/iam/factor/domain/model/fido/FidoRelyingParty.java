/*
 * Declares how FIDO ceremonies are verified. Registration checks an unverified attestation
 * response against the creation options it answers, using a given attestation verifier, and
 * returns either the verified attestation or a coded error. Authentication checks an assertion
 * response for a user against the request options and returns the verified assertion only when it
 * passes.
 */
package com.taldezo.iam.factor.domain.model.fido;

import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUser;

import java.util.Optional;

import lombok.Value;

public interface FidoRelyingParty {

    /**
     * On failure the error's code says whether the attestation was untrustworthy, the registration
     * failed or it timed out.
     */
    Result<FidoAuthenticatorVerifiedAttestationResponse, FidoRegistrationVerificationError> verifyRegistration(
                    FidoPublicKeyCredentialCreationOptions creationOptions,
                    FidoAuthenticatorUnverifiedAttestationResponse unsanitizedAttestationResponse,
                    FidoAttestationVerifier attestationVerifier);

    Optional<FidoAuthenticatorVerifiedAssertionResponse> verifyAuthentication(
                    FidoPublicKeyCredentialRequestOptions requestOptions,
                    FidoUser user,
                    FidoAuthenticatorUnverifiedAssertionResponse authenticatorAssertionResponse);

    /**
     * Reasons why a registration verification failed.
     */
    enum FidoRegistrationVerificationErrorCode {
        /** The attestation verification failed. Indicating that the attestation is not trustworthy */
        ATTESTATION_VERIFICATION_FAILED,
        REGISTRATION_FAILED,
        REGISTRATION_TIMEOUT
    }

    /**
     * Immutable pair of reason code and readable message; Lombok generates its constructor,
     * getters, equals and hashCode.
     */
    @Value
    class FidoRegistrationVerificationError {
        FidoRegistrationVerificationErrorCode errorCode;
        String message;
    }

    /**
     * Reasons why an authentication verification failed.
     */
    enum FidoAuthenticationVerificationErrorCode {
        AUTHENTICATION_FAILED,
        AUTHENTICATION_TIMEOUT,
    }
}
