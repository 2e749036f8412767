/*
 * Returns the role set of the User injected at construction and ignores the UserIdentity argument.
 * The result therefore reflects the injected user, not whichever identity a caller passes in.
 */
package com.taldezo.iam.login.domain.model.idpropagation;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.flow.shared.domain.model.valueprovider.RoleProvider;
import com.taldezo.iam.login.application.configuration.targetapp.UserRolesProviderConfig;

import jakarta.inject.Inject;

import java.util.Set;

/**
 * Provides the roles of the injected user.
 */
@LogicForConfig(UserRolesProviderConfig.class)
public final class UserRoleProvider implements RoleProvider {

    private final User user;

    @Inject
    public UserRoleProvider(User user) {
        this.user = user;
    }

    @Override
    public Set<Role> provideRoles(UserIdentity userId) {
        // Returned as obtained from the user, with no filtering or copying in this method.
        return user.getRoles();
    }
}
