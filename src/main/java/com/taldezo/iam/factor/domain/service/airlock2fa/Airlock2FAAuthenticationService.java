/*
 * Declares how an account is authenticated against Airlock 2FA and returns the answer types that
 * the operations use. The factors covered are passcode, one-touch push, push to all devices,
 * online, offline and usernameless QR codes, and mobile-only. It also declares status checks,
 * abort, offline QR validation and exchange-token retrieval. Some operations report failure by
 * throwing Airlock2FAAuthenticationException, while others return a Result that carries a
 * FuturaeErrorResponseException instead. Status checks return an AuthenticationStatusAnswer whose
 * result enum marks, through finalResult, whether the outcome is settled.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthDevice;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthenticationException;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAMobileOnlyRedirectUri;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FASessionId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUserPresenceVerification;
import com.taldezo.iam.factor.domain.model.airlock2fa.AuthenticationStatus;
import com.taldezo.iam.factor.domain.model.airlock2fa.DeferredAuthenticationAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.ImmediateAuthenticationAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.Airlock2FAFuturaeAuthSession;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.FuturaeErrorResponseException;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAOtp;
import com.taldezo.iam.factor.domain.model.airlock2fa.otp.Airlock2FAPasscode;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAExchangeTokensAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeImage;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeUrl;
import com.taldezo.iam.flow.shared.api.domain.model.message.Airlock2FAMessage;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.With;

import java.time.Duration;
import java.util.Optional;

/**
 * Implementations must also provide every operation of Airlock2FAPreAuthenticationService, because
 * this interface extends it.
 */
public interface Airlock2FAAuthenticationService extends Airlock2FAPreAuthenticationService {

    /**
     * Takes no account id, unlike the other start methods, and returns a deferred answer rather
     * than a session-based one.
     */
    DeferredAuthenticationAnswer.UsernamelessQrCodeDeferredAuthenticationAnswer authenticateWithUsernamelessQrCode(Duration sessionTimeout, Optional<Airlock2FAMessage> message) throws Airlock2FAAuthenticationException;

    ImmediateAuthenticationAnswer authenticateWithPasscode(Airlock2FAAccountId accountId, Airlock2FAPasscode passcode) throws Airlock2FAAuthenticationException;

    SessionBasedAuthenticationAnswer.OneTouchAuthenticationAnswer authenticateWithOneTouch(Airlock2FAAccountId accountId, Airlock2FAAuthDevice authDevice, Airlock2FAMessage message) throws Airlock2FAAuthenticationException;

    SessionBasedAuthenticationAnswer.OneTouchAuthenticationAnswer authenticateWithPushToAll(Airlock2FAAccountId accountId, Airlock2FAMessage message) throws Airlock2FAAuthenticationException;

    SessionBasedAuthenticationAnswer.OnlineQrCodeAuthenticationAnswer authenticateWithOnlineQrCode(Airlock2FAAccountId accountId, Optional<Airlock2FAMessage> message, Optional<Duration> sessionTimeout) throws Airlock2FAAuthenticationException;

    SessionBasedAuthenticationAnswer.MobileOnlyAuthenticationAnswer authenticateWithMobileOnly(Airlock2FAAccountId accountId, Optional<Airlock2FAMobileOnlyRedirectUri> redirectUri) throws Airlock2FAAuthenticationException;

    SessionBasedAuthenticationAnswer.OfflineQrCodeAuthenticationAnswer authenticateWithOfflineQrCode(Airlock2FAAccountId accountId, Airlock2FAAuthDevice authDevice, Optional<Airlock2FAMessage> message);

    /**
     * This convenience overload delegates to the three-argument version with an empty message, so
     * implementers only need to write that one.
     */
    default SessionBasedAuthenticationAnswer.OfflineQrCodeAuthenticationAnswer authenticateWithOfflineQrCode(Airlock2FAAccountId accountId, Airlock2FAAuthDevice authDevice) {
        return authenticateWithOfflineQrCode(accountId, authDevice, Optional.empty());
    }

    Airlock2FAQrCodeImage retrieveOfflineQrCodeImage(Airlock2FAAccountId accountId, Airlock2FAQrCodeUrl qrCodeUrl) throws Airlock2FAAuthenticationException;

    /**
     * Failure arrives inside the Result rather than as an exception, and the method has no throws
     * clause.
     */
    Result<ValidateOfflineQrCodeAnswer, FuturaeErrorResponseException> validateOfflineQrCode(Airlock2FAAccountId accountId, Airlock2FASessionId sessionId, Airlock2FAOtp otp);

    AuthenticationStatusAnswer checkAuthenticationStatus(Airlock2FAFuturaeAuthSession authSession) throws Airlock2FAAuthenticationException;

    /**
     * This is the usernameless counterpart of checkAuthenticationStatus: it is keyed by session id
     * alone and wraps failure in a Result instead of throwing.
     */
    Result<AuthenticationStatusAnswer, FuturaeErrorResponseException> checkAuthenticationStatusUsernameless(Airlock2FASessionId sessionId);

    /**
     * Needs both the account and the session id, and returns an immediate answer wrapped in a
     * Result.
     */
    Result<ImmediateAuthenticationAnswer, FuturaeErrorResponseException> abortAuthentication(Airlock2FAAccountId accountId, Airlock2FASessionId sessionId);

    Airlock2FAExchangeTokensAnswer fetchAuthenticationExchangeTokens(
            Airlock2FAAccountId accountId,
            Airlock2FASessionId sessionId,
            Duration exchangeTokenLifetime,
            int totalExchangeTokens,
            String uriSchema,
            String associatedDomain);

    @Getter
    @ToString
    @With
    @AllArgsConstructor
    @EqualsAndHashCode
    final class AuthenticationStatusAnswer {

        /**
         * This constructor is for answers that carry only a result, such as WAITING; it leaves all
         * four optional fields empty.
         */
        public AuthenticationStatusAnswer(AuthenticationStatusResult result) {
            this(result, Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
        }

        private final AuthenticationStatusResult result;
        private final Optional<AuthenticationStatus> status;
        private final Optional<Airlock2FADeviceId> deviceId;
        private final Optional<Airlock2FAUserPresenceVerification> userPresenceVerification;
        private final Optional<Airlock2FAAccountId> accountId;

        /**
         * Both conditions are needed. For example, DENY with status TIMEOUT_RETRY gives true, but
         * DENY with an empty status gives false, and ALLOW with TIMEOUT_RETRY also gives false.
         */
        public boolean isTimeoutRetry() {
            return result == AuthenticationStatusResult.DENY && status.map(it -> it == AuthenticationStatus.TIMEOUT_RETRY).orElse(false);
        }
    }

    @Getter
    @ToString
    @AllArgsConstructor
    @EqualsAndHashCode
    final class ValidateOfflineQrCodeAnswer {
        private final OfflineValidationResult result;
        private final Optional<Airlock2FADeviceId> deviceId;

        /**
         * Leaves deviceId empty, for results where no device is identified.
         */
        public ValidateOfflineQrCodeAnswer(OfflineValidationResult result) {
            this.result = result;
            this.deviceId = Optional.empty();
        }
    }

    /**
     * The value field holds the lowercase name. finalResult is true for ALLOW, DENY and TIMEOUT,
     * and false only for WAITING.
     */
    @Getter
    @AllArgsConstructor
    enum AuthenticationStatusResult {
        ALLOW("allow", true),
        DENY("deny", true),
        WAITING("waiting", false),
        TIMEOUT("timeout", true);

        private final String value;
        private final boolean finalResult;
    }

    @Getter
    @AllArgsConstructor
    enum OfflineValidationResult {
        ALLOW("allow", true),
        DENY("deny", true),
        WAITING("waiting", false);

        private final String value;
        private final boolean finalResult;
    }

}
