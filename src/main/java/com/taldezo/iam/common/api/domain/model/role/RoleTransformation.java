package com.taldezo.iam.common.api.domain.model.role;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.application.configuration.role.RoleTransformationConfig;

import java.util.Set;

/**
 * Modifies a role set
 */
@FunctionalInterface
@LogicForConfig(RoleTransformationConfig.class)
public interface RoleTransformation {

    /**
     * Modifies a role set.
     *
     * @param roles the roles to transform
     * @return a transformed role set based on the parameter
     */
    Set<Role> apply(Set<Role> roles);

    /**
     * @param after the other role transformation
     * @return a role transformation that will apply this transformation followed by the given incoming parameter
     */
    default RoleTransformation andThen(RoleTransformation after) {
        // This transformation runs first and its result is passed to after.
        return roles -> after.apply(apply(roles));
    }

    /**
     * @return a role transformation that returns the input roles unchanged (identity function)
     */
    static RoleTransformation identity() {
        // Returns the same set instance, not a copy.
        return roles -> roles;
    }
}
