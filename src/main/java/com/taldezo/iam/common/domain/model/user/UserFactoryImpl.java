/*
 * Builds a UserImpl from a PersistentUser: the name is passed on, persisted context data is
 * converted through the injected ContextDataFactory, and roles come from a Roles builder fed the
 * same user.
 */
package com.taldezo.iam.common.domain.model.user;

import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.domain.model.contextdata.ContextDataFactory;
import com.taldezo.iam.common.domain.model.role.Roles;

import jakarta.inject.Inject;

import java.util.Set;

public class UserFactoryImpl implements UserFactory {
    private final ContextDataFactory contextDataFactory;

    @Inject
    public UserFactoryImpl(ContextDataFactory contextDataFactory) {
        this.contextDataFactory = contextDataFactory;
    }

    @Override
    public User createUser(PersistentUser user) {
        ContextData contextData = contextDataFactory.fromPersistency(user.getContextData());

        return new UserImpl(user.getName(), contextData, roles(user));
    }

    private static Set<Role> roles(PersistentUser user) {
        // A new Roles builder per call; getAll() supplies the full role set handed to UserImpl.
        return Roles.builder().user(user).build().getAll();
    }
}
