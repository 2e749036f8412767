/*
 * Declares the storage contract for Airlock2FA users: lookup by IAM user id or by account id, each
 * returning an Optional, plus insert, update, and delete keyed by account id.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa.repository;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;

import java.util.Optional;

public interface Airlock2FAUserRepository {

    Optional<Airlock2FAUser> findBy(UserId iamUserId);

    Optional<Airlock2FAUser> findBy(Airlock2FAAccountId accountId);

    void insert(Airlock2FAUser user);

    void update(Airlock2FAUser user);

    void delete(Airlock2FAAccountId account);

}
