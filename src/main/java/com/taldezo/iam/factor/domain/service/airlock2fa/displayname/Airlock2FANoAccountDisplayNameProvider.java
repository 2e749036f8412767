package com.taldezo.iam.factor.domain.service.airlock2fa.displayname;

import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountDisplayName;

import java.util.Optional;

/**
 * Airlock2FAAccountDisplayNameProvider which returns 'Optional.empty()' for all users.
 *
 * So this provider instructs to not set an account display name for all 2FA account
 * of all users.
 */
public final class Airlock2FANoAccountDisplayNameProvider implements Airlock2FAAccountDisplayNameProvider {
    /**
     * Never yields a name; the user argument is not read, so any user gets the same empty result.
     */
    @Override
    public Optional<Airlock2FAAccountDisplayName> accountDisplayName(User user) {
        return Optional.empty();
    }
}
