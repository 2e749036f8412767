/*
 * Converts a set of roles to and from one comma-separated string, URL-encoding each role on the
 * way out and URL-decoding each entry before parsing on the way in; serializing sorts by the
 * formatted role first, giving a predictable order.
 */
package com.taldezo.iam.common.domain.service.role;

import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.common.api.domain.model.role.Role;

import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class RolesSerializer {
    private static final String LIST_SEPARATOR = ",";

    public static Set<Role> deserializeRoles(@Nullable String rawRoles) {
        // Null, empty or whitespace-only input yields an empty immutable set instead of being
        // split.
        if (StringUtils.isBlank(rawRoles)) {
            return Set.of();
        }
        return decodeRoles(rawRoles);
    }

    /**
     * An empty set serializes to an empty string, which deserializeRoles turns back into an empty
     * set; a null set throws on stream().
     */
    public static String serializeRoles(Set<Role> roles) {
        return roles.stream()
                .sorted(Comparator.comparing(Role::formatRole))
                .map(RolesSerializer::encodeRole)
                .collect(Collectors.joining(LIST_SEPARATOR));
    }

    private static Set<Role> decodeRoles(String rolesString) {
        return Arrays.stream(rolesString.split(LIST_SEPARATOR))
                .map(RolesSerializer::decodeRole)
                .collect(Collectors.toUnmodifiableSet());
    }

    private static Role decodeRole(String role) {
        return Role.parseRole(UrlUtils.urlDecode(role));
    }

    private static String encodeRole(Role role) {
        return UrlUtils.urlEncodeUrlParameter(role.toString());
    }

    private RolesSerializer() {
        // utility class
    }
}
