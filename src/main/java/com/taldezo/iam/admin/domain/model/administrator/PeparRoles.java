/*
 * Decides whether one administrator may manage another, given a configured set of PEPAR role
 * names; an empty set allows everything.
 */
package com.taldezo.iam.admin.domain.model.administrator;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.domain.model.role.RoleCombination;

import java.util.Set;

/**
 * Manages the roles resulting from the PEPAR functionality.
 */
public final class PeparRoles {

    private final RoleCombination pepar;

    private PeparRoles(String... roles) {
        this.pepar = RoleCombination.roleCombination(roles);
    }

    public static PeparRoles of(Set<String> peparRoles) {
        return new PeparRoles(peparRoles.toArray(String[]::new));
    }

    public static PeparRoles noRestrictions() {
        return new PeparRoles();
    }

    public boolean hasPermissionFor(Set<Role> current, Administrator other) {

        if (!pepar.hasRoles()) {
            return true;
        }
        // A target holding none of the PEPAR roles can be managed by anyone.
        if (!pepar.containsAtLeastOne(other.roles().getAll())) {
            return true;
        }

        // Otherwise the current administrator must hold one too; with PEPAR {A,B}, a target
        // holding A and a current administrator holding only C, the answer is false.
        return pepar.containsAtLeastOne(current);
    }

    public boolean hasAnyRoleOf(Set<Role> roles) {
        return pepar.containsAtLeastOne(roles);
    }
}
