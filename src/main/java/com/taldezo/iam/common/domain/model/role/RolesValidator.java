/*
 * Decides whether role changes are allowed by checking roles and role combinations against
 * optional sets of available ones. Each check returns a ValidationResult carrying a NOT_ADDABLE or
 * NOT_REMOVABLE error that names the offending role. The set checks start from a valid result and
 * merge in one single check per changed item.
 */
package com.taldezo.iam.common.domain.model.role;

import com.taldezo.iam.base.api.domain.model.validation.GenericError;
import com.taldezo.iam.base.api.domain.model.validation.ValidationResult;
import com.taldezo.iam.base.api.domain.model.validation.ValidatorError;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;

@Builder
@AllArgsConstructor
public class RolesValidator {

    /**
     * An empty Optional turns that kind of check off entirely, while a present but empty set
     * rejects every role or combination.
     */
    private final Optional<Set<Role>> availableRoles;
    private final Optional<Set<RoleCombination>> availableRoleCombinations;


    public static RolesValidator withoutRoleValidation() {
        return RolesValidator.builder()
                  .availableRoleCombinations(Optional.empty())
                  .availableRoles(Optional.empty())
                  .build();
    }

    public ValidationResult validateAddRoleCombination(RoleCombination combination) {
        return validate(combination, GenericError.NOT_ADDABLE);
    }

    public ValidationResult validateRemoveRoleCombination(RoleCombination combination) {
        return validate(combination, GenericError.NOT_REMOVABLE);
    }

    public ValidationResult validateAddRole(Role role) {
        return validate(role, GenericError.NOT_ADDABLE);
    }

    public ValidationResult validateRemoveRole(Role role) {
        return validate(role, GenericError.NOT_REMOVABLE);
    }

    /**
     * For example, old {a,b} and new {b,c} check c for adding and a for removing, and b, found in
     * both, is skipped.
     */
    public ValidationResult validateSetRoles(Set<Role> oldRoles, Set<Role> newRoles) {
        final ValidationResult result = ValidationResult.valid();
        Sets.difference(newRoles, oldRoles)
                  .forEach(role -> result.mergeWith(validateAddRole(role)));
        Sets.difference(oldRoles, newRoles)
                  .forEach(role -> result.mergeWith(validateRemoveRole(role)));
        return result;
    }

    /**
     * Only combination membership matters here, and availableRoles plays no part.
     */
    public ValidationResult validateSetRoleCombinations(Set<RoleCombination> combinations) {
        final ValidationResult result = ValidationResult.valid();
        combinations.forEach(combination -> result.mergeWith(validateAddRoleCombination(combination)));
        return result;
    }

    private ValidationResult validate(Role role, GenericError error) {
        if (availableRoles.isPresent() && !availableRoles.get().contains(role)) {
            return ValidationResult.invalid(roleValidationError(role.formatRole(), error));
        }
        return ValidationResult.valid();
    }

    /**
     * Membership relies on RoleCombination equality over the whole role set, so {a,b} is rejected
     * when only {a,b,c} is available.
     */
    private ValidationResult validate(RoleCombination combination, GenericError error) {
        if (availableRoleCombinations.isPresent() && !availableRoleCombinations.get().contains(combination)) {
            return ValidationResult.invalid(roleValidationError(combination.asCommaSeparatedString(), error));
        }
        return ValidationResult.valid();
    }

    /**
     * Builds a one-element error list for the field role, with the role or comma-joined
     * combination as its role parameter.
     */
    private static List<ValidatorError> roleValidationError(String role, GenericError type) {
        return List.of(ValidatorError.validatorErrorBuilder("role", type).parameter("role", role).build());
    }

}
