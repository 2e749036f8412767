/*
 * Holds the configuration for a SAML 2.0 assertion attribute that carries a display language code.
 * Only the attribute name is stored here. The NameFormat is passed up to
 * SamlIdpAttributeConfigWithNameFormat, and together with getSamlAttributeName it fulfils
 * SamlFlowIdpAttributeConfig.
 */
package com.taldezo.iam.saml2.application.configuration.assertion.attribute;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "A SAML 2.0 attribute containing an ISO 639-1/2 code for the display language.",
		displayName = "Display Language SAML 2.0 Attribute")
@PluginLicenseRestriction(moduleAffiliation = "SamlIdp")
@NoArgsConstructor
public class DisplayLanguageAttributeConfig extends SamlIdpAttributeConfigWithNameFormat
		implements SamlFlowIdpAttributeConfig {

	/**
	 * This is a required property. Its field name equals
	 * SamlFlowIdpAttributeConfig.SAML_ATTRIBUTE_NAME_PROPERTY, so rename both together.
	 */
	@StringProperty(displayName = "Attribute Name",
			description = "The name of the attribute to add to the assertion.",
			exampleValues = "language",
			optional = false)
	private String samlAttributeName;

	/**
	 * @param samlAttributeName the name of the new attribute
	 * @param nameFormat        the NameFormat to use (uri, basic or unspecified)
	 */
	@Builder
	public DisplayLanguageAttributeConfig(String samlAttributeName, String nameFormat) {
		// The superclass stores nameFormat exactly as given, including null.
		super(nameFormat);
		this.samlAttributeName = samlAttributeName;
	}

	@Override
	public String getSamlAttributeName() {
		return samlAttributeName;
	}
}
