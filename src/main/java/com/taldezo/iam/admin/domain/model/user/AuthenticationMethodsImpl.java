/*
 * Reads and writes a user's authentication methods directly on the PersistentUser. The active
 * method is held as its id string. Additional methods are stored as context data under keys chosen
 * by the caller. A pending migration is stored as a set of next method ids plus an optional date.
 * Each call writes through to the user at once, and nothing is cached here.
 */
package com.taldezo.iam.admin.domain.model.user;

import com.taldezo.iam.admin.api.domain.model.user.AuthenticationMethods;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;

import java.util.Date;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public final class AuthenticationMethodsImpl implements AuthenticationMethods {

    private final PersistentUser user;

    AuthenticationMethodsImpl(PersistentUser user) {
        this.user = user;
    }

    @Override
    public Optional<AuthenticationMethodId> getActiveAuthMethod() {
        // A null stored method yields an empty Optional rather than an id wrapping null.
        return Optional.ofNullable(user.getAuthMethod())
            .map(AuthenticationMethodId::new);
    }

    @Override
    public void setActiveAuthMehod(AuthenticationMethodId authMehod) {
        user.setAuthMethod(authMehod.getId());
    }

    @Override
    public void clearActiveAuthMethod() {
        user.setAuthMethod(null);
    }

    @Override
    public boolean hasActiveAuthMethod(AuthenticationMethodId authMethod) {
        // Compares from the argument's side, so a user with no active method gives false instead
        // of throwing.
        return authMethod.getId().equals(user.getAuthMethod());
    }

    @Override
    public void setAdditionalAuthMethod(String authMethodKey, AuthenticationMethodId authMethod) {
        user.putContextDataValue(authMethodKey, authMethod.getId());
    }

    @Override
    public void clearAdditionalAuthMethod(String authMethodKey) {
        user.removeContextDataEntry(authMethodKey);
    }

    @Override
    public void setMigration(Set<AuthenticationMethodId> nextAuthMethods, Optional<Date> migrationDate) {
        user.setMultipleNextAuthMethods(
            nextAuthMethods.stream().map(AuthenticationMethodId::getId).collect(Collectors.toSet())
        );
        // An empty Optional clears any stored migration date.
        user.setAuthMigrationDate(migrationDate.orElse(null));
    }

    @Override
    public void clearMigration() {
        user.setNextAuthMethod(null);
        user.setAuthMigrationDate(null);
    }

    @Override
    public boolean hasMigration() {
        // Either field alone counts as a migration, so a migration with no date still returns
        // true.
        return user.getNextAuthMethod() != null || user.getAuthMigrationDate() != null;
    }
}
