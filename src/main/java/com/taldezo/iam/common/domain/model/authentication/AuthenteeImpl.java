/*
 * Immutable value for an authenticated user, holding an identity, a role set and context data; the
 * roles are exposed read-only and role checks compare by name.
 */
package com.taldezo.iam.common.domain.model.authentication;

import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextData;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;

import java.util.Collections;
import java.util.Set;

public record AuthenteeImpl(UserIdentity userIdentity, Set<Role> roles, ContextData contextData) implements Authentee {

    public AuthenteeImpl(UserIdentity userIdentity, Set<Role> roles, ContextData contextData) {
        this.userIdentity = userIdentity;
        // A null set fails here; otherwise the passed set is wrapped as a read-only view, so
        // roles() cannot modify it.
        this.roles = Collections.unmodifiableSet(roles);
        this.contextData = contextData;
    }

    @Override
    public boolean hasRole(Role role) {
        // Matches through hasSameName rather than equals, so a different Role instance with the
        // same name counts as held.
        return roles.stream().anyMatch(role::hasSameName);
    }
}
