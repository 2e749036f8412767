/*
 * Immutable value holding the activation code, the QR code image and an optional short code for a
 * newly created 2FA account. The constructor is private, so the static factory is the only way to
 * build one, and Lombok rejects null for every argument with a NullPointerException.
 */
package com.taldezo.iam.admin.domain.model.token.airlock2fa;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCode;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCodeShort;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeImage;

import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Holds the confidential activation details of a created 2FA account.
 */
@Value // final
@Getter
@Accessors(fluent = false)
@AllArgsConstructor(access = PRIVATE)
public class Airlock2FAConfidentialActivation {
    @NonNull
    private final Airlock2FAActivationCode activationCode;
    @NonNull
    private final Airlock2FAQrCodeImage activationQrCode;
    /**
     * The Optional itself must be non-null; a missing short code is an empty Optional.
     */
    @NonNull
    private final Optional<Airlock2FAActivationCodeShort> activationCodeShort;

    public static Airlock2FAConfidentialActivation confidentialAirlock2FAActivation(
            @NonNull Airlock2FAActivationCode airlock2FAActivationCode,
            @NonNull Airlock2FAQrCodeImage airlock2FAActivationQrCode,
            @NonNull Optional<Airlock2FAActivationCodeShort> activationCodeShort) {
        return new Airlock2FAConfidentialActivation(airlock2FAActivationCode, airlock2FAActivationQrCode, activationCodeShort);
    }

}
