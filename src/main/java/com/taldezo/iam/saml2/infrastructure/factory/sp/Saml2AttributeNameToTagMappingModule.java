/*
 * Guice private module bound to the attribute-name-to-tag mapping config; it publishes the
 * configured attribute name as a plain String binding, so code outside the module can inject it.
 */
package com.taldezo.iam.saml2.infrastructure.factory.sp;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.saml2.application.configuration.assertion.attribute.Saml2AttributeNameToTagMappingConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(Saml2AttributeNameToTagMappingConfig.class)
public final class Saml2AttributeNameToTagMappingModule extends PrivateModule {

	@Override
	protected void configure() {
		// nothing
	}

	/**
	 * This is an exposed, unannotated String, so it shares one binding key with any other exposed
	 * plain String in the same injector.
	 */
	@Provides
	@Exposed
	String provideConfiguredAttributeName(Saml2AttributeNameToTagMappingConfig config) {
		return config.getAttributeName();
	}

}
