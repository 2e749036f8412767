/*
 * Plugin configuration with no properties that selects all of the user's roles loaded from
 * persistence as the role source.
 */
package com.taldezo.iam.login.application.configuration.targetapp;

import com.taldezo.iam.flow.shared.application.configuration.valueprovider.RoleProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * Having no fields, the builder can only produce an empty instance.
 */
@Plugin(
		displayName = "All User Roles",
		description = "Provides all roles from the user. Note that this includes only roles loaded from the persistency.")
@Builder
@NoArgsConstructor
public class UserRolesProviderConfig implements RoleProviderConfig {
}
