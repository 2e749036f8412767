/*
 * Plugin configuration that holds a required list of compiled regular expressions and turns it
 * into a whitelist transformation that keeps only matching roles. Getters, a builder and both
 * constructors come from Lombok, and the no-argument constructor leaves patterns null until it is
 * populated.
 */
package com.taldezo.iam.common.application.configuration.role;

import com.taldezo.iam.common.api.application.configuration.role.RoleTransformationConfig;
import com.taldezo.iam.common.api.domain.model.role.RoleTransformation;
import com.taldezo.iam.common.domain.model.role.KeepRoleTransformation;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexListProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.regex.Pattern;

@Plugin(
	displayName = "Keep Roles",
	description = "Keep only matching roles (whitelist) in the list of propagated roles."
)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class KeepRoleTransformationConfig implements RoleTransformationConfig {

	@RegexListProperty(
		displayName = "Keep only roles matching",
		description = "A list of regular expressions. Only roles in the list of propagated roles matching any of the regular expressions will be kept.",
		exampleElements = "cust.*",
		optional = false
	)
	private List<Pattern> patterns;


	@Override
	public RoleTransformation toRoleTransformation() {
		// Each call creates a new transformation from the compiled patterns held here, with no
		// conversion or validation at this step.
		return new KeepRoleTransformation(patterns);
	}
}
