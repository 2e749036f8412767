/*
 * Declares storage for 2FA user accounts. Accounts can be looked up by the local user id or by the
 * 2FA account id, created from a user id, updated and deleted.
 */
package com.taldezo.iam.admin.domain.service.token.airlock2fa;

import com.taldezo.iam.admin.domain.model.token.airlock2fa.Airlock2FAUserAccount;
import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.api.domain.model.user.UserId;

import java.util.Optional;

public interface Airlock2FAUserAccountRepository {

    Optional<Airlock2FAUserAccount> findBy(UserId userId);

    Optional<Airlock2FAUserAccount> findBy(Airlock2FAAccountId accountId);

    Airlock2FAUserAccount update(Airlock2FAUserAccount user);

    Airlock2FAUserAccount createAccount(UserId userId);

    void delete(Airlock2FAUserAccount user);
}
