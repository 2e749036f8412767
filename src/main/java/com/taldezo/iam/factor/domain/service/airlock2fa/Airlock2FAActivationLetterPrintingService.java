package com.taldezo.iam.factor.domain.service.airlock2fa;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationLetter;

import java.nio.file.Path;

/**
 * An Airlock 2FA Activation Letter Printing Service
 */
public interface Airlock2FAActivationLetterPrintingService {

    /**
     * Prints an Activation Letter to a file.
     *
     * @param userId           The user ID of the user the letter is tied to
     * @param activationLetter The Activation Letter that will be printed
     * @return The file containing the Activation Letter
     */
    Path printToFile(UserId userId, Airlock2FAActivationLetter activationLetter);
}
