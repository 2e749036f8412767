/*
 * Represents an authenticated user as a name, an insertion-ordered set of role names and a mutable
 * map of context data. Instances come from a name and roles, or from a PersistentUser by
 * formatting each role and copying its context data. Roles and context data from another Authentee
 * can be merged in later: roles by set union, context data keeping keys already present. Equality
 * and hash code cover all three parts, while toString shows only the name and roles.
 */
package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * The AuthenteeImpl carries information about a user: name, granted roles and context data.
 */
public final class AuthenteeImpl implements Authentee {
    /**
     * Not final because setName can replace it, but it stays non-null: the constructors and
     * setName both reject null.
     */
    private String name;
    // keeps the roles in insertion order
    private final Set<String> grantedRoleNames;
    /**
     * A HashMap, so values may be null; addValueToContextData rejects null keys, and
     * getContextDataContainer hands out this same map.
     */
    private final Map<String, Object> contextDataContainer = new HashMap<>();

    public AuthenteeImpl(final String name, final Collection<String> roleNames) {
        Preconditions.checkArgument(name != null, "name null");
        Preconditions.checkArgument(roleNames != null, "roleNames null");

        this.name = name;
        // Copies the roles into a new LinkedHashSet, so later changes to the caller's collection
        // don't reach this object and duplicates collapse, e.g. ["admin","user","admin"] becomes
        // [admin, user].
        this.grantedRoleNames = new LinkedHashSet<>(roleNames);
    }

    /**
     * New authentee with no roles. You can add roles later
     */
    public AuthenteeImpl(final String name) {
        this(name, Collections.emptyList());
    }

    public AuthenteeImpl(final String name, @Nullable final String[] roleNames) {
        // A null array is treated as no roles rather than rejected.
        this(name, roleNames != null ? Lists.newArrayList(roleNames) : Collections.emptyList());
    }

    /**
     * @param user the user. Non-null.
     */
    public static Authentee authenteeFromPersistentUser(final PersistentUser user) {
        // Each role is turned into its string name by Role.formatRole before being stored.
        AuthenteeImpl authentee = new AuthenteeImpl(user.getName(), user.getRoles().stream()
            .map(Role::formatRole)
            .collect(Collectors.toList()));

        // Copies each context entry through addValueToContextData, so a null key in the user's
        // data raises NullPointerException.
        user.getContextData().forEach(authentee::addValueToContextData);
        return authentee;
    }

    /*
     * -------------------------------------------------------------------------
     * Authentee
     */

    @Override
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = Objects.requireNonNull(name, "name null");
    }

    @Override
    public String[] getGrantedRoleNames() {
        // Returns a fresh array in insertion order; changing it does not change the stored roles.
        return grantedRoleNames.toArray(String[]::new);
    }

    @Override
    public boolean hasRole(final String roleName) {
        return grantedRoleNames.contains(roleName);
    }

    @Override
    public void addGrantedRoleName(final String roleName) {
        // Adding a name that is already present leaves both the set and its order unchanged.
        this.grantedRoleNames.add(Objects.requireNonNull(roleName, "role name null"));
    }

    @Override
    public boolean removeRole(final String roleName) {
        return grantedRoleNames.remove(roleName);
    }

    @Override
    public Map<String, Object> getContextDataContainer() {
        // Returns the live map, not a copy, so callers that put or remove entries change this
        // authentee, including its equality and hash code.
        return contextDataContainer;
    }

    /**
     * Adds a single value to the context data.
     *
     * @param key   the key
     * @param value the value
     */
    public void addValueToContextData(final String key, final Object value) {
        Objects.requireNonNull(key, "key is null");

        contextDataContainer.put(key, value);
    }

    @Override
    public void addGrantedRolesFromOtherAuthentee(final Authentee other) {
        for (String role : other.getGrantedRoleNames()) {
            addGrantedRoleName(role);
        }
    }

    @Override
    public void addContextDataFromOtherAuthentee(final Authentee other) {
        if (other == null) {
            return;
        }

        for (Map.Entry<String, Object> e : other.getContextDataContainer().entrySet()) {
            // Existing keys keep their value: if both objects hold "lang", this object's value
            // stays and the other one's is dropped.
            if (!this.getContextDataContainer().containsKey(e.getKey())) { // first in wins
                this.getContextDataContainer().put(e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("username", getName())
            .append("grantedRoles", getGrantedRoleNames())
            .toString();
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof AuthenteeImpl other)) {
            return false;
        }
        final Object this$name = this.name;
        final Object other$name = other.name;
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) {
            return false;
        }
        final Object this$grantedRoleNames = this.grantedRoleNames;
        final Object other$grantedRoleNames = other.grantedRoleNames;
        if (this$grantedRoleNames == null ? other$grantedRoleNames != null : !this$grantedRoleNames.equals(other$grantedRoleNames)) {
            return false;
        }
        final Object this$contextDataContainer = this.contextDataContainer;
        final Object other$contextDataContainer = other.contextDataContainer;
        if (this$contextDataContainer == null ? other$contextDataContainer != null : !this$contextDataContainer.equals(other$contextDataContainer)) {
            return false;
        }
        return true;
    }

    @Override
    @SuppressFBWarnings(justification = "generated code")
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $name = this.name;
        // Folds the fields with multiplier 59, using 43 for a null field: result = ((1*59 +
        // h(name))*59 + h(roles))*59 + h(context).
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $grantedRoleNames = this.grantedRoleNames;
        result = result * PRIME + ($grantedRoleNames == null ? 43 : $grantedRoleNames.hashCode());
        final Object $contextDataContainer = this.contextDataContainer;
        result = result * PRIME + ($contextDataContainer == null ? 43 : $contextDataContainer.hashCode());
        return result;
    }
}
