package com.taldezo.iam.login.rest.infrastructure.factory.prot;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataImpl;
import com.taldezo.iam.common.domain.model.user.TentativePrincipalInfo;
import com.taldezo.iam.common.domain.model.user.UserImpl;
import com.taldezo.iam.common.domain.service.credential.RequestAuthenticationSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Named;

import java.util.Collections;
import java.util.Optional;

/**
 * This module provides the user for the login protected rest api calls. It behaves differently than other protected endpoints,
 * since, during this authentication, there won't be an authentee. In case there is an authentee, an user will be constructed from that,
 * otherwise an user just with a name will be created instead.
 */
public final class LoginProtectedUserModule extends PrivateModule {

    @Override
    protected void configure() {

    }

    @Provides
    @Exposed
    @RequestScoped
    User provideUser(@Named("authentee") Optional<Authentee> optionalAuthentee,
                      TentativePrincipalInfo tentativeUser,
                      RequestAuthenticationSettings settings) {
        // The authentee wins if present. Otherwise the tentative identity is used, and if that is
        // also absent the request fails with FailureException.
        return optionalAuthentee.map(LoginProtectedUserModule::userFromAuthentee)
                .or(() -> tentativeUser.getTentativeIdentity()
                        .map(id -> tentativeUser(id.id(), settings.userStore())))
                .orElseThrow(() -> new FailureException("No user available."));
    }

    /**
     * The name is the string value of the authentee's identity id. Context data and roles are
     * passed on as the authentee holds them.
     */
    private static User userFromAuthentee(Authentee authentee) {
        return new UserImpl(authentee.userIdentity().id().getValue(),
                authentee.contextData(),
                authentee.roles());
    }

    /**
     * If no user store is configured, or the store has no user for this id, the result is a user
     * named by the id value, with empty context data and no roles.
     */
    private static User tentativeUser(UserId userId, Optional<UserStore> userStore) {
        return userStore.flatMap(store -> store.findByIdentity(userId))
                .map(user -> new UserImpl(user.getName(), new ContextDataImpl(
                        user.getContextData()), user.getRoles()))
                .orElseGet(() -> new UserImpl(userId.getValue(), ContextDataImpl.emptyContextData(), Collections.emptySet()));
    }
}
