/*
 * Verifies a one-time password for the identified user. It first rejects any OTP that the history
 * already holds, then asks the token verifier in a fresh session, and records the OTP in the
 * history only once the verifier accepts it. Each verifier response is mapped to an
 * OtpVerificationResult and written to both the helpdesk log and the signing log. A checked
 * verifier exception becomes a FailureException, and so does any verifier response that has no
 * matching result.
 */
package com.taldezo.iam.flow.shared.domain.service.otp;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.otp.UnverifiedOtp;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifier;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifierException;
import com.taldezo.iam.core.misc.tokenverifier.TokenVerifierResponse;
import com.taldezo.iam.log.api.helpdesk.HelpdeskLogger;
import com.taldezo.iam.log.api.signing.SigningLogger;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

public final class TokenVerifierAdapter implements OtpVerificationService {

    private final Provider<PrincipalInfo> user;
    private final Provider<TokenVerifier> verifier;
    private final Provider<OtpHistoryService> otpHistory;
    private final Provider<SigningLogger> signingLogger;
    private final Provider<HelpdeskLogger> helpdeskLogger;

    @Inject
    public TokenVerifierAdapter(final Provider<PrincipalInfo> user,
                                final Provider<TokenVerifier> verifier,
                                final Provider<OtpHistoryService> otpHistory,
                                final Provider<SigningLogger> signingLogger,
                                final Provider<HelpdeskLogger> helpdeskLogger) {
        this.user = user;
        this.verifier = verifier;
        this.otpHistory = otpHistory;
        this.signingLogger = signingLogger;
        this.helpdeskLogger = helpdeskLogger;
    }

    @Override
    public boolean hasToken() {
        // This resolves the user through userId(), so an unidentified user makes it throw
        // FailureException instead of returning false.
        return verifier.get().hasToken(userId().getValue());
    }

    @Override
    public OtpVerificationResult verifyOtp(final UnverifiedOtp unverifiedOtp) {
        try {
            final UserId userId = userId();
            // The replay check runs before the verifier is called, so a reused OTP never reaches
            // it and the caller gets NEXT_OTP_REQUIRED.
            if (otpHistory.get().otpAlreadyUsed(userId, unverifiedOtp)) {
                log("OTP has already been used, next OTP required.", userId);
                return OtpVerificationResult.NEXT_OTP_REQUIRED;
            }

            // A new verifier session is created for every verification, and the raw OTP text is
            // passed on unchanged.
            final TokenVerifierResponse response = verifier.get()
                    .verifyToken(verifier.get().createNewSession(), userId.getValue(), unverifiedOtp.rawValue());

            if (response == TokenVerifierResponse.TOKEN_ACCEPTED) {
                // Only accepted OTPs are remembered, so a denied code can be retried, while a
                // second use of an accepted code is caught by the replay check above.
                otpHistory.get().rememberUsedOtp(userId, unverifiedOtp);
            }
            return mapResponse(response, userId);

        } catch (final TokenVerifierException e) {
            throw new FailureException(e);
        }
    }

    private OtpVerificationResult mapResponse(final TokenVerifierResponse response, final UserId userId) {
        // This is a switch expression over the enum with no default, so a new
        // TokenVerifierResponse constant fails to compile here until it is handled.
        return switch (response) {
            case TOKEN_ACCEPTED -> {
                log(String.format("OTP accepted for user '%s'", userId.getValue()), userId);
                yield OtpVerificationResult.OTP_ACCEPTED;
            }
            case TOKEN_DENIED -> {
                log(String.format("OTP denied for user '%s'", userId.getValue()), userId);
                yield OtpVerificationResult.OTP_REJECTED;
            }
            case NEXT_TOKEN_REQUIRED -> {
                log(String.format("Next OTP required for user '%s'", userId.getValue()), userId);
                yield OtpVerificationResult.NEXT_OTP_REQUIRED;
            }
            case TOKEN_INACTIVE -> {
                log(String.format("Token inactive for user '%s'", userId.getValue()), userId);
                yield OtpVerificationResult.TOKEN_INACTIVE;
            }
            // PIN-related and unknown responses have no OtpVerificationResult, so they abort with
            // a FailureException instead.
            case NEW_PIN_REQUIRED, NEW_PIN_ACCEPTED, UNKNOWN -> throw new FailureException("unexpected verifier response: " + response);
        };

    }

    private UserId userId() {
        // This requires a known identity on the current principal. Because this FailureException
        // is thrown rather than a TokenVerifierException, verifyOtp's catch does not wrap it.
        return user.get().getKnownIdentity()
                .orElseThrow(() -> new FailureException("User must be identified"))
                .id();
    }

    private void log(final String message, final UserId userId) {
        helpdeskLogger.get().log(userId, message);
        signingLogger.get().log(message);
    }

}
