/*
 * Represents an activation letter kept in the local store, tying a letter id to the account, its
 * activation code and the user who created it.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa.activation;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationCode;
import com.taldezo.iam.factor.domain.model.airlock2fa.activation.Airlock2FAActivationLetterId;

/**
 * As a record, it is immutable with value-based equals and hashCode. Two letters with equal
 * components compare as equal.
 */
public record LocalAirlock2FAActivationLetter(
        Airlock2FAActivationLetterId id,
        Airlock2FAAccountId accountId,
        Airlock2FAActivationCode activationCode,
        UserId creator) {
}
