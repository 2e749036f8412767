/*
 * Drops from a role set every role whose formatted form fully matches any of the injected regular
 * expressions, and keeps all other roles in a new set.
 */
package com.taldezo.iam.common.domain.model.role;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.role.RoleTransformation;
import com.taldezo.iam.common.application.configuration.role.DeleteRoleTransformationConfig;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@LogicForConfig(DeleteRoleTransformationConfig.class)
public final class DeleteRoleTransformation implements RoleTransformation {
    private final List<Pattern> deletePatterns;

    @Inject
    public DeleteRoleTransformation(List<Pattern> deletePatterns) {
        this.deletePatterns = deletePatterns;
    }

    @Override
    public Set<Role> apply(Set<Role> before) {
        return before.stream().filter(this::filterRole).collect(Collectors.toSet());
    }

    /**
     * True when no pattern matches the whole formatRole string, because matches() is used and not
     * find(). A pattern abc deletes a role formatted as abc but not one formatted as xabc, and an
     * empty pattern list keeps every role.
     */
    private boolean filterRole(Role role) {
        return deletePatterns.stream()
                             .noneMatch(pattern -> pattern.matcher(role.formatRole()).matches());
    }
}
