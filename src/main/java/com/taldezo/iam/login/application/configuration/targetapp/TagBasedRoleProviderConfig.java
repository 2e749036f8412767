package com.taldezo.iam.login.application.configuration.targetapp;

import com.taldezo.iam.flow.api.application.configuration.tag.TagConfig;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.RoleProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.Optional;

/**
 * Role provider that provides a role, conditional on the presence of a tag. The tag is defined by its name. As role name,
 * either the name of the tag is used, or another name, if defined by the property 'roleName'.
 */
@Plugin(
		displayName = "Tag-based Role Provider",
		description = "Provides a role for identity propagation conditional on the presence of a tag.")
@Builder
@AllArgsConstructor
@NoArgsConstructor
public final class TagBasedRoleProviderConfig implements RoleProviderConfig {

	@PluginProperty(
			optional = false,
			description = "If the user has this tag, a role is added for identity propagation as follows: <ul>"
					+ "<li>If the 'Role Name' is not defined, the tag name name is used as role.</li>"
					+ "<li>Otherwise, the 'Role Name' is used.</li></ul>"
					+ "Note that the role only exists for the moment of identity propagation, thus there is no need for timeouts."
	)
	private TagConfig tag;

	@StringProperty(
			optional = true,
			description = "The name can be defined in case a name different from the tag name must be used. Please refer to the property description of 'Tag'.")
	private String roleName;

	/**
	 * The tag property is mandatory, so no null check is made here; an instance built without a
	 * tag fails on this call.
	 */
	public TagName getTagName() {
		return tag.name();
	}

	/**
	 * Empty when no role name is configured; in that case the tag name serves as the role name.
	 */
	public Optional<String> getRoleName() {
		return Optional.ofNullable(roleName);
	}

}
