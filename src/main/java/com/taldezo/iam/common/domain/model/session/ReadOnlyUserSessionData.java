package com.taldezo.iam.common.domain.model.session;

import com.taldezo.iam.base.api.domain.model.user.UserId;

import java.util.Optional;

/**
 * The user session data.
 *
 * @param user user
 * @param logoutInProgress true if the user is in the process of being logged out
 */
public record ReadOnlyUserSessionData(Optional<UserId> user, boolean logoutInProgress) {}
