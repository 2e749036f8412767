/*
 * Declares how to create an Airlock 2FA account for a user ID, with an optional display name,
 * yielding the new account ID, and how to check whether the user already has an account.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountDisplayName;

import java.util.Optional;

public interface Airlock2FAAdminApiUserAccountService {
    Airlock2FAAccountId createAccount(UserId userId, Optional<Airlock2FAAccountDisplayName> displayName);

    boolean hasAccount(UserId userId);
}
