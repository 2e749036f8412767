/*
 * Immutable, serializable snapshot of one activation holding the account, codes, activation URL,
 * QR code image, enrollment id, optional flow-binding token, exchange tokens and start time.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.activation;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAFlowBindingToken;
import com.taldezo.iam.factor.domain.model.airlock2fa.enrollment.Airlock2FAEnrollmentId;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAExchangeTokenData;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeImage;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import lombok.NonNull;
import lombok.Value;

/**
 * Runtime state of an Airlock 2FA activation, created on the server side to enroll a device.
 */
@Value
public class Airlock2FAActivationSession implements Serializable
{
    @NonNull Airlock2FAAccountId accountId;
    @NonNull Airlock2FAActivationCode activationCode;
    /**
     * Absence must be expressed as Optional.empty(), since passing null for this Optional field
     * throws NullPointerException.
     */
    @NonNull Optional<Airlock2FAActivationCodeShort> activationCodeShort;
    @NonNull Airlock2FAActivationUri appDeviceActivationUrl;
    @NonNull Airlock2FAQrCodeImage qrCode;
    @NonNull Airlock2FAEnrollmentId enrollmentId;
    /**
     * Same rule as for the short code: use Optional.empty() when no flow-binding token applies,
     * never null.
     */
    @NonNull Optional<Airlock2FAFlowBindingToken> flowBindingToken;
    /**
     * Must be a non-null list, though it may be empty.
     */
    @NonNull List<Airlock2FAExchangeTokenData> enrollmentExchangeTokens;
    @NonNull Instant sessionStartTime;
}
