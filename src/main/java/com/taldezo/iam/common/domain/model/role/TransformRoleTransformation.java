/*
 * Rewrites roles using one regular expression and one replacement string. A role whose formatted
 * form fully matches the pattern is replaced by the role parsed from the rewritten text, and any
 * other role passes through unchanged.
 */
package com.taldezo.iam.common.domain.model.role;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.role.RoleTransformation;
import com.taldezo.iam.common.application.configuration.role.TransformRoleTransformationConfig;

import jakarta.inject.Inject;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@LogicForConfig(TransformRoleTransformationConfig.class)
public final class TransformRoleTransformation implements RoleTransformation {
    private final Pattern pattern;
    private final String replacement;

    @Inject
    public TransformRoleTransformation(Pattern pattern, String replacement) {
        this.pattern = pattern;
        this.replacement = replacement;
    }

    @Override
    public Set<Role> apply(Set<Role> before) {
        // Collecting into a set merges roles rewritten to the same result, so the output can be
        // smaller than the input.
        return before.stream().map(this::transformRole).collect(Collectors.toSet());
    }

    private Role transformRole(Role role) {
        Matcher matcher = pattern.matcher(role.formatRole());
        if (matcher.matches()) {
            // replaceFirst resets the matcher and substitutes the first match, filling $1-style
            // references from the captured groups. For example, pattern (.*)_old with replacement
            // $1_new turns x_old into x_new.
            String name = matcher.replaceFirst(replacement);
            return Role.parseRole(name);
        } else {
            return role;
        }
    }
}
