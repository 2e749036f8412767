/*
 * Plugin configuration that holds a required list of role names and turns it into a role
 * transformation that adds those roles. Lombok supplies getters, a builder and both constructors,
 * and the no-argument constructor leaves staticRoles null until it is populated.
 */
package com.taldezo.iam.common.application.configuration.role;

import com.taldezo.iam.common.api.application.configuration.role.RoleTransformationConfig;
import com.taldezo.iam.common.api.domain.model.role.Role;
import com.taldezo.iam.common.api.domain.model.role.RoleTransformation;
import com.taldezo.iam.common.domain.model.role.AddRoleTransformation;
import com.taldezo.iam.common.domain.model.role.RolesUtil;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Set;

@Plugin(
	displayName = "Add Roles",
	description = "Add static roles to the list of propagated roles."
)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class AddRoleTransformationConfig implements RoleTransformationConfig {

	@StringListProperty(
		displayName = "Add static roles",
		description = "A list of static roles. If the list of propagated roles already contains the same role, the role won't be added again.",
		exampleElements = {"customer", "administrator"},
		optional = false
	)
	private List<String> staticRoles;


	@Override
	public RoleTransformation toRoleTransformation() {
		// The configured names are converted into a set of Role values first, so the
		// transformation receives roles rather than raw strings.
		Set<Role> newRoles = RolesUtil.rolesFrom(staticRoles);
		return new AddRoleTransformation(newRoles);
	}
}
