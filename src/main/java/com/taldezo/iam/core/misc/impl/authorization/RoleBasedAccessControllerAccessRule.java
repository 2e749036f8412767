/*
 * Holds one access rule for the role-based controller, an action name and the roles that may
 * perform it, filled from plugin configuration or through the builder constructor.
 */
package com.taldezo.iam.core.misc.impl.authorization;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;
import com.google.common.annotations.VisibleForTesting;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Plugin(description = "Defines the required roles for an action.",
		displayName = "Role-based Access Rule")
@NoArgsConstructor
@Getter
public final class RoleBasedAccessControllerAccessRule {

	/**
	 * The controller splits this value on commas and spaces, and holding any one listed role is
	 * enough.
	 */
	@StringProperty(optional = false,
			description = "Defines the set of required roles needed to perform the action. "
			+ "Multiple roles are specified as comma-separated list. "
			+ "At least one of the roles is needed to be granted to take the action.",
			suggestedValues = {"useradmin", "tokenadmin", "helpdesk", "sysadmin", "superadmin",
					"useradmin,tokenadmin", "useradmin,helpdesk", "tokenadmin,helpdesk", "sysadmin,superadmin",
					"useradmin,tokenadmin,helpdesk,sysadmin,superadmin"})
	@Setter(value = AccessLevel.PACKAGE, onMethod_ = {@VisibleForTesting})
	private String requiredRoles;

	/**
	 * Compared with equals against the requested action, so matching is exact and case-sensitive.
	 */
	@StringProperty(description = "The name of the action.", optional = false)
	@Setter(value = AccessLevel.PACKAGE, onMethod_ = {@VisibleForTesting})
	private String action;

	@Builder
	public RoleBasedAccessControllerAccessRule(String action, String requiredRoles) {
		this.action = action;
		this.requiredRoles = requiredRoles;
	}
}
