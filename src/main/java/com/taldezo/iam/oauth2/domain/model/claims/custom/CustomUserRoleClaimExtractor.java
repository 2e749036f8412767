/*
 * Builds an array claim holding the user's roles after a per-client transformation. extract
 * applies the optional scope condition and looks up a transformation for the token's client id. It
 * applies that transformation to the user's role set and formats each resulting role as a string.
 * The strings are wrapped as claim values inside an anonymous Claim named with the configured
 * claim name.
 */
package com.taldezo.iam.oauth2.domain.model.claims.custom;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.claims.Claim;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.common.domain.model.claims.ClaimArray;
import com.taldezo.iam.common.domain.model.claims.StringClaimValue;
import com.taldezo.iam.oauth2.api.domain.model.claims.OAuth2TokenClaimData;
import com.taldezo.iam.oauth2.api.domain.model.claims.UserClaimExtractor;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.api.domain.service.roles.RoleTransformationProvider;
import com.taldezo.iam.oauth2.application.configuration.claims.CustomUserRoleClaimConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Provides a user claim with a configured name and the user's transformed roles.
 */
@LogicForConfig(CustomUserRoleClaimConfig.class)
public final class CustomUserRoleClaimExtractor implements UserClaimExtractor<Claim<ClaimArray>> {

    private final Provider<String> claimName;
    private final Provider<Optional<ClaimCondition>> condition;
    private final Provider<RoleTransformationProvider> roleTransformationProvider;

    @Inject
    public CustomUserRoleClaimExtractor(Provider<String> claimName,
                                        Provider<Optional<ClaimCondition>> condition,
                                        Provider<RoleTransformationProvider> roleTransformationProvider) {
        this.claimName = claimName;
        this.condition = condition;
        this.roleTransformationProvider = roleTransformationProvider;
    }

    @Override
    public Optional<Claim<ClaimArray>> extract(PersistentUser persistentUser, OAuth2TokenClaimData tokenClaimData) {
        if (condition.get().isPresent() && !condition.get().get().isSatisfied(tokenClaimData.getScopes())) {
            return Optional.empty();
        }
        // The transformation is chosen by client id, so the same user can get different role lists
        // in tokens issued to different clients.
        Set<Role> roles = persistentUser.getRoles();
        String[] transformedRoles = roleTransformationProvider
                .get()
                .roleTransformation(tokenClaimData.getClientId())
                .apply(roles)
                .stream()
                .map(Role::formatRole).toArray(String[]::new);
        // The claim is returned whenever the condition passes. If the transformation yields no
        // roles, the claim carries an empty array. Value order follows the iteration order of the
        // collection the transformation returns.
        return Optional.of(rolesArrayClaim(
                Arrays.stream(transformedRoles)
                        .map(StringClaimValue::stringClaimValue)
                        .collect(Collectors.toList())));
    }

    public Optional<String> claimName() {
        return Optional.of(claimName.get());
    }


    /**
     * The anonymous claim resolves its name through the provider each time name() is called.
     * value() builds a new ClaimArray from the captured role collection on every call.
     */
    private Claim<ClaimArray> rolesArrayClaim(final Collection<StringClaimValue> roles) {
        return new Claim<ClaimArray>() {
            @Override
            public String name() {
                return claimName.get();
            }

            @Override
            public ClaimArray value() {
                return ClaimArray.claimArray(roles);
            }
        };
    }

}
