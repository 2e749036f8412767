/*
 * Pairs a flow condition with a fixed list of role names, forming a role provider whose roles
 * depend on that condition. Both fields are required, and Lombok getters expose them.
 */
package com.taldezo.iam.login.application.configuration.targetapp;

import com.taldezo.iam.flow.api.application.configuration.selection.FlowConditionConfig;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.RoleProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

@Plugin(
        description = "Provides a list of roles depending on a flow condition.",
        displayName = "Condition-based Role Provider"
)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConditionBasedRoleProviderConfig implements RoleProviderConfig {

	@PluginProperty(
			description = "Condition that has to be fulfilled for this roles to be provided.",
			optional = false
	)
	private FlowConditionConfig condition;

	/**
	 * At least one role is required. For example, "employee" and "customer" together form one
	 * two-element list.
	 */
	@StringListProperty(
			description = "Roles to be provided.",
			optional = false,
			minElements = 1,
			exampleElements = {"employee", "customer"}
	)
	private List<String> roles;

}
