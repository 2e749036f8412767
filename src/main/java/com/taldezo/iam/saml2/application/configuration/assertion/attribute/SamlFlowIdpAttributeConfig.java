package com.taldezo.iam.saml2.application.configuration.assertion.attribute;

/**
 * Common interface for SAML 2.0 IdP attribute configs used in flows.
 */
public interface SamlFlowIdpAttributeConfig {
	/**
	 * This matches the name of the samlAttributeName field in every implementing config.
	 */
	String SAML_ATTRIBUTE_NAME_PROPERTY = "samlAttributeName";

	String getSamlAttributeName();

	String getNameFormat();
}
