/*
 * Keeps only the roles whose formatted form fully matches at least one injected regular expression
 * and drops all others, which is the delete transformation with the test inverted.
 */
package com.taldezo.iam.common.domain.model.role;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.role.RoleTransformation;
import com.taldezo.iam.common.application.configuration.role.KeepRoleTransformationConfig;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@LogicForConfig(KeepRoleTransformationConfig.class)
public final class KeepRoleTransformation implements RoleTransformation {
    private final List<Pattern> keepPatterns;

    @Inject
    public KeepRoleTransformation(List<Pattern> keepPatterns) {
        this.keepPatterns = keepPatterns;
    }

    @Override
    public Set<Role> apply(Set<Role> before) {
        return before.stream().filter(this::filterRole).collect(Collectors.toSet());
    }

    /**
     * anyMatch over an empty pattern list is false, so with no patterns every role is dropped.
     * matches() requires the whole formatted string to fit a pattern.
     */
    private boolean filterRole(Role role) {
        return keepPatterns.stream()
                           .anyMatch(pattern -> pattern.matcher(role.formatRole()).matches());
    }
}
