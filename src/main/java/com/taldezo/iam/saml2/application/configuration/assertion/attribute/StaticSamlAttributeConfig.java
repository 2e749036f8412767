/*
 * Configures a SAML 2.0 assertion attribute whose values are fixed in the configuration rather
 * than looked up per user. It stores the attribute name and a list of strings and passes
 * nameFormat to SamlIdpAttributeConfigWithNameFormat. It fulfils SamlFlowIdpAttributeConfig
 * through the inherited getNameFormat and its own getSamlAttributeName.
 */
package com.taldezo.iam.saml2.application.configuration.assertion.attribute;

import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.StringListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;

@Plugin(description = "A SAML 2.0 attribute that has fixed value(s).",
		displayName = "Static SAML 2.0 Attribute")
@PluginLicenseRestriction(moduleAffiliation = "SamlIdp")
@NoArgsConstructor
public class StaticSamlAttributeConfig extends SamlIdpAttributeConfigWithNameFormat
		implements SamlFlowIdpAttributeConfig {

	@StringProperty(displayName = "Attribute Name",
			description = "The name of the attribute to add to the assertion.",
			exampleValues = {"SpecialAttribute", "user_type"},
			optional = false)
	private String samlAttributeName;

	/**
	 * Holds one string per value, for example ["gold"] for a single value. Unlike the role
	 * provider list, no minElements bound is declared here.
	 */
	@StringListProperty(description = "The value(s) to set for this attribute.", optional = false)
	private List<String> staticValues;

	/**
	 * @param samlAttributeName the name of the attribute
	 * @param staticValues      the value(s) to set
	 * @param nameFormat        the NameFormat to use (uri, basic or unspecified)
	 */
	@Builder
	public StaticSamlAttributeConfig(String samlAttributeName,
									 List<String> staticValues,
									 String nameFormat) {
		super(nameFormat);
		this.samlAttributeName = samlAttributeName;
		this.staticValues = staticValues;
	}

	@Override
	public String getSamlAttributeName() {
		return samlAttributeName;
	}

	/**
	 * Returns the stored list itself rather than a copy.
	 */
	public List<String> getStaticValues() {
		return staticValues;
	}
}
