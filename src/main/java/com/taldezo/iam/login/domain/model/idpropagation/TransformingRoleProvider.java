/*
 * Unions the roles of a fixed list of providers into one set. It then passes that set through each
 * configured RoleTransformation in list order, and each step receives the previous step's output.
 * The provider list is injected directly, not fetched through a Provider on each call.
 */
package com.taldezo.iam.login.domain.model.idpropagation;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.role.RoleTransformation;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.flow.shared.domain.model.valueprovider.RoleProvider;
import com.taldezo.iam.login.application.configuration.targetapp.TransformingRoleProviderConfig;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@LogicForConfig(TransformingRoleProviderConfig.class)
public class TransformingRoleProvider implements RoleProvider {

    private final List<RoleProvider> roleProviders;
    private final List<RoleTransformation> roleTransformations;

    @Inject
    public TransformingRoleProvider(List<RoleProvider> roleProviders, List<RoleTransformation> roleTransformations) {
        this.roleProviders = roleProviders;
        this.roleTransformations = roleTransformations;
    }

    @Override
    public Set<Role> provideRoles(UserIdentity userId) {
        Set<Role> roles = roleProviders.stream()
                                       .flatMap(p -> p.provideRoles(userId).stream())
                                       .collect(Collectors.toSet());
        // Transformations compose, so reordering them can change the result. With none configured,
        // the plain union is returned.
        for (RoleTransformation transformation : roleTransformations) {
            roles = transformation.apply(roles);
        }
        return roles;
    }
}
