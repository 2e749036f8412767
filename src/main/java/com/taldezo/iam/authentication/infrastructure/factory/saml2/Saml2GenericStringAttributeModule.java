/*
 * Turns the configured value provider of a generic string attribute into runtime logic and exposes
 * it as a ValueProvider<String>. The conversion happens through PluginConfigToLogic each time the
 * binding is provided.
 */
package com.taldezo.iam.authentication.infrastructure.factory.saml2;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.saml2.application.configuration.assertion.attribute.GenericStringAttributeConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

@ModuleForConfig(GenericStringAttributeConfig.class)
public final class Saml2GenericStringAttributeModule extends PrivateModule {

	/**
	 * Despite its name, this method returns whatever string value provider the attribute config
	 * describes, not an SP entity ID.
	 */
	@Provides
	@Exposed
	ValueProvider<String> provideConfiguredSaml2SpEntityId(final GenericStringAttributeConfig config,
			final PluginConfigToLogic toLogic) {
		return toLogic.getLogic(config.getValueProvider());
	}

	@Override
	protected void configure() {
		// intentionally left blank
	}

}
