/*
 * Manages one user's roles through the user store: each call loads the user and wraps it in a new
 * Roles object built with the shared validator and signing logger. Add and remove first check
 * membership and log a refusal without touching the store. Every change, including a set of roles,
 * goes through changeRolesAndPublish, which snapshots the roles, applies the change, saves the
 * user and then publishes a before-and-after event. The validate methods only ask the validator
 * and change nothing.
 */
package com.taldezo.iam.admin.application.service.role;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.store.user.UserStore;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.event.UserRolesChangedEventFactory;
import com.taldezo.iam.common.domain.model.role.Roles;
import com.taldezo.iam.common.domain.model.role.RolesValidator;
import com.taldezo.iam.log.api.signing.SigningLogger;
import com.google.common.base.Preconditions;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;
import java.util.Set;

import lombok.Builder;

public final class RoleService {
    private final UserStore userStore;
    private final RolesValidator validator;
    private final SigningLogger signingLogger;
    /**
     * Resolved through get() on every publish, not once at construction.
     */
    private final Provider<UserRolesChangedEventFactory> eventFactory;

    @Inject
    @Builder
    public RoleService(UserStore userStore, RolesValidator validator, SigningLogger signingLogger,
                       Provider<UserRolesChangedEventFactory> eventFactory) {
        this.userStore = userStore;
        this.validator = validator;
        this.signingLogger = signingLogger;
        this.eventFactory = eventFactory;
    }

    public boolean hasUserRole(UserId userId, Role role) {
        Preconditions.checkNotNull(role);
        PersistentUser user = getUserWithId(userId);
        // Reads from a freshly loaded user, so the answer reflects the store at the time of the
        // call.
        return roles(user).has(role);
    }

    public boolean addRoleToUser(UserId userId, Role role) {
        Preconditions.checkNotNull(role);
        PersistentUser user = getUserWithId(userId);
        Roles roles = roles(user);
        // A duplicate add is logged and returns false, with no store update and no event.
        if (roles.has(role)) {
            signingLogger.log("Could not add role \"%s\" to user \"%s\" because role already exists", role, userId);
            return false;
        }

        changeRolesAndPublish(user, roles, () -> roles.add(role));
        signingLogger.log("Added role \"%s\" to user \"%s\"", role, userId);
        return true;
    }

    /**
     * Saves and publishes even when the given set equals the current roles; the returned set is
     * read back from Roles after setRoles, so it shows what was actually applied.
     */
    public Set<Role> setUserRoles(UserId userId, Set<Role> roles) {
        Preconditions.checkNotNull(roles);
        PersistentUser user = getUserWithId(userId);
        Roles userRoles = roles(user);

        changeRolesAndPublish(user, userRoles, () -> userRoles.setRoles(roles));
        signingLogger.log("Set role(s) %s on user \"%s\"", roles, userId);

        return userRoles.getAll();
    }

    /**
     * Checks the requested set against the roles currently stored for the user without applying
     * it.
     */
    public ValidationResult validateSetRoles(UserId userId, Set<Role> roles) {
        return validator.validateSetRoles(getUserRoles(userId), roles);
    }

    public Set<Role> getUserRoles(UserId userId) {
        return roles(getUserWithId(userId)).getAll();
    }

    public boolean removeRoleFromUser(UserId userId, Role role) {
        PersistentUser user = getUserWithId(userId);
        Roles roles = roles(user);
        // Removing an absent role is logged and returns false, with no store update and no event.
        if (!roles.has(role)) {
            signingLogger.log("Could not remove role \"%s\" from user \"%s\" because role is not present", role,
                              userId);
            return false;
        }

        changeRolesAndPublish(user, roles, () -> roles.remove(role));
        signingLogger.log("Removed role \"%s\" from user \"%s\"", role, userId);
        return true;
    }

    /**
     * Applies the role change, persists the user and publishes an event with the roles before and after.
     */
    private void changeRolesAndPublish(PersistentUser user, Roles roles, Runnable action) {
        // Both sides are copied with Set.copyOf, so the event gets fixed snapshots even if getAll
        // returns a view that the action changes.
        Set<Role> oldRoles = Set.copyOf(roles.getAll());
        action.run();
        Set<Role> newRoles = Set.copyOf(roles.getAll());
        // Saving comes before publishing, so if update throws, no event is sent.
        userStore.update(user);
        // The event's user id is rebuilt from the user's name, not taken from the id the caller
        // passed in.
        eventFactory.get().publishUserRolesChangedEvent(UserId.userId(user.getName()), oldRoles, newRoles);
    }


    public ValidationResult validateAddRole(Role role) {
        return validator.validateAddRole(role);
    }

    public ValidationResult validateRemoveRole(Role role) {
        return validator.validateRemoveRole(role);
    }

    private PersistentUser getUserWithId(UserId userId) {
        return userStore.getByIdentity(userId.getValue());
    }

    private Roles roles(PersistentUser user) {
        // Not cached: each public method builds its own instance around the user it just loaded.
        return new Roles(user, validator, signingLogger);
    }

    public static RoleServiceBuilder builder() {
        // Starts the builder with a RolesValidator made from two empty Optionals; a later
        // validator(...) call on the builder replaces it.
        return new RoleServiceBuilder().validator(new RolesValidator(Optional.empty(), Optional.empty()));
    }
}
