/*
 * Binds the flow session attribute service for the device-used-for-login predicate config and
 * exposes only that service. The token id coder binding stays private to this module.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.valueprovider;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthTokenIdCoder;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAAuthTokenIdCoderImpl;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.provider.Airlock2FADeviceUsedForLoginPredicateConfig;
import com.taldezo.iam.flow.shared.domain.service.airlock2fa.Airlock2FAFlowSessionAttributesService;
import com.taldezo.iam.flow.shared.domain.service.airlock2fa.Airlock2FAFlowSessionAttributesServiceImpl;
import com.google.inject.PrivateModule;

/**
 * Bindings for Airlock2FADeviceUsedForLoginPredicateModule.
 *
 */
@ModuleForConfig(Airlock2FADeviceUsedForLoginPredicateConfig.class)
public class Airlock2FADeviceUsedForLoginPredicateModule extends PrivateModule {

	@Override
	protected void configure() {
		// Not exposed, so Airlock2FAAuthenticationValueMapProviderModule can also bind this
		// interface privately without a duplicate-binding conflict.
		bind(Airlock2FAAuthTokenIdCoder.class).to(Airlock2FAAuthTokenIdCoderImpl.class);
		bind(Airlock2FAFlowSessionAttributesService.class).to(Airlock2FAFlowSessionAttributesServiceImpl.class);
		// Exposing only the session attributes service keeps the rest of this module's graph
		// hidden from the enclosing injector.
		expose(Airlock2FAFlowSessionAttributesService.class);
	}
}
