/*
 * Looks up an account's user information as an Optional, and changes an account's display name;
 * both operations are keyed by account id.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa;

import com.taldezo.iam.airlock2fa.api.domain.model.Airlock2FAAccountId;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountDisplayName;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUserInformation;

import java.util.Optional;

public interface Airlock2FAUserInformationService {

    Optional<Airlock2FAUserInformation> getUser(Airlock2FAAccountId accountId);

    void modifyAccountDisplayName(Airlock2FAAccountId accountId, Airlock2FAAccountDisplayName accountDisplayName);

}
