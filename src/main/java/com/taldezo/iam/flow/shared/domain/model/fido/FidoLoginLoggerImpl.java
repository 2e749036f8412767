/*
 * Writes audit messages for FIDO credential registration, passwordless and regular authentication,
 * identification failures and client-reported failures to two sinks: a signing log and a per-user
 * helpdesk log. Each public method formats one message and decides which sinks receive it; cases
 * with a known IAM user id go to both, while passwordless handle and passwordless authentication
 * failures go only to the signing log, and client failures only to the helpdesk log. The two
 * success paths share one formatter, and the two authentication failure paths share another, which
 * differ only in the step label passed in.
 */
package com.taldezo.iam.flow.shared.domain.model.fido;

import com.taldezo.iam.authentication.api.domain.service.username.IdentificationResult;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorUnverifiedAssertionResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoAuthenticatorUnverifiedAttestationResponse;
import com.taldezo.iam.factor.domain.model.fido.FidoRegisteredCredential;
import com.taldezo.iam.factor.domain.model.fido.FidoRelyingParty;
import com.taldezo.iam.factor.domain.model.fido.user.FidoPasswordlessUser;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUser;
import com.taldezo.iam.factor.domain.model.fido.user.FidoUserPrincipal;
import com.taldezo.iam.fido.api.domain.model.FidoRelyingPartyId;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;

import lombok.NonNull;

import org.apache.commons.lang3.Validate;

/**
 * Implementation of {@link FidoLoginLogger}.
 */
public final class FidoLoginLoggerImpl implements FidoLoginLogger {

    /**
     * Step labels substituted as the first word group of the shared success and failure messages,
     * so passwordless and regular flows can be told apart in the logs.
     */
    private static final String FIDO_AUTHENTICATION = "FIDO authentication";
    private static final String FIDO_PASSWORDLESS_AUTHENTICATION = "FIDO passwordless authentication";

    /**
     * Receives every message except client-reported failures.
     */
    @NonNull
    private final SigningLogger signingLogger;
    @NonNull
    private final HelpdeskLogger helpdeskLogger;

    @Inject
    public FidoLoginLoggerImpl(@NonNull SigningLogger signingLogger, @NonNull HelpdeskLogger helpdeskLogger) {
        this.signingLogger = signingLogger;
        this.helpdeskLogger = helpdeskLogger;
    }

    @Override
    public void logRegistrationFailure(UserId iamUserId,
                                       FidoRelyingPartyId relyingPartyId,
                                       FidoAuthenticatorUnverifiedAttestationResponse authenticatorResponse,
                                       FidoRelyingParty.FidoRegistrationVerificationErrorCode registrationFailure) {

        // Only a truncated credential ID is written, never the full one; the error code is
        // rendered through its toString.
        String message = String.format("Registration of FIDO credential with public-key credential ID '%s' for user '%s' and relying party ID '%s' failed with error code %s.",
            authenticatorResponse.truncatedPublicKeyCredentialId(),
            iamUserId,
            relyingPartyId,
            registrationFailure
        );
        signingLogger.log(message);
        helpdeskLogger.log(iamUserId, message);
    }

    @Override
    public void logRegistrationSuccess(FidoRegisteredCredential fidoCredential) {
        // The user id comes from the credential's owner rather than a separate argument, so the
        // helpdesk entry is filed under that owner.
        UserId iamUsername = fidoCredential.getFidoUser().getIamUserId();
        String message = String.format("User '%s' successfully registered a new %s.", iamUsername, fidoCredential);
        signingLogger.log(message);
        helpdeskLogger.log(iamUsername, message);
    }

    @Override
    public void logPasswordlessMissingUserHandle(FidoAuthenticatorUnverifiedAssertionResponse authenticatorResponse) {
        // Validate.isTrue throws IllegalArgumentException if a user handle is present, so callers
        // must route a present-but-unknown handle to logPasswordlessUnknownUserHandle instead.
        Validate.isTrue(authenticatorResponse.getUserHandle().isEmpty());
        String message = String.format("FIDO passwordless authentication with provided public key credential ID '%s' failed because user handle not present",
            authenticatorResponse.truncatedPublicKeyCredentialId()
        );
        signingLogger.log(message);
    }

    @Override
    public void logPasswordlessUnknownUserHandle(FidoAuthenticatorUnverifiedAssertionResponse authenticatorResponse) {
        // The opposite precondition: the handle must be present, which also guarantees the get()
        // call below cannot fail on an empty Optional.
        Validate.isTrue(authenticatorResponse.getUserHandle().isPresent());
        String message = String.format("FIDO passwordless authentication with provided public key credential ID '%s' failed because user handle '%s' not found",
            authenticatorResponse.truncatedPublicKeyCredentialId(),
            authenticatorResponse.getUserHandle().get()
        );
        signingLogger.log(message);
    }

    @Override
    public void logPasswordlessIdentificationFailure(UserId iamUserId,
                                                     IdentificationResult.IdentificationFailure.IdentificationError error) {
        // Produces one line such as "Identification of user 'x' failed. Additional information:
        // ERR", built from two formats joined with a trailing space.
        String logMessage = String.format("Identification of user '%s' failed. ", iamUserId) +
                String.format("Additional information: %s", error);
        signingLogger.log(logMessage);
        helpdeskLogger.log(iamUserId, logMessage);
    }

    @Override
    public void logPasswordlessAuthenticationFailure(FidoPasswordlessUser fidoUser,
                                                     FidoAuthenticatorUnverifiedAssertionResponse authenticatorResponse) {
        // Goes to the signing log only; the helpdesk log is keyed by a UserId and none is passed
        // in for this case.
        String message = messageAuthenticationFailure(fidoUser, authenticatorResponse, FIDO_PASSWORDLESS_AUTHENTICATION);
        signingLogger.log(message);
    }

    @Override
    public void logPasswordlessAuthenticationSuccess(FidoRegisteredCredential fidoCredential) {
        // Shares the success formatter with logAuthenticationSuccess, so both write to the signing
        // and helpdesk logs.
        logAuthenticationSucess(fidoCredential, FIDO_PASSWORDLESS_AUTHENTICATION);
    }

    @Override
    public void logAuthenticationFailure(FidoUserPrincipal fidoUser,
                                         FidoAuthenticatorUnverifiedAssertionResponse authenticatorResponse) {

        String message = messageAuthenticationFailure(fidoUser, authenticatorResponse, FIDO_AUTHENTICATION);
        signingLogger.log(message);
        // Unlike the passwordless variant, the principal supplies an IAM user id, so the failure
        // is also filed in that user's helpdesk log.
        helpdeskLogger.log(fidoUser.getIamUserId(), message);
    }

    @Override
    public void logAuthenticationSuccess(FidoRegisteredCredential fidoCredential) {
        logAuthenticationSucess(fidoCredential, FIDO_AUTHENTICATION);
    }

    @Override
    public void logClientFailure(UserId userId, String message) {
        // The client-supplied text goes through LogUtil.logSafeString before it is logged, and
        // this entry goes only to the helpdesk log, not the signing log.
        helpdeskLogger.log(userId, "FIDO client reported failure: " + LogUtil.logSafeString(message));
    }

    /**
     * For stepDescription FIDO_AUTHENTICATION and user u1, yields "User 'u1' successfully
     * authenticated via FIDO authentication using <credential>.", written to both sinks.
     */
    private void logAuthenticationSucess(FidoRegisteredCredential fidoCredential, String stepDescription) {
        UserId iamUsername = fidoCredential.getFidoUser().getIamUserId();

        String message = String.format("User '%s' successfully authenticated via %s using %s.",
            iamUsername,
            stepDescription,
            fidoCredential
        );
        signingLogger.log(message);
        helpdeskLogger.log(iamUsername, message);
    }

    private static String messageAuthenticationFailure(FidoUser fidoUser,
                                                       FidoAuthenticatorUnverifiedAssertionResponse authenticatorResponse,
                                                       String stepDescription) {
        // The relying party ID is taken from the user, not the assertion response, and
        // describeUser picks the user wording.
        return String.format("%s for %s using public-key credential ID '%s' for relying party ID '%s' failed",
            stepDescription,
            describeUser(fidoUser),
            authenticatorResponse.truncatedPublicKeyCredentialId(),
            fidoUser.getRelyingPartyId().getId()
        );
    }

    /**
     * Uses "user 'name'" when an IAM username is present, otherwise falls back to "user identified
     * by handle '...'", so a message is produced even for users known only by their handle.
     */
    private static String describeUser(FidoUser fidoUser) {
        return fidoUser.getIamUsername()
            .map(userId -> String.format("user '%s'", userId))
            .orElseGet(
                () -> String.format("user identified by handle '%s'", fidoUser.getUserHandle())
            );
    }
}
