/*
 * Guice private module that builds the settings for the request-URL-pattern UI tenant id rule from
 * its config. Only those settings are exposed.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.uitenantid;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.shared.application.configuration.uitenantid.RequestUrlPatternUiTenantIdRuleConfig;
import com.taldezo.iam.flow.shared.domain.model.uitenantid.UiTenantId;
import com.taldezo.iam.flow.shared.infrastructure.service.uitenantid.RequestUrlPatternUiTenantIdRuleSettings;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Bindings to instantiate the RequestUrlPatternUiTenantIdRuleSettings.
 * 
 */
@ModuleForConfig(RequestUrlPatternUiTenantIdRuleConfig.class)
public class RequestUrlPatternUiTenantIdRuleModule extends PrivateModule {

	@Exposed
	@Provides
	RequestUrlPatternUiTenantIdRuleSettings provideRequestUrlBasedUiTenantIdRuleSettings(
			RequestUrlPatternUiTenantIdRuleConfig config) {
		// The pattern is passed on as the config returns it, and the tenant id value is wrapped in
		// a UiTenantId. The provider method is unscoped, so each injection builds a new settings
		// object.
		return new RequestUrlPatternUiTenantIdRuleSettings(config.getRequestUrlPattern(),
				new UiTenantId(config.getUiTenantIdValue()));
	}

 	@Override
	protected void configure() {
	}

}
