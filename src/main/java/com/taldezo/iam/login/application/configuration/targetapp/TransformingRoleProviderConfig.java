/*
 * Plugin configuration that pairs one or more role provider configurations with an ordered list of
 * role transformations. It holds data only. The Lombok builder with @Singular lets callers add
 * providers and transformations one entry at a time.
 */
package com.taldezo.iam.login.application.configuration.targetapp;

import com.taldezo.iam.common.api.application.configuration.role.RoleTransformationConfig;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.RoleProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@Plugin(
		displayName = "Transforming Role Provider",
		description = "Applies transformations (e.g. blacklist, whitelist, Regex) to roles provided by the configured role providers."
)
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TransformingRoleProviderConfig implements RoleProviderConfig {

	/**
	 * At least one provider is required. The element type is RoleProviderConfig itself, so
	 * providers can nest, including another transforming provider.
	 */
	@PluginListProperty(
			optional = false,
			minElements = 1,
			description = "Role providers whose roles to transform."
	)
	@Singular
	private List<RoleProviderConfig> roleProviders;

	/**
	 * List order is kept by the builder, and the property description makes that order the order
	 * of application.
	 */
	@PluginListProperty(
			optional = false,
			minElements = 1,
			description = "Transformations to apply to roles. Note that these transformations are applied in the order in which they are defined in the list."
	)
	@Singular
	private List<RoleTransformationConfig> roleTransformations;

}
