/*
 * Declares how to create an Airlock 2FA activation letter for a user, recording the creator's user
 * ID, and how to delete one, with a boolean result.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationLetter;

public interface Airlock2FAActivationLetterService {
    Airlock2FAActivationLetter create(Airlock2FAUser airlock2FAUser, UserId creator);

    boolean delete(Airlock2FAActivationLetter airlock2FAActivationLetter);
}
