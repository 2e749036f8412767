/*
 * Defines the default scope rule: a scope is accepted only when its name equals the name of one of
 * the current user's roles or one of the current flow's tags. The logic is bound to
 * OAuth2DefaultScopesSettingsConfig, and both inputs are injected.
 */
package com.taldezo.iam.oauth2.domain.model.codegrant;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.flow.api.domain.model.tag.CurrentFlowTags;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.oauth2.api.domain.model.provider.scope.OAuth2ScopeCondition;
import com.taldezo.iam.oauth2.application.configuration.OAuth2DefaultScopesSettingsConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@LogicForConfig(OAuth2DefaultScopesSettingsConfig.class)
public final class OAuth2DefaultScopesSettings implements OAuth2ScopesSettings {

    /**
     * A Provider is injected rather than the tags themselves, so each evaluation reads the tags
     * present at that moment.
     */
    private final Provider<CurrentFlowTags> currentTags;
    private final User user;

    @Inject
    public OAuth2DefaultScopesSettings(Provider<CurrentFlowTags> currentTags, User user) {
        this.currentTags = currentTags;
        this.user = user;
    }

    @Override
    public List<OAuth2ScopeCondition> scopeConditions() {
        // Returns a single condition that rebuilds the role and tag set each time it is evaluated.
        // For example, with role "admin" and tag "mfa", the scope "admin" passes and "billing"
        // fails.
        return List.of(scope -> rolesAndTags().contains(scope.name()));
    }

    private Set<String> rolesAndTags() {
        // Roles and tags share one namespace here, so a tag and a role with the same name are
        // indistinguishable.
        return Stream.concat(tagsStream(), rolesStream())
                .collect(Collectors.toSet());
    }

    private Stream<String> rolesStream() {
        return user.getRoles().stream().map(Role::getRoleName);
    }

    private Stream<String> tagsStream() {
        return currentTags.get().getCurrentTagNames().stream().map(TagName::name);
    }
}
