/*
 * Chooses how an activation letter may be viewed, based on what the current user is allowed to
 * see. Users without permission for activation secrets get a viewer without the confidential data.
 * Permitted users get a viewer that also gets the QR code image reader.
 */
package com.taldezo.iam.admin.infrastructure.service.token.airlock2fa;

import com.taldezo.iam.admin.application.service.token.airlock2fa.Airlock2FAAccessController;
import com.taldezo.iam.admin.domain.model.token.airlock2fa.Airlock2FAActivationLetterViewer;
import com.taldezo.iam.admin.domain.model.token.airlock2fa.Airlock2FAActivationLetterWithConfidentialDataViewer;
import com.taldezo.iam.admin.domain.model.token.airlock2fa.Airlock2FAActivationLetterWithoutConfidentialDataViewer;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationLetter;
import com.taldezo.iam.factor.domain.service.airlock2fa.QrCodeImageReader;

import jakarta.inject.Inject;

public final class Airlock2FAActivationLetterViewerFactory {

    private final Airlock2FAAccessController accessController;
    private final QrCodeImageReader qrCodeImageReader;

    @Inject
    public Airlock2FAActivationLetterViewerFactory(Airlock2FAAccessController accessController, QrCodeImageReader qrCodeImageReader) {
        this.accessController = accessController;
        this.qrCodeImageReader = qrCodeImageReader;
    }

    public Airlock2FAActivationLetterViewer createView(Airlock2FAActivationLetter activationLetter) {
        // The permission is checked each time a view is created, so a change in access takes
        // effect for the next letter shown.
        if (!accessController.isAllowedToSeeActivationSecrets()) {
            return new Airlock2FAActivationLetterWithoutConfidentialDataViewer(activationLetter);
        }
        return new Airlock2FAActivationLetterWithConfidentialDataViewer(activationLetter, qrCodeImageReader);
    }
}
