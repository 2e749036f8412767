package com.taldezo.iam.servicecontainer.app.application.configuration.radius;

import com.taldezo.iam.core.misc.authen.Authentee;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.servicecontainer.app.application.configuration.RoleTransformationRuleConfig;
import com.taldezo.iam.servicecontainer.app.application.service.radius.wrapper.lib.IamRadiusServerAccessRequest;
import com.google.common.collect.Lists;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

/**
 * Contains the configuration for a target service. For example, it holds the required roles for
 * accessing the service, defines whether a request belongs to that service and how role
 * transformers have to be applied to the user roles.
 */
@NoArgsConstructor
@AllArgsConstructor
public abstract class TargetServiceConfig {

	/**
	 * If defined, the user needs <b>one of these roles</b> in order to get access.
	 * If no roles are defined, all authenticated users may access the service.
	 */
	@StringListProperty(
			description = "A list of roles used to access the target service."
			        + "<p>The user needs <b>one of the roles</b> in order to get access to the target service.</p>"
			        + "<p>If no roles are configured, <b>all authenticated users may access the target service</b>.</p>"
			        + "<p>The roles may be transformed before being compared to this list using the "
			        + "role transformers (see separate property).</p>",
			exampleElements = {"user", "admin", "employee"},
			optional = true
	)
	private List<String> requiredRoles = Lists.newArrayList();

	@PluginListProperty(
			optional = true,
			description =
					"A list of transformation rules used to modify user roles before being compared to "
                    + "the roles required by an application."
	)
	private List<RoleTransformationRuleConfig> roleTransformationRules = Lists.newArrayList();


	/**
	 * Determines whether this target service should be used for the specified access request.
     */
	public abstract boolean matches(IamRadiusServerAccessRequest request, InetAddress sourceAddress);

	/**
	 * Returns the list of required roles. If empty, all authenticated users may access the
	 * service.
	 */
	public final List<String> getRequiredRoles() {
		// Returns an unmodifiable copy, so callers cannot change the configured roles.
		return List.copyOf(requiredRoles);
	}


	/**
	 * Determines whether the given user may access this radius target service, based on the
	 * configured required roles (see {@link #getRequiredRoles()}). If {@link #getRequiredRoles()}
	 * is empty (and only then), all authenticated user may access this radius target service.
	 *
	 * @param user the authenticated user.
	 * @return true if the user may access this radius target service.
	 */
	public final boolean mayUserAccessService(Authentee user) {
		Objects.requireNonNull(user, "user null");

		// This check runs before the user's roles are read. With no required roles, every
		// authenticated user gets access, even one whose granted roles are null.
		if (requiredRoles.isEmpty()) {
			return true;
		}
		
		String[] userRoles = user.getGrantedRoleNames();
		// When roles are required, a user without any role list is denied.
		if (userRoles == null) {
			return false;
		}
		
		// Only the user's roles are transformed. Required roles are compared as configured, by
		// exact, case-sensitive equals. One matching role is enough. For example, "Admin" lowered
		// to "admin" by a rule matches a required "admin".
		return Arrays.stream(userRoles).map(this::transformRole).anyMatch(requiredRoles::contains);
	}

	
	/**
	 * Rules run in list order, each receiving the previous rule's output. With no rules, the role
	 * is returned unchanged.
	 */
	private String transformRole(String role) {
        String r = role;
		for (RoleTransformationRuleConfig rule : roleTransformationRules) {
            r = rule.transformRole(r);
		}
		return r;
	}
}
