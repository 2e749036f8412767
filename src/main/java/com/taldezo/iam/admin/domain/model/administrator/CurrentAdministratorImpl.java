/*
 * Answers identity, role and permission questions about the administrator behind the current
 * operation, reading from an optional authentee. Role checks and context lookups return false or
 * empty when no user is logged in, while the name and role getters need a logged-in user. Checks
 * between administrators are delegated to PeparRoles with the current roles.
 */
package com.taldezo.iam.admin.domain.model.administrator;

import com.taldezo.iam.admin.domain.model.administrator.permissions.AdministratorPermissions;
import com.taldezo.iam.common.api.domain.model.authentication.Authentee;
import com.taldezo.iam.common.api.domain.model.contextdata.ContextDataItem;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.google.common.collect.Iterables;

import lombok.AllArgsConstructor;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@AllArgsConstructor
public class CurrentAdministratorImpl implements ExtendedCurrentAdministrator {

    /** Only empty if no user was logged in. */
    private final Optional<Authentee> authentee;

    private final AdministratorPermissions permissions;
    private final PeparRoles peparRoles;

    @Override
    public boolean hasAnyRoleOf(Iterable<String> roles) {
        // Without a logged-in user the answer is false, even for a null or empty role list.
        if (authentee.isEmpty()) {
            return false;
        }
        // A null or empty list places no restriction, so any logged-in user passes.
        if (roles == null) {
            return true;
        }
        if (Iterables.isEmpty(roles)) {
            return true;
        }

        for (String role : roles) {
            // Each name is parsed to a Role and the first match returns true; for ["a","b"] with
            // only b held, the second pass succeeds.
            if (authentee.get().hasRole(Role.parseRole(role))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getName() {
        // Requires a logged-in user: on an empty authentee get() throws NoSuchElementException,
        // and the same holds for getProvidedName and getRoles.
        return authentee.get().userIdentity().id().getValue();
    }

    @Override
    public String getProvidedName() {
        return authentee.get().userIdentity().providedUsername().getValue();
    }

    @Override
    public List<String> getRoles() {
        return authentee.get().roles().stream().map(Role::getRoleName).collect(Collectors.toList());
    }

    @Override
    public Optional<Object> contextData(String key) {
        // We return an empty value when no data is available in the authentee's context
        return authentee.map(Authentee::contextData).flatMap(cd -> cd.find(key)).map(ContextDataItem::getValue);
    }

    @Override
    public AdministratorPermissions permissions() {
        return permissions;
    }

    @Override
    public boolean hasPermissionFor(Administrator other) {
        return peparRoles.hasPermissionFor(currentAdministratorRoles(), other);
    }

    @Override
    public boolean hasPrivilegeEscalation() {
        return peparRoles.hasAnyRoleOf(currentAdministratorRoles());
    }

    private Set<Role> currentAdministratorRoles() {
        return authentee.map(Authentee::roles).orElse(Collections.emptySet());
    }
}
