/*
 * Publishes the known user's roles as a value map. Roles are gathered from every injected
 * RoleProvider and offered in four forms: two joined strings and two sorted lists. The joined
 * strings run each entry through the injected encoders and join with the configured separator; the
 * lists are sorted but not encoded. With no known identity, or no roles at all, the map is empty.
 */
package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.encoder.StringEncoder;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.user.UserIdentity;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.RolesProviderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

@LogicForConfig(RolesProviderConfig.class)
public final class RolesProvider implements ValueMapProvider {

    private final List<RoleProvider> roleProviders;
    private final List<StringEncoder> encoders;
    private final RolesProviderConfig config;
    private final Provider<PrincipalInfo> user;

    @Inject
    public RolesProvider(List<RoleProvider> roleProviders, List<StringEncoder> encoders, RolesProviderConfig config,
            Provider<PrincipalInfo> user) {
        this.roleProviders = roleProviders;
        this.encoders = encoders;
        this.config = config;
        this.user = user;
    }

    @Override
    public Map<String, Object> provideValueMap() {
        // An anonymous user gets an empty map and no role provider is asked.
        final Optional<UserIdentity> identity = user.get().getKnownIdentity();

        if (identity.isEmpty()) {
            return Collections.emptyMap();
        }

        // Roles from all providers are concatenated in provider order into a list, so a role
        // returned by two providers appears twice.
        final List<Role> rolesList = roleProviders.stream()
                .flatMap(provider -> provider.provideRoles(identity.get()).stream())
                .collect(Collectors.toList());

        // Returning an empty map here means the keys are absent, rather than present with empty
        // strings or empty lists.
        if (rolesList.isEmpty()) {
            return Collections.emptyMap();
        }

        // With roles b and a and separator ",", roles becomes "a,b" after encoding and sorting.
        final String roles = joinToString(rolesList, Role::formatRole);
        final String roleNames = joinToString(rolesList, Role::getRoleName);
        final List<String> formatedRoles = rolesList.stream().map(Role::formatRole).sorted().toList();
        final List<String> namedRoles = rolesList.stream().map(Role::getRoleName).sorted().toList();

        return Map.of("roles", roles, "role-names", roleNames, "roles-list", formatedRoles, "role-names-list",
                namedRoles);
    }

    /**
     * Sorting happens after encoding, so the order follows the encoded strings.
     */
    private String joinToString(List<Role> rolesList, Function<Role, String> toString) {
        return rolesList.stream()
                .map(role -> encodeValue(toString.apply(role)))
                .sorted()
                .collect(Collectors.joining(config.getSeparator()));
    }

    /**
     * Encoders run in list order, each on the previous output; an empty list returns the value
     * unchanged.
     */
    private String encodeValue(String value) {
        var encoded = value;
        for (final StringEncoder encoder : encoders) {
            encoded = encoder.encodeString(encoded);
        }

        return encoded;
    }
}
