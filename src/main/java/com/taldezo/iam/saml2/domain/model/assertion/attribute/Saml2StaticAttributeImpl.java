/*
 * Supplies a SAML attribute whose values are taken as-is from the static value list in the config,
 * under its configured name and name format. It always returns a present Optional, whatever values
 * are configured.
 */
package com.taldezo.iam.saml2.domain.model.assertion.attribute;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.saml2.application.configuration.assertion.attribute.StaticSamlAttributeConfig;
import com.taldezo.iam.saml2.domain.model.assertion.FlowSaml2Attribute;

import jakarta.inject.Inject;

import java.util.Optional;

/**
 * Add a static attribute to the SAML Assertion.
 */
@LogicForConfig(StaticSamlAttributeConfig.class)
public class Saml2StaticAttributeImpl implements Saml2AttributeProvider {

	private final StaticSamlAttributeConfig config;

	@Inject
	public Saml2StaticAttributeImpl(StaticSamlAttributeConfig config) {
		this.config = config;
	}

	@Override
	public Optional<FlowSaml2Attribute> getAttribute() {
		return Optional.of(new FlowSaml2Attribute(
			config.getSamlAttributeName(),
			config.getStaticValues(),
			config.getNameFormat()
		));
	}
}
