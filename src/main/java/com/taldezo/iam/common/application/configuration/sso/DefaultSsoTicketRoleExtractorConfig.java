/*
 * Configures which ticket keys an SSO ticket role extractor reads, as a plugin with the short type
 * name SsoTicketRoleExtractor and the SSOTickets module restriction. Unlike its sibling configs,
 * this class is not final, so it can be subclassed.
 */
package com.taldezo.iam.common.application.configuration.sso;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import java.util.List;

@Plugin(
		description = "Extracts the configured values from a ticket and transforms them into roles. The roles can then be provided in the ID propagation configuration.",
		displayName = "SSO Ticket Role Extractor",
		typeShortName = "SsoTicketRoleExtractor"
)
@PluginLicenseRestriction(moduleAffiliation = "SSOTickets")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DefaultSsoTicketRoleExtractorConfig implements SsoTicketRoleExtractorConfig {

	@StringListProperty(
			description = "List of ticket keys, whose values should be transformed into roles. Non-existing ticket keys are ignored.",
			optional = false,
			exampleElements = "roles"
	)
	private List<String> ticketKeys;
}
