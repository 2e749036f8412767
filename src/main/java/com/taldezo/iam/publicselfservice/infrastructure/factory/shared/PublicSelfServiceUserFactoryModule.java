/*
 * Binds PublicSelfServiceUserFactory to its implementation and exposes only that interface; the
 * restriction list provided here stays private, so only bindings inside this module can inject it.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.publicselfservice.api.domain.model.PublicSelfServiceRestriction;
import com.taldezo.iam.publicselfservice.application.configuration.flow.PublicSelfServiceFlowConfig;
import com.taldezo.iam.publicselfservice.domain.service.PublicSelfServiceUserFactory;
import com.taldezo.iam.publicselfservice.domain.service.PublicSelfServiceUserFactoryImpl;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.List;
import java.util.stream.Collectors;

/** Module for {@link PublicSelfServiceUserFactory}. */
public class PublicSelfServiceUserFactoryModule extends PrivateModule {
	@Provides
	@RequestScoped
	List<PublicSelfServiceRestriction> provideRestrictions(PublicSelfServiceFlowConfig flowConfig,
			PluginConfigToLogic toLogic) {
		// Built once per request from the flow config; each restriction config is turned into
		// logic and cast, so a logic object that is not a PublicSelfServiceRestriction fails with
		// ClassCastException. An empty config list gives an empty list.
		return flowConfig.getRestrictions().stream()
				.map(r -> (PublicSelfServiceRestriction) toLogic.getLogic(r))
				.collect(Collectors.toList());
	}

	@Override
	protected void configure() {
		bind(PublicSelfServiceUserFactory.class).to(PublicSelfServiceUserFactoryImpl.class);
		expose(PublicSelfServiceUserFactory.class);
	}
}
