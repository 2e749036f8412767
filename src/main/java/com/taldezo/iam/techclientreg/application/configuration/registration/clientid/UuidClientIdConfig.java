/*
 * Configures the plugin that generates a UUID as Client ID. It has no properties, so Lombok's
 * builder and no-args constructor both produce an empty instance.
 */
package com.taldezo.iam.techclientreg.application.configuration.registration.clientid;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(
		displayName = "UUID Client ID",
		description = "Generates a UUID as Client ID.")
@PluginLicenseRestriction(moduleAffiliation = "TechClientRegistration")
@NoArgsConstructor
@Builder
public class UuidClientIdConfig implements DcrClientIdGeneratorConfig {
}
