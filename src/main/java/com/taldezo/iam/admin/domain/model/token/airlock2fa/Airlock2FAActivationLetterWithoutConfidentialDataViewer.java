/*
 * Shows an activation letter's dates, id and shortened code while withholding all secret
 * activation data. It reads every value directly from the wrapped letter's enrollment, using the
 * same path as the confidential viewer, so the two differ only in what the confidential activation
 * returns.
 */
package com.taldezo.iam.admin.domain.model.token.airlock2fa;

import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationLetter;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationLetterId;

import java.time.Instant;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.NonNull;

@AllArgsConstructor
public final class Airlock2FAActivationLetterWithoutConfidentialDataViewer implements Airlock2FAActivationLetterViewer {

    @NonNull
    private final Airlock2FAActivationLetter activationLetter;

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
        // Only the shortened form of the activation code is exposed, and the full code never
        // leaves this class.
        return activationLetter.getEnrollment().getActivationCode().getShortenedActivationCode();
    }

    @Override
    public Optional<Airlock2FAConfidentialActivation> retrieveConfidentialActivation() {
        // Always empty, so callers can tell from the Optional alone that no secret data is
        // available.
        return Optional.empty();
    }
}
