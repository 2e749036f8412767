/*
 * Registered for SameFlowRedirectTargetConfig through @ModuleForConfig, it binds
 * SameFlowRedirectService to the authentication application's redirect implementation. Other
 * modules can inject only the interface.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.infrastructure.service.ui.AuthenticationSameApplicationRedirectService;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.ui.application.configuration.SameFlowRedirectTargetConfig;
import com.taldezo.iam.flow.ui.infrastructure.service.ui.SameFlowRedirectService;
import com.google.inject.PrivateModule;

@ModuleForConfig(SameFlowRedirectTargetConfig.class)
public final class AuthenticationSameFlowRedirectModule extends PrivateModule {

	@Override
	protected void configure() {
		bind(SameFlowRedirectService.class).to(AuthenticationSameApplicationRedirectService.class);
		expose(SameFlowRedirectService.class);
	}
}
