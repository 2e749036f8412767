/*
 * Supplies the per-request list of context data item names, taken from the optional
 * UserSelfInformationConfig.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.prot;

import com.taldezo.iam.core.application.configuration.contextdata.ContextDataItemNameConfig;
import com.taldezo.iam.login.rest.application.configuration.UserSelfInformationConfig;
import com.google.common.collect.Lists;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.List;
import java.util.Optional;

public class ContextDataItemNameModule extends PrivateModule {

	@Exposed
	@Provides
	@RequestScoped
	List<ContextDataItemNameConfig> provideDefaultContextDataNames(Optional<UserSelfInformationConfig> config) {
		// With no config, a new empty mutable list is returned, so callers never get null. With a
		// config present, the list comes straight from its getter.
		if (config.isEmpty()) {
			return Lists.newArrayList();
		}

		return config.get().getContextDataItemNames();
	}

	@Override
	protected void configure() {
	}
}
