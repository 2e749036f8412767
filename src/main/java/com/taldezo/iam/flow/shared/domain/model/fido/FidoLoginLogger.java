package com.taldezo.iam.flow.shared.domain.model.fido;

import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorUnverifiedAssertionResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorUnverifiedAttestationResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoRegisteredCredential;
import com.taldezo.iam.factor.domain.model.fido.FidoRelyingParty;
import com.taldezo.iam.factor.domain.model.fido.user.FidoPasswordlessUser;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserPrincipal;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;

/** Events that may happen during FIDO authentication and registration attempts. */
public interface FidoLoginLogger {
    /**
     * Failure hooks receive the unverified response together with the context needed to identify
     * the user or relying party, while success hooks receive only the registered credential.
     */
    void logRegistrationFailure(
        UserId userId,
        FidoRelyingPartyId relyingPartyId,
        FidoAuthenticatorUnverifiedAttestationResponse unverifiedAttestationResponse,
        FidoRelyingParty.FidoRegistrationVerificationErrorCode errorCode);
    void logRegistrationSuccess(FidoRegisteredCredential credential);

    /**
     * These two passwordless cases concern the assertion's user handle: it is either absent or
     * matches no known user.
     */
    void logPasswordlessMissingUserHandle(FidoAuthenticatorUnverifiedAssertionResponse assertion);
    void logPasswordlessUnknownUserHandle(FidoAuthenticatorUnverifiedAssertionResponse assertion);
    /**
     * Receives the user id together with the identification error that IdentificationResult
     * reported for it.
     */
    void logPasswordlessIdentificationFailure(
        UserId userId,
        IdentificationResult.IdentificationFailure.IdentificationError identificationError
    );
    /**
     * Passwordless failures take a FidoPasswordlessUser, whereas the non-passwordless failure
     * below takes a FidoUserPrincipal.
     */
    void logPasswordlessAuthenticationFailure(FidoPasswordlessUser passwordlessUser,
                                              FidoAuthenticatorUnverifiedAssertionResponse unverifiedAssertionResponse);
    void logPasswordlessAuthenticationSuccess(
        FidoRegisteredCredential registeredFidoCredential);

    void logAuthenticationFailure(FidoUserPrincipal fidoUserPrincipal,
                                  FidoAuthenticatorUnverifiedAssertionResponse unverifiedAssertionResponse);
    void logAuthenticationSuccess(FidoRegisteredCredential registeredFidoCredential);
    /**
     * Unlike the other failure hooks, this one takes a free-text message instead of a typed
     * response or error code.
     */
    void logClientFailure(UserId userId, String message);
}
