/*
 * Merges several role providers into one through a required list with at least one entry.
 * @Singular gives the builder a per-element adder as well as a whole-list setter. No getter is
 * generated.
 */
package com.taldezo.iam.login.application.configuration.targetapp;

import com.taldezo.iam.flow.shared.application.configuration.valueprovider.RoleProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Singular;

import java.util.List;

@Plugin(description = "Provides the roles from the configured role providers.",
        displayName = "Combining Role Provider")
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class CombiningRoleProviderConfig implements RoleProviderConfig {

	/**
	 * Elements are themselves RoleProviderConfig, so combining or condition-based providers can be
	 * nested inside this list.
	 */
	@PluginListProperty(description = "Role providers whose roles will be provided.",
	                    minElements = 1,
	                    optional = false)
	@Singular
	private List<RoleProviderConfig> roleProviders;

}
