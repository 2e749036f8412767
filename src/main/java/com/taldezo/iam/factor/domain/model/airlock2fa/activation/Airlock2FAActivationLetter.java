/*
 * Models an activation letter as an entity that ties a letter id to an Airlock 2FA account, an
 * enrollment and the creating user. Instances come only from the two static factories. One factory
 * takes each part directly. The other rebuilds a letter from a LocalAirlock2FAActivationLetter
 * plus a separately supplied enrollment.
 */
package com.taldezo.iam.factor.domain.model.airlock2fa.activation;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.api.domain.model.Entity;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.factor.domain.model.airlock2fa.enrollment.Airlock2FAEnrollment;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.LocalAirlock2FAActivationLetter;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Airlock2FAActivationLetter implements Entity<Airlock2FAActivationLetter>
{
    @NonNull
    @EqualsAndHashCode.Include
    Airlock2FAActivationLetterId id;
    @NonNull
    Airlock2FAAccountId accountId;
    @NonNull
    Airlock2FAEnrollment enrollment;
    @NonNull
    UserId creator;

    public static Airlock2FAActivationLetter airlock2FAActivationLetter(final Airlock2FAActivationLetterId airlock2FAActivationLetterId, final Airlock2FAAccountId accountId, final Airlock2FAEnrollment enrollment, final UserId creator)
    {
        // Neither factory validates its arguments itself; the Lombok @NonNull checks in the
        // constructor throw NullPointerException for any null field.
        return new Airlock2FAActivationLetter(airlock2FAActivationLetterId, accountId, enrollment, creator);
    }

    public static Airlock2FAActivationLetter airlock2FAActivationLetter(final LocalAirlock2FAActivationLetter localLetter, Airlock2FAEnrollment enrollment)
    {
        // Id, account id and creator are taken from the local letter, while the enrollment comes
        // from the caller because the local letter does not supply it here.
        return new Airlock2FAActivationLetter(localLetter.id(), localLetter.accountId(), enrollment, localLetter.creator());
    }

}
