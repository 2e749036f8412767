package com.taldezo.iam.factor.domain.service.airlock2fa.displayname;

import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAccountDisplayName;

import java.util.Optional;

/**
 * Airlock2FAAccountDisplayNameProvider which just uses the IAM username
 * of a user as the account display name.
 */
public final class Airlock2FAIamUsernameAccountDisplayNameProvider implements Airlock2FAAccountDisplayNameProvider {
    @Override
    public Optional<Airlock2FAAccountDisplayName> accountDisplayName(User user) {
        // Always present, unlike the context data provider; the IAM username is used as is, with
        // no blank check here.
        return Optional.of(Airlock2FAAccountDisplayName.airlock2FAAccountDisplayName(user.getName()));
    }
}
