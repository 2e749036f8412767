/*
 * Declares how to read the attributes of an Airlock 2FA account, which may throw the checked
 * Airlock2FAAdminApiException. It also declares locking and unlocking that account by its ID.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAdminApiException;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUserAttributes;

public interface Airlock2FAAdminApiUserService {
    Airlock2FAUserAttributes getUserAttributes(Airlock2FAAccountId accountId) throws Airlock2FAAdminApiException;

    void lockUserAccount(Airlock2FAAccountId accountId);

    void unlockUserAccount(Airlock2FAAccountId accountId);
}
