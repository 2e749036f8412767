/*
 * Chains a list of role transformations into a single one by folding them with andThen, starting
 * from RoleTransformation.identity(). An empty list therefore leaves only the identity
 * transformation to run.
 */
package com.taldezo.iam.common.domain.model.role;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.role.RoleTransformation;

import java.util.List;
import java.util.Set;

/**
 * Combination of multiple role transformations.
 */
public final class CompositeRoleTransformation implements RoleTransformation {
    private final List<RoleTransformation> roleTransformations;

    public CompositeRoleTransformation(List<RoleTransformation> roleTransformations) {
        this.roleTransformations = roleTransformations;
    }

    @Override
    public Set<Role> apply(Set<Role> before) {
        // The fold is rebuilt on every call rather than cached. A list [t1, t2] becomes
        // identity.andThen(t1).andThen(t2).
        RoleTransformation roleTransformation = roleTransformations.stream()
                                                                   .reduce(RoleTransformation.identity(), RoleTransformation::andThen);
        return roleTransformation.apply(before);
    }
}
