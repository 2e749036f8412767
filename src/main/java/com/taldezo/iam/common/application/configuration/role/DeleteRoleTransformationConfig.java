/*
 * Plugin configuration that holds a required list of compiled regular expressions and turns it, on
 * demand, into a transformation that deletes matching roles. Lombok generates getters, a builder
 * and both constructors, and the field stays null when the no-argument constructor is used.
 */
package com.taldezo.iam.common.application.configuration.role;

import com.taldezo.iam.common.api.application.configuration.role.RoleTransformationConfig;
import com.taldezo.iam.common.api.domain.model.role.RoleTransformation;
import com.taldezo.iam.common.domain.model.role.DeleteRoleTransformation;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.regex.Pattern;

@Plugin(
	displayName = "Delete Roles",
	description = "Delete matching roles from the list of propagated roles."
)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class DeleteRoleTransformationConfig implements RoleTransformationConfig {

	@RegexListProperty(
		displayName = "Delete roles matching",
		description = "A list of regular expressions. Any role in the list of propagated roles matching any of the regular expressions will be deleted.",
		exampleElements = "admin.*",
		optional = false
	)
	private List<Pattern> patterns;


	@Override
	public RoleTransformation toRoleTransformation() {
		// The configured pattern list reference is passed as is; the patterns are already
		// compiled, so no parsing happens at this step.
		return new DeleteRoleTransformation(patterns);
	}
}
