/*
 * Exposes values from the injected TicketStringProviderConfig to the enclosing injector: a
 * ValueMapProvider built from the configured value providers, the ticket key/value list, the
 * validity duration, the URL encoding charset and the ticket encoder. Each binding is an @Exposed
 * @Provides method, so it is visible outside this Guice PrivateModule, and none has a scope, so
 * Guice calls the method again for each injection.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.core.misc.util.ticket.TicketEncoder;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.TicketKeyValue;
import com.taldezo.iam.flow.shared.application.configuration.TicketStringProviderConfig;
import com.taldezo.iam.flow.shared.infrastructure.factory.message.ValueMapProviderListFactory;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.nio.charset.Charset;
import java.time.Duration;
import java.util.List;

/**
 * Constructs all necessary objects for the {@link com.taldezo.iam.flow.shared.api.domain.service.valueprovider.TicketStringProvider}
 */
@ModuleForConfig(TicketStringProviderConfig.class)
public final class TicketStringProviderModule extends PrivateModule {

	@Override
	protected void configure() {
		// all bindings are provided below
	}

	@Exposed
	@Provides
	ValueMapProvider provideValueMapProvider(TicketStringProviderConfig ticketStringProviderConfig, PluginConfigToLogic pluginConfigToLogic) {
		// The configured value provider configs are turned into logic objects through
		// pluginConfigToLogic by the list factory, and the result is bound as one
		// ValueMapProvider.
		return ValueMapProviderListFactory.valueMapProviderList(ticketStringProviderConfig.getValueProviders(), pluginConfigToLogic);
	}

	@Exposed
	@Provides
	List<TicketKeyValue> provideTicketKeyValues(TicketStringProviderConfig ticketStringProviderConfig) {
		return ticketStringProviderConfig.getKeyValues();
	}

	@Exposed
	@Provides
	Duration provideValidity(TicketStringProviderConfig ticketStringProviderConfig) {
		return ticketStringProviderConfig.getValidity();
	}

	@Exposed
	@Provides
	Charset provideEncodingScheme(TicketStringProviderConfig ticketStringProviderConfig) {
		// This binds a plain, unqualified Charset, so any injection point that asks for a Charset
		// in this injector's scope receives the configured URL encoding scheme.
		return ticketStringProviderConfig.getUrlEncodingScheme();
	}

	@Exposed
	@Provides
	TicketEncoder provideTicketEncoder(TicketStringProviderConfig ticketStringProviderConfig) {
		return ticketStringProviderConfig.getTicketEncoder();
	}

}
