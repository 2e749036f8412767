/*
 * Grants exactly one role when a configured tag is present in the current flow, and an empty set
 * otherwise. The user identity is not used. The current tags are fetched through a Provider on
 * each call, so the check reflects the flow state at that moment.
 */
package com.taldezo.iam.login.domain.model.idpropagation;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.flow.api.domain.model.tag.CurrentFlowTags;
import com.taldezo.iam.flow.shared.domain.model.valueprovider.RoleProvider;
import com.taldezo.iam.login.application.configuration.targetapp.TagBasedRoleProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.Set;

@LogicForConfig(TagBasedRoleProviderConfig.class)
public class TagBasedRoleProvider implements RoleProvider {

    private final TagBasedRoleProviderConfig config;
    private final Provider<CurrentFlowTags> currentTags;

    @Inject
    public TagBasedRoleProvider(TagBasedRoleProviderConfig config, Provider<CurrentFlowTags> currentTags) {
        this.config = config;
        this.currentTags = currentTags;
    }

    @Override
    public Set<Role> provideRoles(UserIdentity userId) {
        // verify tag
        if (currentTags.get().checkTagPresent(config.getTagName())) {
            // The role name comes from roleName and is turned into a Role by Role.parseRole.
            return Set.of(Role.parseRole(roleName()));
        }
        return Collections.emptySet();
    }

    private String roleName() {
        // Falls back to the tag's own name when no role name is configured. For example, tag X
        // with no role name grants a role parsed from "X".
        return config.getRoleName().orElse(config.getTagName().name());
    }
}
