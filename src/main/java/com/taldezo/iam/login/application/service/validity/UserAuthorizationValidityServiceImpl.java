/*
 * Decides whether the currently authenticated user may proceed by looking that identity up in the
 * user store and reporting a locked or invalid account as an error. The identity is read from
 * PrincipalInfo once, in the constructor, and each call to checkUserValidity then queries the
 * store again. Lock state is tested before validity, so a user who is both locked and invalid gets
 * the locked error.
 */
package com.taldezo.iam.login.application.service.validity;

import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;

import java.util.Optional;

public class UserAuthorizationValidityServiceImpl implements UserAuthorizationValidityService {

    private static final ELogger LOG = ELoggerFactory.getLogger(UserAuthorizationValidityServiceImpl.class);

    private final Optional<UserIdentity> authenticatedUserIdentity;
    private final UserStore userStore;

    @Inject
    public UserAuthorizationValidityServiceImpl(final PrincipalInfo principalInfo, final UserStore userStore) {
        authenticatedUserIdentity = principalInfo.getAuthenticatedIdentity();
        this.userStore = userStore;
    }

    @Override
    public Optional<UserValidityCheckError> checkUserValidity() {

        // With no authenticated identity there is nothing to check, so no error is reported.
        if (authenticatedUserIdentity.isEmpty()) {
            return Optional.empty();
        }

        // The store is queried by the identity's id value; a missing record is logged and treated
        // as no error rather than as a failure.
        Optional<PersistentUser> user = userStore.findByIdentity(authenticatedUserIdentity.get().id().getValue());
        if (user.isEmpty()) {
            LOG.debug("Can not check the validate/lock state of a non existing user");
            return Optional.empty();
        }

        // This check must stay ahead of the validity check to keep the locked error taking
        // precedence.
        if (user.get().isLocked()) {
            return Optional.of(UserValidityCheckError.userLocked());
        }

        if (!user.get().getUserValidity().isValid()) {
            return Optional.of(UserValidityCheckError.userInvalid());
        }

        return Optional.empty();
    }
}
