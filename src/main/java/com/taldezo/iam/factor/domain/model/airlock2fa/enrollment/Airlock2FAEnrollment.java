/*
 * Immutable snapshot of one Airlock 2FA enrollment, created through Lombok's builder. It carries
 * the activation code in full, link and QR-code forms, plus an optional short code and enrolled
 * device id. It also holds a status and the creation and expiry instants.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.enrollment;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FADeviceId;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCode;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCodeShort;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationUri;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeUrl;

import lombok.Builder;
import lombok.Value;

import java.time.Instant;
import java.util.Optional;

@Value
@Builder
public class Airlock2FAEnrollment {
    private Airlock2FAActivationCode activationCode;
    private Airlock2FAActivationUri appDeviceActivationUrl;
    private Airlock2FAQrCodeUrl activationQrCodeUrl;
    /**
     * The builder leaves unset Optional fields null rather than Optional.empty(), so callers
     * should set both explicitly.
     */
    private Optional<Airlock2FAActivationCodeShort> activationCodeShort;
    private Optional<Airlock2FADeviceId> enrolledDeviceId;
    private Airlock2FAEnrollmentStatus status;
    private Instant expires;
    private Instant created;
}
