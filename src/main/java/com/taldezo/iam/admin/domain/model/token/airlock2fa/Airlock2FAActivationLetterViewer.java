package com.taldezo.iam.admin.domain.model.token.airlock2fa;

import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationLetterId;

import java.time.Instant;
import java.util.Optional;

/**
 * Read view of an activation letter; the confidential activation may be empty, so callers must
 * handle absence.
 */
public interface Airlock2FAActivationLetterViewer {

    Airlock2FAActivationLetterId letterId();

    Instant expires();

    Instant created();

    String shortenedActivationCode();

    /**
     * Retrieves secret information about the activation that should be kept confidential.
     */
    Optional<Airlock2FAConfidentialActivation> retrieveConfidentialActivation();
}
