/*
 * Value object for a set of roles treated as one combination. It is built from a comma-separated
 * string or from string varargs and answers set questions through containment, intersection and
 * difference. Lombok's @Data derives equals and hashCode from the role set, so combinations with
 * the same roles compare equal and can be looked up in sets by content.
 */
package com.taldezo.iam.common.domain.model.role;

import static lombok.AccessLevel.PACKAGE;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Set;

import lombok.Data;
import lombok.Getter;

@Data
public final class RoleCombination {
    @VisibleForTesting
    @Getter(PACKAGE)
    private final Set<Role> roles;

    public static RoleCombination roleCombination(String commaSeparatedString) {
        // Splits on commas, trims each piece and drops empty pieces, so " a, ,b " yields [a, b]
        // before parsing.
        Iterable<String> roles = Splitter.on(',').trimResults().omitEmptyStrings().split(commaSeparatedString);
        return roleCombination(Iterables.toArray(roles, String.class));
    }

    public static RoleCombination roleCombination(String... roles) {
        return new RoleCombination(RolesUtil.rolesFrom(roles));
    }

    public String asCommaSeparatedString() {
        return RolesUtil.rolesToCommaSeparatedString(roles);
    }

    public boolean containsAll(Set<Role> rolesToFind) {
        return roles.containsAll(rolesToFind);
    }

    /**
     * True when this combination holds a role outside rolesToFind. For example, combination {a,b}
     * against {a,b,c} gives false, which Roles.hasAllOf turns into "all held".
     */
    public boolean hasAdditionalRoles(Set<Role> rolesToFind) {
        return !Sets.difference(roles, rolesToFind).isEmpty();
    }

    /**
     * True as soon as the two sets share one role, and false for an empty combination.
     */
    public boolean containsAtLeastOne(Set<Role> rolesToFind) {
        return !Sets.intersection(roles, rolesToFind).isEmpty();
    }

    public boolean contains(Role role) {
        return roles.contains(role);
    }

    public boolean isSingleRole() {
        return roles.size() == 1;
    }

    public boolean hasRoles() {
        return !roles.isEmpty();
    }

    @SuppressFBWarnings(justification = "generated code")
    public RoleCombination(Set<Role> roles) {
        this.roles = roles;
    }
}
