package com.taldezo.iam.factor.domain.model.airlock2fa;

import static lombok.AccessLevel.PRIVATE;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.api.domain.model.user.UserId;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.ToString;
import lombok.Value;
import lombok.experimental.FieldDefaults;

/**
 * A subset of the user model needed to represent user in terms of Airlock 2FA flow.
 */
@FieldDefaults(level = PRIVATE, makeFinal = true)
@AllArgsConstructor(access = PRIVATE)
@Value
@ToString
public class Airlock2FAUser {

    /**
     * IAM user id.
     */
    @NonNull
    UserId iamUserId;

    /**
     * Airlock 2FA account id.
     */
    @NonNull
    Airlock2FAAccountId accountId;

    public static Airlock2FAUser airlock2FAUser(final UserId iamUserId, final Airlock2FAAccountId accountId) {
        return new Airlock2FAUser(iamUserId, accountId);
    }

}
