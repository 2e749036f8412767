/*
 * Configures a SAML 2.0 assertion attribute whose values come from one or more role providers. The
 * builder constructor passes nameFormat to SamlIdpAttributeConfigWithNameFormat and keeps the
 * attribute name and the provider list. getSamlAttributeName and getRoleProviders then expose
 * these values to whatever builds the assertion.
 */
package com.taldezo.iam.saml2.application.configuration.assertion.attribute;

import com.taldezo.iam.flow.shared.application.configuration.valueprovider.RoleProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginListProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

import java.util.List;

@Plugin(description = "A SAML 2.0 attribute containing the roles from a list of role providers.",
		displayName = "Roles SAML 2.0 Attribute")
@PluginLicenseRestriction(moduleAffiliation = "SamlIdp")
@NoArgsConstructor
public class RolesFlowAttributeConfig extends SamlIdpAttributeConfigWithNameFormat
		implements SamlFlowIdpAttributeConfig {

	@StringProperty(displayName = "Attribute Name",
			description = "The name of the attribute to add to the assertion.",
			exampleValues = {"Roles", "Groups"},
			optional = false)
	private String samlAttributeName;

	/**
	 * minElements = 1 declares that at least one provider must be configured. The constructor
	 * itself still accepts an empty or null list.
	 */
	@PluginListProperty(description =
			"Providers for the roles to add to the assertion. "
					+ "If the role contains a timeout, it is also included in the attribute value.",
			minElements = 1,
			optional = false)
	private List<RoleProviderConfig> roleProviders;

	/**
	 * @param samlAttributeName the name of the new attribute
	 * @param roleProviders     providers for the roles to include
	 * @param nameFormat        the NameFormat to use (uri, basic or unspecified)
	 */
	@Builder
	public RolesFlowAttributeConfig(String samlAttributeName,
									List<RoleProviderConfig> roleProviders,
									String nameFormat) {
		super(nameFormat);
		this.samlAttributeName = samlAttributeName;
		// The list reference is stored as passed, not copied, and getRoleProviders returns that
		// same reference. A change made through either side is therefore visible to the other.
		this.roleProviders = roleProviders;
	}

	@Override
	public String getSamlAttributeName() {
		return samlAttributeName;
	}

	public List<RoleProviderConfig> getRoleProviders() {
		return roleProviders;
	}
}
