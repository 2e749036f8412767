/*
 * Decides whether an authenticated user may use a one-shot target application. It compares the
 * application's required role names with the user's granted roles after passing each granted role
 * through the application's role transformation. Access is granted when no roles are required or
 * when at least one required role shares a name with a transformed granted role. The same
 * configuration also supplies the user trail log flag.
 */
package com.taldezo.iam.login.app.misc.configuration.oneshot.impl;

import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.domain.model.role.RolesUtil;
import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.login.app.misc.configuration.oneshot.OneShotTargetApplicationConfig;
import com.taldezo.iam.login.app.misc.oneshot.AirlockOneShotAccessChecker;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class TargetApplicationBasedAirlockAuthorizator implements AirlockOneShotAccessChecker {

    private final OneShotTargetApplicationConfig targetApp;

    public TargetApplicationBasedAirlockAuthorizator(OneShotTargetApplicationConfig targetApp) {
        this.targetApp = Preconditions.checkNotNull(targetApp);
    }

    @Override
    public boolean hasAccess(Authentee authentee) {
        // A null or empty required-role collection means any authenticated user is allowed.
        if (CollectionUtils.isEmpty(targetApp.getRequiredRoles())) {
            return true; // no special role required
        }

        Set<String> requiredRoles = Sets.newHashSet(targetApp.getRequiredRoles());
        // Only granted roles are transformed; required roles are compared as configured. Granted
        // roles that transform to the same name collapse into one set entry.
        Set<String> grantedRoles = transform(Sets.newHashSet(authentee.getGrantedRoleNames()));

        // A single name match is enough, because the common-role set is only tested for emptiness.
        return !getCommonRoles(RolesUtil.rolesFrom(requiredRoles), RolesUtil.rolesFrom(grantedRoles)).isEmpty();
    }

    private Set<String> transform(Set<String> originals) {
        final Set<String> transformed = Sets.newHashSet();
        for (String original : originals) {
            transformed.add(targetApp.transformRole(original));
        }
        return transformed;
    }

    @Override
    public boolean isUserTrailLogEnabled() {
        return targetApp.isEnableUserTrailLog();
    }

    /**
     * Every pair is compared, so cost grows with the product of both sizes; a role from the first
     * collection is added once even if several in the second match it.
     */
    private static Set<Role> getCommonRoles(Collection<Role> roles, Collection<Role> otherRoles) {
        Set<Role> rolesInCommon = Sets.newHashSet();
        for (Role role : roles) {
            for (Role otherRole : otherRoles) {
                if (otherRole.hasSameName(role)) {
                    rolesInCommon.add(role);
                }
            }
        }
        return rolesInCommon;
    }
}
