/*
 * Supplies a SAML attribute whose single value is the language of the current locale, under the
 * name and name format set in the config. It always returns a present Optional, so this attribute
 * is emitted on every call.
 */
package com.taldezo.iam.saml2.domain.model.assertion.attribute;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.saml2.application.configuration.assertion.attribute.DisplayLanguageAttributeConfig;
import com.taldezo.iam.saml2.domain.model.assertion.FlowSaml2Attribute;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Fill the SSO-Attribute with the current locale.
 */
@LogicForConfig(DisplayLanguageAttributeConfig.class)
public class Saml2DisplayLanguageAttributeImpl implements Saml2AttributeProvider {

	private final DisplayLanguageAttributeConfig config;
	/**
	 * The locale is fetched from the provider inside getAttribute, not at construction, so each
	 * call uses whatever locale is current at that moment.
	 */
	private final Provider<CurrentLocale> currentLocale;

	@Inject
	public Saml2DisplayLanguageAttributeImpl(DisplayLanguageAttributeConfig config, Provider<CurrentLocale> currentLocale) {
		this.config = config;
		this.currentLocale = currentLocale;
	}

	@Override
	public Optional<FlowSaml2Attribute> getAttribute() {
		return Optional.of(new FlowSaml2Attribute(
			config.getSamlAttributeName(),
			currentLocale.get().getLanguage(),
			config.getNameFormat()
		));
	}
}
