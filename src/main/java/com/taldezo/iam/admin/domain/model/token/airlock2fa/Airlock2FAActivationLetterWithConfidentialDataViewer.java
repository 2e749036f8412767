/*
 * Exposes an activation letter's enrollment data, including secrets, for display. Dates and codes
 * are read straight from the wrapped letter's enrollment on every call. The confidential view
 * fetches the QR code image through the injected reader and bundles it with the full activation
 * code and the optional short code. Nothing is cached, so each call that retrieves the
 * confidential activation reads the image again.
 */
package com.taldezo.iam.admin.domain.model.token.airlock2fa;

import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCode;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCodeShort;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationLetter;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationLetterId;
import com.taldezo.iam.factor.domain.model.airlock2fa.qrcode.Airlock2FAQrCodeImage;
import com.taldezo.iam.factor.domain.service.airlock2fa.QrCodeImageReader;

import java.time.Instant;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor
public final class Airlock2FAActivationLetterWithConfidentialDataViewer implements Airlock2FAActivationLetterViewer {

    @NonNull
    private final Airlock2FAActivationLetter activationLetter;
    @NonNull
    private final QrCodeImageReader qrCodeImageReader;

    @Override
    public Airlock2FAActivationLetterId letterId() {
        return activationLetter.getId();
    }

    @Override
    public Instant expires() {
        return activationLetter.getEnrollment().getExpires();
    }

    @Override
    public Instant created() {
        return activationLetter.getEnrollment().getCreated();
    }

    @Override
    public String shortenedActivationCode() {
        return getActivationCode().getShortenedActivationCode();
    }

    @Override
    public Optional<Airlock2FAConfidentialActivation> retrieveConfidentialActivation() {
        // The image is fetched from the enrollment's QR code URL on each call, and any failure in
        // the reader propagates to the caller.
        Airlock2FAQrCodeImage qrCodeImage = qrCodeImageReader
                .retrieveFrom(activationLetter.getEnrollment().getActivationQrCodeUrl().getUrl());
        // The result is always present, unlike the variant without confidential data, which always
        // returns empty. A missing short code stays an empty Optional inside the bundle.
        return Optional.of(Airlock2FAConfidentialActivation.confidentialAirlock2FAActivation(getActivationCode(),
                qrCodeImage, getActivationCodeShort()));
    }

    private Airlock2FAActivationCode getActivationCode() {
        return activationLetter.getEnrollment().getActivationCode();
    }

    private Optional<Airlock2FAActivationCodeShort> getActivationCodeShort() {
        return activationLetter.getEnrollment().getActivationCodeShort();
    }
}
