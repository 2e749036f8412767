/*
 * Plugin configuration that pairs one required regular expression with one required replacement
 * string and turns them into a transformation that rewrites matching roles. Lombok supplies
 * getters, a builder and both constructors. The builder sets both fields through the all-arguments
 * constructor, while the no-argument constructor leaves them null.
 */
package com.taldezo.iam.common.application.configuration.role;

import com.taldezo.iam.common.api.application.configuration.role.RoleTransformationConfig;
import com.taldezo.iam.common.api.domain.model.role.RoleTransformation;
import com.taldezo.iam.common.domain.model.role.TransformRoleTransformation;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.RegexProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.regex.Pattern;

@Plugin(
	displayName = "Transform Roles",
	description = "Transform matching roles from the list of propagated roles."
)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class TransformRoleTransformationConfig implements RoleTransformationConfig {

	@RegexProperty(
		displayName = "Transform roles matching",
		description = "The regular expression. Any role in the list of propagated roles matching the regular expression will be transformed.",
		exampleValues = {".*role-from-ldap.*", "(.*)-role"},
		optional = false
	)
	private Pattern pattern;

	/**
	 * The replacement is kept as a plain string and is not compiled or checked against the
	 * pattern; example values such as $1 refer to a capturing group, like the one in (.*)-role.
	 */
	@StringProperty(
		displayName = "Replace with",
		description = "The replacement expression. The matching role will be replaced by this replacement expression.",
		exampleValues = {"$1", "transformedRole", "role-$2"},
		optional = false
	)
	private String replacement;


	@Override
	public RoleTransformation toRoleTransformation() {
		return new TransformRoleTransformation(pattern, replacement);
	}
}
