package com.taldezo.iam.core.misc.impl.authen;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Holds statically configured information about users, as used by the {@link
 * ConfigurationBasedAuthenticator}.
 */

@Plugin(
        description = "Basic information for statically configured users. " +
                "Only username, password and roles are stored for these users."
)
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class ConfiguredUserData {
    /**
     * The username of the user.
     */
    @StringProperty(
            description = "The name of the authenticated user.",
            optional = false,
            exampleValues = {"admin", "joe"},
            minLength = 3
    )
    private String username;

    /**
     * The password of the user.
     */
    @StringProperty(
            description = "Password for the user.",
            isSensitive = true,
            optional = false
    )
    private String password;

    /**
     * The roles of the user.
     */

    @StringListProperty(
            description = "Roles granted to the authenticated user.",
            optional = true,
            exampleElements = {"user", "admin", "manager"}
    )
    private List<String> roles;
}
