/*
 * Adds a fixed, injected set of roles to whatever role set it is given. LogicForConfig marks it as
 * the logic for AddRoleTransformationConfig.
 */
package com.taldezo.iam.common.domain.model.role;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.role.RoleTransformation;
import com.taldezo.iam.common.application.configuration.role.AddRoleTransformationConfig;

import jakarta.inject.Inject;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@LogicForConfig(AddRoleTransformationConfig.class)
public final class AddRoleTransformation implements RoleTransformation {
    private final Set<Role> newRoles;

    @Inject
    public AddRoleTransformation(Set<Role> newRoles) {
        this.newRoles = newRoles;
    }

    @Override
    public Set<Role> apply(Set<Role> before) {
        // Builds a new set as the union of both sets and leaves the input untouched, so {a,b} plus
        // {b,c} gives {a,b,c}. Duplicates collapse by Role equality.
        return Stream.concat(before.stream(), newRoles.stream()).collect(Collectors.toSet());
    }
}
