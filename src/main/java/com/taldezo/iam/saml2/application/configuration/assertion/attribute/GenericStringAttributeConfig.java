package com.taldezo.iam.saml2.application.configuration.assertion.attribute;

import com.taldezo.iam.common.api.application.configuration.valueprovider.StringValueProviderConfig;
import com.taldezo.iam.plugin.api.annotation.config.Plugin;
import com.taldezo.iam.plugin.api.annotation.license.PluginLicenseRestriction;
import com.taldezo.iam.plugin.api.annotation.property.PluginProperty;
import com.taldezo.iam.plugin.api.annotation.property.StringProperty;

import lombok.Builder;
import lombok.NoArgsConstructor;

/**
 * This is a single-value attribute whose value comes from a StringValueProviderConfig. The config
 * only holds the name and the provider reference and performs no checks of its own.
 */
@Plugin(description = "A SAML 2.0 single-value attribute containing a string from a value provider.",
		displayName = "Generic String SAML 2.0 Attribute")
@PluginLicenseRestriction(moduleAffiliation = "SamlIdp")
@NoArgsConstructor
public class GenericStringAttributeConfig extends SamlIdpAttributeConfigWithNameFormat
		implements SamlFlowIdpAttributeConfig {

	@StringProperty(displayName = "Attribute Name",
			description = "The name of the attribute to add to the assertion.",
			exampleValues = {"user_type", "email"},
			optional = false)
	private String samlAttributeName;

	/**
	 * Per this description, a null from the provider means the attribute is left out of the
	 * assertion rather than sent with an empty value.
	 */
	@PluginProperty(description = "<p>Provides the string value for the attribute.</p>"
			+ "<p>The configured provider <b>must</b> be able to provide a string value. "
			+ "If null is provided, the attribute will be silently ignored.</p>",
			optional = false)
	private StringValueProviderConfig valueProvider;

	/**
	 * @param samlAttributeName the name of the attribute
	 * @param valueProvider     the value provider for the attribute
	 * @param nameFormat        the NameFormat to use (uri, basic or unspecified)
	 */
	@Builder
	public GenericStringAttributeConfig(String samlAttributeName,
										StringValueProviderConfig valueProvider,
										String nameFormat) {
		// All three arguments are stored as given, without null checks.
		super(nameFormat);
		this.samlAttributeName = samlAttributeName;
		this.valueProvider = valueProvider;
	}

	@Override
	public String getSamlAttributeName() {
		return samlAttributeName;
	}

	/**
	 * The provider supplying the value for the attribute.
	 * <p>
	 * If it provides null, the attribute will be silently ignored.
	 *
	 * @return the value provider
	 */
	public StringValueProviderConfig getValueProvider() {
		return valueProvider;
	}
}
