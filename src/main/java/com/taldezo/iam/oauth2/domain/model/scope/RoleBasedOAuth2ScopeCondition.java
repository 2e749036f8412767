/*
 * Scope condition that allows a scope only when its whole name matches an injected regular
 * expression and the current user holds a role whose name equals the scope name. Roles are
 * collected from every injected role provider for the principal's known identity and are looked up
 * again on each check.
 */
package com.taldezo.iam.oauth2.domain.model.scope;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.flow.shared.domain.model.valueprovider.RoleProvider;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.provider.scope.OAuth2ScopeCondition;
import com.taldezo.iam.oauth2.application.configuration.scope.RoleBasedOAuth2ScopeConditionConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@LogicForConfig(RoleBasedOAuth2ScopeConditionConfig.class)
public final class RoleBasedOAuth2ScopeCondition implements OAuth2ScopeCondition {

    private final Pattern scopeMatcher;
    private final List<RoleProvider> roleProviders;
    private final Provider<PrincipalInfo> userPrincipal;

    @Inject
    public RoleBasedOAuth2ScopeCondition(
            Pattern scopeMatcher,
            Provider<PrincipalInfo> userPrincipal,
            List<RoleProvider> roleProviders) {
        this.scopeMatcher = scopeMatcher;
        this.roleProviders = roleProviders;
        this.userPrincipal = userPrincipal;
    }

    @Override
    public boolean isAllowed(OAuth2Scope scope) {
        // Roles are looked up only when the pattern matches, so a non-matching scope never touches
        // the principal.
        return matches(scope) && hasMatchingRole(scope);
    }

    private boolean hasMatchingRole(OAuth2Scope scope) {
        // The comparison is exact and case-sensitive: with pattern "admin.*", scope "admin:read"
        // passes for role "admin:read" but not for role "admin".
        return roles()
                .stream()
                .map(Role::getRoleName)
                .anyMatch(roleName -> roleName.equals(scope.name()));
    }

    private Set<Role> roles() {
        // Throws NoSuchElementException when the principal has no known identity; an empty
        // provider list gives no roles, so every scope is refused.
        return roleProviders.stream()
                .flatMap(roleProvider -> roleProvider.provideRoles(
                        userPrincipal.get().getKnownIdentity().orElseThrow()).stream())
                .collect(Collectors.toSet());
    }

    private boolean matches(OAuth2Scope scope) {
        return scopeMatcher.matcher(scope.name()).matches();
    }

}
