/*
 * Supplies a SAML attribute whose single value comes from an injected string value provider, under
 * the name and name format from the config. When the provider yields null, no attribute is
 * produced.
 */
package com.taldezo.iam.saml2.domain.model.assertion.attribute;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.saml2.application.configuration.assertion.attribute.GenericStringAttributeConfig;
import com.taldezo.iam.saml2.domain.model.assertion.FlowSaml2Attribute;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Attribute provider which is configured with given value.
 */
@LogicForConfig(GenericStringAttributeConfig.class)
public class Saml2GenericStringAttributeImpl implements Saml2AttributeProvider {

	private final GenericStringAttributeConfig config;
	private final Provider<ValueProvider<String>> valueProvider;

	@Inject
	public Saml2GenericStringAttributeImpl(GenericStringAttributeConfig config, Provider<ValueProvider<String>> valueProvider) {
		this.config = config;
		this.valueProvider = valueProvider;
	}

	@Override
	public Optional<FlowSaml2Attribute> getAttribute() {
		// The value provider is obtained and asked again on every call. Only null suppresses the
		// attribute; an empty string is still sent as a value.
		String value = valueProvider.get().getValue();
		if (value == null) {
			return Optional.empty();
		} else {
			return Optional.of(new FlowSaml2Attribute(
				config.getSamlAttributeName(),
				value,
				config.getNameFormat())
			);
		}
	}
}
