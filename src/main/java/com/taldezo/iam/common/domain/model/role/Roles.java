/*
 * Manages the roles stored on one persistent user. Each change is checked with a RolesValidator
 * first, and a signing-log entry is written for every refused change and for each role added or
 * removed. Reads go straight to the user's roles and writes go through the user's add, remove and
 * clear methods, so this class keeps no role state of its own. Each mutator validates before
 * touching the user and throws ViolationException without changing anything when validation fails.
 */
package com.taldezo.iam.common.domain.model.role;

import com.taldezo.iam.base.api.domain.model.exception.ViolationException;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.log.api.signing.SigningLogger;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@AllArgsConstructor
public final class Roles {

    private final PersistentUser user;
    private final RolesValidator validator;
    private final SigningLogger signingLogger;

    /**
     * Uses a validator with no available-role sets, whose single-role and combination checks
     * always return valid.
     */
    public Roles(PersistentUser user, SigningLogger signingLogger) {
        this(user, RolesValidator.withoutRoleValidation(), signingLogger);
    }

    public boolean has(Role role) {
        return getAll().contains(role);
    }

    public boolean hasRoles() {
        return !getAll().isEmpty();
    }

    /**
     * The user holds all of the combination's roles exactly when the combination has no role
     * beyond the user's set, so an empty combination counts as held.
     */
    public boolean hasAllOf(RoleCombination combination) {
        return !combination.hasAdditionalRoles(getAll());
    }

    public boolean hasAtLeastOneOf(RoleCombination combination) {
        return combination.containsAtLeastOne(getAll());
    }

    public void remove(Role role) {
        final ValidationResult result = validator.validateRemoveRole(role);
        if (!result.isValid()) {
            signingLogger.log("Could not remove role \"%s\" from user \"%s\" because role is not manageable by current"
                    + " admin", role, user.getName());
            throw new ViolationException("Removing role not allowed: " + result.getFailure());
        }
        removeInternal(role);
    }

    /**
     * Only the role name is passed to the user, and the log records only the name, unlike the add
     * log, which prints the whole role.
     */
    private void removeInternal(Role role) {
        user.removeRoleByName(role.getRoleName());
        signingLogger.log("Removed role \"%s\" from user \"%s\"", role.getRoleName(), user.getName());
    }

    public void remove(RoleCombination combination) {
        final ValidationResult result = validator.validateRemoveRoleCombination(combination);
        if (!result.isValid()) {
            signingLogger.log("Could not remove role combination \"%s\" from user \"%s\" because roles are not "
                    + "manageable by current admin", combination.asCommaSeparatedString(), user.getName());
            throw new ViolationException("Removing role not allowed: " + result.getFailure());
        }
        // Validation covers the combination as a whole; its roles are then removed one by one,
        // with a log line for each.
        combination.getRoles().forEach(this::removeInternal);
    }

    public void add(Role role) {
        final ValidationResult result = validator.validateAddRole(role);
        if (!result.isValid()) {
            signingLogger.log("Could not add role \"%s\" to user \"%s\" because role is not manageable by current "
                    + "admin", role, user.getName());
            throw new ViolationException("Adding role not allowed: " + result.getFailure());
        }
        addInternal(role);
    }

    private void addInternal(Role role) {
        user.addRole(role);
        signingLogger.log("Added role \"%s\" to user \"%s\"", role, user.getName());
    }

    public void add(RoleCombination combination) {
        final ValidationResult result = validator.validateAddRoleCombination(combination);
        if (!result.isValid()) {
            signingLogger.log("Could not add role combination \"%s\" to user \"%s\" because role are not manageable "
                    + "by current admin", combination.asCommaSeparatedString(), user.getName());
            throw new ViolationException("Adding role combination not allowed: " + result.getFailure());
        }
        combination.getRoles().forEach(this::addInternal);
    }

    public void setRoles(Set<Role> roles) {
        // Compares current roles with the target, so only roles being added and roles being
        // dropped are checked; roles present on both sides are never validated.
        final ValidationResult result = validator.validateSetRoles(getAll(), roles);
        if (!result.isValid()) {
            signingLogger.log("Could not update roles on user \"%s\" because some roles are not manageable by current "
                    + "admin", user.getName());
            throw new ViolationException("Setting roles not allowed: " + result.getFailure());
        }

        // Clearing happens only after validation succeeds. Every target role is then re-added and
        // logged, including roles the user already had.
        user.clearRoles();
        roles.forEach(this::addInternal);
    }

    public void setRoleCombinations(Set<RoleCombination> combinations) {
        // Unlike setRoles, this validates every combination as an addition and does not check the
        // roles being dropped for removal.
        final ValidationResult result = validator.validateSetRoleCombinations(combinations);
        if (!result.isValid()) {
            signingLogger.log("Could not update roles on user \"%s\" because some roles are not manageable by current "
                    + "admin", user.getName());
            throw new ViolationException("Setting roles not allowed: " + result.getFailure());
        }

        user.clearRoles();
        // A role shared by several combinations is added and logged once per combination.
        combinations.forEach(combination -> combination.getRoles().forEach(this::addInternal));
    }

    /**
     * All the read methods above go through this, so they see the user's roles at call time.
     */
    public Set<Role> getAll() {
        return user.getRoles();
    }
}
