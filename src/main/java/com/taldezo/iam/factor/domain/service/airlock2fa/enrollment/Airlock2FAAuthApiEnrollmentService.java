/*
 * Declares the contract for enrolling a user in Airlock 2FA and following that enrollment to its
 * end. A caller starts an enrollment for a new or an existing account and gets back an
 * Airlock2FAEnrollmentSession. The session's account id and activation codes are the inputs to the
 * status check, the exchange-token fetch and flow binding token creation. Status comes back as
 * Airlock2FAEnrollmentStatus, whose factories tie a device id to success only. The try methods
 * carry Futurae error responses in the failure side of a Result.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa.enrollment;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.base.misc.result.Result;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountDisplayName;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFlowBindingToken;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCode;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCodeShort;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationSettings;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationUniversalLink;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationUri;
import com.taldezo.iam.factor.domain.model.airlock2fa.enrollment.Airlock2FAEnrollmentId;
import com.taldezo.iam.factor.domain.model.airlock2fa.futurae.FuturaeErrorResponseException;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAExchangeTokensAnswer;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeUrl;

import jakarta.annotation.Nullable;

import java.io.Serializable;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

public interface Airlock2FAAuthApiEnrollmentService {

    /**
     * The display name is optional, so an empty Optional starts enrollment without one; the
     * account id to use in later calls is read from the returned session.
     */
    Airlock2FAEnrollmentSession startEnrollmentForNewUser(Optional<Airlock2FAAccountDisplayName> accountDisplayName,
                                                          Airlock2FAActivationSettings activationSettings);

    /**
     * Takes an existing account id in place of a display name; the activation settings play the
     * same role as for a new user.
     */
    Airlock2FAEnrollmentSession startEnrollmentForExistingUser(Airlock2FAAccountId accountId,
                                                               Airlock2FAActivationSettings activationSettings);

    /**
     * Called with the account id and activation code from the session; the answer is SUCCESS with
     * a device id, PENDING or EXPIRED. Unlike tryCheckEnrollmentStatus, its return type has no
     * failure side for Futurae errors.
     */
    Airlock2FAEnrollmentStatus checkEnrollmentStatus(Airlock2FAAccountId accountId,
                                                     Airlock2FAActivationCode activationCode);

    /**
     * Needs the session's short activation code, which may be null there, so check it first;
     * totalExchangeTokens and exchangeTokenLifetime give the token count and lifetime passed on
     * for the request.
     */
    Airlock2FAExchangeTokensAnswer fetchEnrollmentExchangeTokens(Airlock2FAAccountId accountId,
                                                                 Airlock2FAActivationCodeShort activationCodeShort,
                                                                 Duration exchangeTokenLifetime,
                                                                 int totalExchangeTokens,
                                                                 String uriSchema,
                                                                 String associatedDomain);

    /**
     * Same check as checkEnrollmentStatus, but a Futurae error response comes back as the failure
     * side of the Result.
     */
    Result<Airlock2FAEnrollmentStatus, FuturaeErrorResponseException> tryCheckEnrollmentStatus(Airlock2FAAccountId accountId,
                                                                                              Airlock2FAActivationCode activationCode);

    /**
     * Binds the flow to a single activation code; validity limits how long the token is valid.
     */
    Result<Airlock2FAFlowBindingToken, FuturaeErrorResponseException> tryCreateFlowBindingToken(
            Airlock2FAActivationCode activationCode,
            Duration validity);

    /**
     * Binds the flow to the listed recovery devices instead of an activation code; validity limits
     * how long the token is valid.
     */
    Result<Airlock2FAFlowBindingToken, FuturaeErrorResponseException> tryCreateRecoveryFlowBindingToken(
            List<Airlock2FADeviceId> recoveryDeviceIds,
            Duration validity);

    @Value
    @AllArgsConstructor
    class Airlock2FAEnrollmentSession implements Serializable {
        Airlock2FAAccountId accountId;
        Airlock2FAActivationCode activationCode;
        /**
         * The only field that may be null; check it before passing it to
         * fetchEnrollmentExchangeTokens.
         */
        @Nullable Airlock2FAActivationCodeShort activationCodeShort;
        Airlock2FAActivationUri appDeviceActivationUrl;
        Airlock2FAQrCodeUrl activationQrCodeUrl;
        Airlock2FAEnrollmentId enrollmentId;
        Airlock2FAActivationUniversalLink universalLink;
    }

    /**
     * The three outcomes a status check can report; only SUCCESS comes with a device id.
     */
    enum Airlock2FAEnrollmentStatusResult {
        SUCCESS,
        EXPIRED,
        PENDING
    }

    /**
     * Private constructor: use the factories so that deviceId is present exactly when result is
     * SUCCESS.
     */
    @Value
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    class Airlock2FAEnrollmentStatus {
        @NonNull Airlock2FAEnrollmentStatusResult result;
        /**
         * Present only for SUCCESS, empty for PENDING and EXPIRED.
         */
        Optional<Airlock2FADeviceId> deviceId;

        public static Airlock2FAEnrollmentStatus successfulEnrollmentStatus(Airlock2FADeviceId deviceId) {
            // Optional.of rejects null, so a null deviceId throws NullPointerException here
            // instead of producing a SUCCESS status without a device.
            return new Airlock2FAEnrollmentStatus(Airlock2FAEnrollmentStatusResult.SUCCESS, Optional.of(deviceId));
        }

        public static Airlock2FAEnrollmentStatus pendingEnrollmentStatus() {
            // PENDING and EXPIRED share the empty device id, so callers tell them apart only by
            // result.
            return new Airlock2FAEnrollmentStatus(Airlock2FAEnrollmentStatusResult.PENDING, Optional.empty());
        }

        public static Airlock2FAEnrollmentStatus expiredEnrollmentStatus() {
            return new Airlock2FAEnrollmentStatus(Airlock2FAEnrollmentStatusResult.EXPIRED, Optional.empty());
        }
    }
}
