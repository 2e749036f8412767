package com.taldezo.iam.common.domain.model.user;

import com.taldezo.iam.common.api.domain.model.user.UserIdentity;

import java.util.Optional;

/**
 * Utilities providing common use cases for log-safe representation of a {@link UserIdentity}.
 */
public final class UserIdentityLogs {

    private UserIdentityLogs(
    ) {
    }

    /**
     * Returns the identity's id value, or the placeholder "<n/a>" when no identity is present.
     */
    public static String orElseNotAvailable(
      final Optional<UserIdentity> userIdentity
    ) {
        return userIdentity
                .map(identity -> identity.id().getValue())
                .orElse("<n/a>");
    }
}
