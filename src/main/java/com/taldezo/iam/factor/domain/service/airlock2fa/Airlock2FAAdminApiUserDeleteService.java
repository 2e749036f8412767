/*
 * Declares how to delete an Airlock 2FA user by account ID, returning nothing.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;

public interface Airlock2FAAdminApiUserDeleteService {
    void delete(Airlock2FAAccountId accountId);
}
