/*
 * Carries a set of roles as a flow attribute scoped to the user session. Merging with a newer
 * attribute keeps the union of both role sets. mapify stores each role as formatted text under
 * "roles" and leaves the key out when the set is empty; demapify parses the text back into roles.
 * deserializeSessionAttribute builds the record from a raw string map instead, through
 * RolesSerializer.
 */
package com.taldezo.iam.authentication.domain.model.password.sessionattributes;

import com.taldezo.iam.base.api.domain.model.mapification.MapifiedValues;
import com.taldezo.iam.base.domain.model.mapification.MapifiedValuesBuilder;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.domain.service.role.RolesSerializer;
import com.taldezo.iam.flow.shared.api.domain.model.session.UserSessionScopedFlowAttribute;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public record PasswordCheckRolesAttribute(Set<Role> roles) implements UserSessionScopedFlowAttribute<PasswordCheckRolesAttribute> {

    private static final String ROLES_KEY = "roles";

    @Override
    public PasswordCheckRolesAttribute mergeWith(final PasswordCheckRolesAttribute newAttribute) {
        // Guava's Sets.union returns a view backed by both sets, not a copy. A role found in both
        // sets appears once, for example {A,B} merged with {B,C} gives {A,B,C}.
        Set<Role> union = Sets.union(roles, newAttribute.roles);
        return new PasswordCheckRolesAttribute(union);
    }

    @Override
    public PasswordCheckRolesAttribute copyAttribute() {
        // The new record holds the same Set instance, so the copy is shallow.
        return new PasswordCheckRolesAttribute(roles);
    }

    public MapifiedValues mapify() {
        // Each role is turned to text with formatRole. putIfNotEmpty writes nothing for an empty
        // set.
        return MapifiedValuesBuilder.mapifiedValues().putIfNotEmpty(ROLES_KEY, roles.stream().map(Role::formatRole).collect(Collectors.toSet())).build();
    }

    public static PasswordCheckRolesAttribute demapify(final MapifiedValues values) {
        // Each stored element is cast to String and parsed with Role.parseRole, the reverse of
        // formatRole in mapify.
        return new PasswordCheckRolesAttribute(values.demapifySimpleSet(ROLES_KEY, r -> Role.parseRole((String) r)));
    }

    public static PasswordCheckRolesAttribute deserializeSessionAttribute(Map<String, String> rawValues) {
        // The raw value under the same key is a single string handed whole to RolesSerializer,
        // unlike demapify, which reads a set of values.
        Set<Role> parsedRoles = RolesSerializer.deserializeRoles(rawValues.get(ROLES_KEY));
        return new PasswordCheckRolesAttribute(parsedRoles);
    }
}
