/*
 * Supplies a SAML attribute holding the username to propagate, read from an injected optional on
 * each call. It never returns an empty Optional: when no username is available it throws instead
 * of omitting the attribute.
 */
package com.taldezo.iam.saml2.domain.model.assertion.attribute;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.UsernameToPropagate;
import com.taldezo.iam.saml2.application.configuration.assertion.attribute.UsernameAttributeConfig;
import com.taldezo.iam.saml2.domain.model.assertion.FlowSaml2Attribute;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * SSO attribute with username to propagate.
 */
@LogicForConfig(UsernameAttributeConfig.class)
public class Saml2UsernameAttributeImpl implements Saml2AttributeProvider {

	private final UsernameAttributeConfig config;
	private final Provider<Optional<UsernameToPropagate>> usernameToPropagate;

	@Inject
	public Saml2UsernameAttributeImpl(UsernameAttributeConfig config,
	                                  Provider<Optional<UsernameToPropagate>> usernameToPropagate) {
		this.config = config;
		this.usernameToPropagate = usernameToPropagate;
	}

	@Override
	public Optional<FlowSaml2Attribute> getAttribute() {
		// orElseThrow raises a FailureException when the username optional is empty, so building
		// this attribute fails rather than skipping it; a present username contributes its value()
		// as the single attribute value.
		return Optional.of(new FlowSaml2Attribute(
			config.getSamlAttributeName(),
			usernameToPropagate.get().orElseThrow(() -> new FailureException("Username to propagate was empty.")).value(),
			config.getNameFormat()
		));
	}
}
