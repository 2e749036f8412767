/*
 * Holds the list of ticket keys that an SSO ticket context data extractor reads, as a plugin
 * configuration tied to the SSOTickets module restriction.
 */
package com.taldezo.iam.common.application.configuration.sso;

import com.taldezo.iam.core.misc.sso.KeyEntry;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;
import lombok.experimental.FieldDefaults;

import java.util.List;

@Plugin(
		description = "Extracts the configured values from a ticket and transforms them into context data. This context data can then be provided in the ID propagation configuration.",
		displayName = "SSO Ticket Context Data Extractor"
)
@PluginLicenseRestriction(moduleAffiliation = "SSOTickets")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public final class DefaultSsoTicketContextDataExtractorConfig implements SsoTicketContextDataExtractorConfig {

	@PluginListProperty(
			description = "List of ticket keys, whose values should be transformed into context data. Non-existing ticket keys are ignored.",
			optional = true
	)
	@Singular
	private List<KeyEntry> ticketKeys;
}
