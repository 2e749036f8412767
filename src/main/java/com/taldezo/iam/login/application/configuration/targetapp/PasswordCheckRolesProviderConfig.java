/*
 * A role provider config with no properties, whose selection alone asks for the roles gathered
 * during password checks. With no fields, Lombok gives it a no-args constructor and an empty
 * builder.
 */
package com.taldezo.iam.login.application.configuration.targetapp;

import com.taldezo.iam.flow.shared.application.configuration.valueprovider.RoleProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
        description = "Provides all roles that have been obtained during password checks (e.g. from RADIUS).",
        displayName = "Roles from Password Check"
)
@Builder
@NoArgsConstructor
public final class PasswordCheckRolesProviderConfig implements RoleProviderConfig {

}
