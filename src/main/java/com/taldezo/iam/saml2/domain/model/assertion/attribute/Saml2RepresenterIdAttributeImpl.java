/*
 * Supplies a SAML attribute carrying the representer id of the authenticated identity held in the
 * principal info. The attribute is present only when that identity has a representer id; otherwise
 * the returned Optional is empty.
 */
package com.taldezo.iam.saml2.domain.model.assertion.attribute;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.domain.model.user.PrincipalInfo;
import com.taldezo.iam.saml2.application.configuration.assertion.attribute.RepresenterIdAttributeConfig;
import com.taldezo.iam.saml2.domain.model.assertion.FlowSaml2Attribute;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.util.Optional;

/**
 * Putting the representer id of the authenticated principal into the available for SSO.
 */
@LogicForConfig(RepresenterIdAttributeConfig.class)
public class Saml2RepresenterIdAttributeImpl implements Saml2AttributeProvider {

	private final RepresenterIdAttributeConfig config;
	private final Provider<PrincipalInfo> principalInfoProvider;

	@Inject
	public Saml2RepresenterIdAttributeImpl(RepresenterIdAttributeConfig config,
	                                       Provider<PrincipalInfo> principalInfoProvider) {
		this.config = config;
		this.principalInfoProvider = principalInfoProvider;
	}
	
	@Override
	public Optional<FlowSaml2Attribute> getAttribute() {
		// Mapping the optional representer id directly means an absent id becomes an empty
		// Optional with no explicit branch, and a present id becomes a single-valued attribute
		// built from its value().
		return principalInfoProvider.get()
			.tryGetAuthenticatedIdentity()
			.representerId()
			.map(representerId -> new FlowSaml2Attribute(
				config.getSamlAttributeName(),
				representerId.value(),
				config.getNameFormat())
			);
	}
}
