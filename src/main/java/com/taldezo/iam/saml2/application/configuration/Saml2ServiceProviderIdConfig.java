/*
 * Declares the plugin configuration holding a single mandatory string, the Service Provider entity
 * ID. Its license restriction lists both the SamlIdp and SamlSp modules, and Lombok supplies its
 * getter, builder and constructors.
 */
package com.taldezo.iam.saml2.application.configuration;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Configuration of the SAML Service Provider id.
 */
@Plugin(description = "Configures the identifier for a SAML 2.0 Service Provider (SP).</p>",
		displayName = "SAML 2.0 Service Provider Entity ID")
@Getter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@PluginLicenseRestriction(moduleAffiliation = {"SamlIdp", "SamlSp"})
public final class Saml2ServiceProviderIdConfig {

	// This class only declares the value; the uniqueness and the match with the metadata files
	// named in the description are not checked here.
	@StringProperty(optional = false,
			displayName = "SP Entity ID",
			description = "The ID of the Service Provider. Needs to match the entity ID in the" +
					" metadata files (see separate \"Metadata File\"  and " +
					"\"Extended Metadata File\" properties within the Service Provider settings). " +
					"Must be unique over all entities.",
			exampleValues = {"sp", "custom-sp"})
	private String spEntityId;
	// Matches the field name so the property can be addressed by key.
	public static final String SP_ENTITY_ID_PROPERTY = "spEntityId";

}
