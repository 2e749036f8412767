/*
 * Guice wiring for on-behalf login identity propagation, selected by
 * OnBehalfLoginIdentityPropagationConfig. The providers split the config into separate private
 * bindings (HTTP client settings, login steps, cookie mappings, value providers and forwarding
 * settings) that are visible to OnBehalfLoginStepsImpl, which configure binds behind the
 * OnBehalfLoginSteps interface. Outside this module only that interface and the URIPropagation
 * binding can be injected.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.idpropagation.OnBehalfLoginIdentityPropagationConfig;
import com.taldezo.iam.authentication.domain.model.idpropagation.OnBehalfLoginSteps;
import com.taldezo.iam.authentication.infrastructure.idpropagation.OnBehalfLoginStepsImpl;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.core.misc.impl.sso.onbehalflogin.CookieMapping;
import com.taldezo.iam.core.misc.impl.sso.onbehalflogin.OnBehalfLoginStep;
import com.taldezo.iam.core.misc.util.httpclient.HttpClientConfig;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.infrastructure.factory.message.ValueMapProviderListFactory;
import com.taldezo.iam.login.api.domain.model.location.propagate.URIPropagation;
import com.taldezo.iam.login.infrastructure.location.propagate.HeaderURIPropagation;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

/**
 * Contains bindings for on-behalf login identity propagation.
 *
 */
@ModuleForConfig(OnBehalfLoginIdentityPropagationConfig.class)
public final class OnBehalfLoginIdentityPropagationModule extends PrivateModule {


	@Exposed
	@Provides
	URIPropagation provideURIPropagation(HttpServletResponse response) {
		// Location propagation uses the default header-based strategy on the current servlet
		// response.
		return HeaderURIPropagation.defaultHeaderURIPropagation(response);
	}

	@Provides
	HttpClientConfig provideHttpClientConfig(OnBehalfLoginIdentityPropagationConfig config) {
		return config.getHttpClient();
	}

	@Provides
	List<OnBehalfLoginStep> provideOnBehalfLoginSteps(OnBehalfLoginIdentityPropagationConfig config) {
		return config.getOnBehalfLoginSteps();
	}

	@Provides
	List<CookieMapping> provideCookieMappings(OnBehalfLoginIdentityPropagationConfig config) {
		return config.getCookieMappings();
	}

	@Provides
	ValueMapProvider provideValueMapProvider(OnBehalfLoginIdentityPropagationConfig config, PluginConfigToLogic toLogic) {
		// The configured value provider plugins are converted via toLogic and combined into one
		// ValueMapProvider.
		return ValueMapProviderListFactory.valueMapProviderList(config.getValueProviders(), toLogic);
	}

	@Provides
	OnBehalfLoginStepsImpl.OnBehalfLoginSettings provideSettings(OnBehalfLoginIdentityPropagationConfig config) {
		// Both forwarding options, the flag for forwarding to the last redirect location and the
		// allowed forward locations, travel together in one settings object.
		return new OnBehalfLoginStepsImpl.OnBehalfLoginSettings(config.isForwardToLastRedirectLocation(),
				config.getAllowedForwardLocations()
		);
	}

	@Override
	protected void configure() {
		// Because the implementation is constructed inside this private module, it can receive the
		// unexposed bindings above; only its interface is exposed.
		bind(OnBehalfLoginSteps.class).to(OnBehalfLoginStepsImpl.class);
		expose(OnBehalfLoginSteps.class);
	}
}
