/*
 * Supplies the optional NameFormat property shared by the IdP attribute configs. Subclasses call
 * the one-argument constructor, and getNameFormat here is the method that
 * SamlFlowIdpAttributeConfig requires.
 */
package com.taldezo.iam.saml2.application.configuration.assertion.attribute;

import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import lombok.NoArgsConstructor;

/**
 * Base class for all SamlIdpAttributeConfig's that have a nameFormat property.
 */
@NoArgsConstructor
public abstract class SamlIdpAttributeConfigWithNameFormat {

	/**
	 * defaultValue is annotation metadata only. The constructor keeps whatever string it receives,
	 * so a null passed in through a subclass builder stays null here.
	 */
	@StringProperty(description = "The NameFormat to use for the attribute.",
			optional = true,
			suggestedValues = {
					"urn:oasis:names:tc:SAML:2.0:attrname-format:basic",
					"urn:oasis:names:tc:SAML:2.0:attrname-format:uri",
					"urn:oasis:names:tc:SAML:2.0:attrname-format:unspecified"},
			defaultValue = "urn:oasis:names:tc:SAML:2.0:attrname-format:basic")
	private String nameFormat;

	/**
	 * @param nameFormat the NameFormat to use (uri, basic or unspecified)
	 */
	@SuppressFBWarnings(justification = "generated code")
	public SamlIdpAttributeConfigWithNameFormat(String nameFormat) {
		this.nameFormat = nameFormat;
	}

	@SuppressFBWarnings(justification = "generated code")
	public String getNameFormat() {
		return nameFormat;
	}
}
