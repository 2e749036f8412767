/*
 * Configures a SAML 2.0 assertion attribute for the representer's username. The class stores just
 * the attribute name and hands the NameFormat to SamlIdpAttributeConfigWithNameFormat. Its getter
 * and the inherited getNameFormat together fulfil SamlFlowIdpAttributeConfig.
 */
package com.taldezo.iam.saml2.application.configuration.assertion.attribute;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

@Plugin(description = "A SAML 2.0 attribute containing the representer's username.",
		displayName = "Representer ID SAML 2.0 Attribute")
@PluginLicenseRestriction(moduleAffiliation = "SamlIdp")
@NoArgsConstructor
public class RepresenterIdAttributeConfig extends SamlIdpAttributeConfigWithNameFormat
		implements SamlFlowIdpAttributeConfig {

	/**
	 * The field name matches SAML_ATTRIBUTE_NAME_PROPERTY in SamlFlowIdpAttributeConfig. The
	 * constructor assigns it with no null or blank checks, so optional = false is the only
	 * requirement declared for it here.
	 */
	@StringProperty(displayName = "Attribute Name",
			description = "The name of the attribute to add to the assertion. "
					+ "If there is no representer username, the attribute will not be included in the assertion.",
			exampleValues = "Representer",
			optional = false)
	private String samlAttributeName;

	/**
	 * @param samlAttributeName the name of the new attribute
	 * @param nameFormat        the NameFormat to use (uri, basic or unspecified)
	 */
	@Builder
	public RepresenterIdAttributeConfig(String samlAttributeName, String nameFormat) {
		super(nameFormat);
		this.samlAttributeName = samlAttributeName;
	}

	@Override
	public String getSamlAttributeName() {
		return samlAttributeName;
	}
}
