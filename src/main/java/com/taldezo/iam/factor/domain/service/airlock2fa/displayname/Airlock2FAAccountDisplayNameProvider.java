/*
 * Strategy that maps a user to an optional Airlock 2FA account display name, where an empty
 * Optional means no display name.
 */
package com.taldezo.iam.factor.domain.service.airlock2fa.displayname;

import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountDisplayName;

import java.util.Optional;

@FunctionalInterface
public interface Airlock2FAAccountDisplayNameProvider {
    Optional<Airlock2FAAccountDisplayName> accountDisplayName(User user);
}
