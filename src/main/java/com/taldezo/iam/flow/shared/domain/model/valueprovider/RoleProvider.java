/*
 * Declares a source of roles for a given user identity, bound to RoleProviderConfig.
 */
package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.RoleProviderConfig;

import java.util.Set;

@LogicForConfig(RoleProviderConfig.class)
public interface RoleProvider {

    /**
     * Implementations return the roles found for the identity passed in.
     */
    Set<Role> provideRoles(UserIdentity userId);
}
