/*
 * Lets an administrator define their own ordered list of public self-service restrictions instead
 * of a preset one. The class only holds that list and exposes it through the Lombok getter. It can
 * be filled by the plugin framework through the no-arg constructor, or in code through the
 * all-args constructor or the builder. According to the property description, restrictions are
 * checked in list order and checking stops at the first one that disallows the flow. Putting the
 * nonexistent-user check first is therefore significant.
 */
package com.taldezo.iam.publicselfservice.application.configuration.restrictions;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.publicselfservice.api.application.configuration.PublicSelfServiceRestrictionConfig;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Custom configuration that allows to define custom {@link PublicSelfServiceRestrictionConfig restrictions} for occurrences of
 * a public self-service flow.
 */
@AllArgsConstructor
@Builder
@Getter
@NoArgsConstructor
@Plugin(
	displayName = CustomPublicSelfServiceRestrictionsConfig.CUSTOM_PUBLIC_SELF_SERVICE_RESTRICTIONS_DISPLAY_NAME,
	description = "<p>Custom configuration for public self-service restrictions.</p><p>See the plugin "
					+ "descriptions of \"Default Password Reset Restrictions\" or \"Default Self-Unlock "
					+ "Restrictions\" for determine reasonable sets of restrictions.</p>"
)
public final class CustomPublicSelfServiceRestrictionsConfig implements PublicSelfServiceRestrictionsConfig {
	public static final String CUSTOM_PUBLIC_SELF_SERVICE_RESTRICTIONS_DISPLAY_NAME = "Custom Public Self-Service Restrictions";

	/**
	 * The property is marked optional, yet minElements is 1. A supplied list is therefore expected
	 * to hold at least one restriction.
	 */
	@PluginListProperty(
		optional = true,
		description = "<p>Restrictions define which users are allowed to perform a public self-service. "
						+ "These restrictions are checked in the configured order and after the first "
						+ "restriction disallows public self-service, no further checks are performed.</p>"
						+ "<p><b>Security Warning:</b> We recommend to use at least the restrictions provided "
						+ "by the \"Default Password Reset Restrictions\". Omitting these restrictions "
						+ "may allow public self-service for unauthorized (e.g. locked or invalid) users. "
						+ "The \"Nonexistent User Restriction\" is probably always needed and should be the "
						+ "first restriction in the list.</p>",
		minElements = 1
	)
	private List<PublicSelfServiceRestrictionConfig> restrictions;

}
