/*
 * Resolves the user behind an OAuth 2.0 token or user id through the user store. The getValidUser
 * variants keep the user only if it is neither locked nor outside its validity at the current
 * time, and they log the reason when it is rejected.
 */
package com.taldezo.iam.oauth2.domain.service.persistence;

import com.taldezo.iam.base.misc.log.LogUtil;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.oauth2.domain.model.token.OAuth2Token;

import java.util.Date;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(access = AccessLevel.PUBLIC)
public final class OAuth2UserLoader {
    @NonNull private final UserStore userStore;
    @NonNull private final ELogger logger;

    public Optional<PersistentUser> getValidUser(final OAuth2Token token) {
        return getUser(token).filter(this::isValidUser);
    }

    public Optional<PersistentUser> getValidUser(final String userId) {
        return tryFindUser(userId).filter(this::isValidUser);
    }

    /**
     * The checks run from the combined case down, so a locked user whose validity has ended is
     * logged as "locked and invalid" rather than just "locked". The current time is taken again
     * for each validity check.
     */
    private boolean isValidUser(final PersistentUser user) {
        final String error;
        if (user.isLocked() && !user.getUserValidity().isValidAt(new Date())) {
            error = "locked and invalid";
        } else if (user.isLocked()) {
            error = "locked";
        } else if (!user.getUserValidity().isValidAt(new Date())) {
            error = "invalid";
        } else {
            return true;
        }
        logger.info(String.format("Invalid OAuth 2.0 request. User %s is %s.", LogUtil.quote(user.getName()), error));
        return false;
    }

    /**
     * Returns the token's user without any lock or validity check, and empty when the store has no
     * such identity.
     */
    public Optional<PersistentUser> getUser(final OAuth2Token token) {
        return tryFindUser(token.getUserId().getValue());
    }

    private Optional<PersistentUser> tryFindUser(final String assignedTokenUser) {
        return userStore.findByIdentity(assignedTokenUser);
    }
}
