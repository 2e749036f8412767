/*
 * Supplies one OAuth2 resource entry that lists the user's roles after a client-specific
 * transformation. getResourceResult checks the optional claim condition against the granted
 * scopes, then asks the RoleTransformationProvider for the transformation that belongs to the
 * requesting client. It applies that transformation to the user's role set and formats each
 * resulting role. The identifier, transformation provider and condition are injected as Providers
 * and resolved on each call.
 */
package com.taldezo.iam.oauth2.domain.model.resource;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.PersistentUser;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2ClientId;
import com.taldezo.iam.oauth2.api.domain.model.OAuth2Scope;
import com.taldezo.iam.oauth2.api.domain.model.claims.conditions.ClaimCondition;
import com.taldezo.iam.oauth2.api.domain.service.roles.RoleTransformationProvider;
import com.taldezo.iam.oauth2.application.configuration.resource.OAuth2UserRolesResourceProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;
import java.util.Set;

@LogicForConfig(OAuth2UserRolesResourceProviderConfig.class)
public final class OAuth2UserRolesResourceProvider implements OAuth2ResourceProvider {

    private final Provider<OAuth2ResourceIdentifier> identifier;
    private final Provider<RoleTransformationProvider> roleTransformation;
    private final Provider<Optional<ClaimCondition>> condition;

    @Inject
    public OAuth2UserRolesResourceProvider(
            Provider<OAuth2ResourceIdentifier> identifier,
            Provider<RoleTransformationProvider> roleTransformation,
            Provider<Optional<ClaimCondition>> condition) {

        this.identifier = identifier;
        this.roleTransformation = roleTransformation;
        this.condition = condition;
    }

    @Override
    public Optional<OAuth2ResourceResult> getResourceResult(PersistentUser user, Set<OAuth2Scope> givenScopes,
            OAuth2ClientId clientId) {
        // When a condition is configured and the scopes fail it, no roles are emitted.
        if (condition.get().isPresent() && !condition.get().get().isSatisfied(givenScopes)) {
            return Optional.empty();
        }
        Set<Role> roles = user.getRoles();
        // The transformation is chosen by clientId, so the same user can receive different role
        // lists for different clients.
        var transformation = roleTransformation.get().roleTransformation(clientId);
        // The formatted roles are packed into an Object array; if the transformation returns no
        // roles, the result is still present and carries an empty array.
        Object[] transformedRoles = transformation.apply(roles).stream()
                .map(Role::formatRole)
                .toArray();
        return Optional.of(OAuth2ResourceResult.resourceResult().add(identifier.get(), transformedRoles));
    }
}
