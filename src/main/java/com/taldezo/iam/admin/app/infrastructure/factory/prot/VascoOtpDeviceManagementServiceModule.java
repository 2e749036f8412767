/*
 * Binds VascoOtpDeviceManagementService per request and exposes it. From the injected
 * VascoOtpTokenManager it also builds a VascoTokenService plugin and a VascoOtpPersistencyService,
 * and both stay private to this module.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.tokens.vasco.VascoOtpTokenManager;
import com.taldezo.iam.admin.application.service.token.vasco.VascoOtpDeviceManagementService;
import com.taldezo.iam.admin.application.service.token.vasco.VascoOtpPersistencyService;
import com.taldezo.iam.core.misc.tokenservice.VascoTokenService;
import com.taldezo.iam.plugin.framework.application.service.builder.plugin.PluginPropertyBuilderInitializer;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public class VascoOtpDeviceManagementServiceModule extends PrivateModule {

	/**
	 * Unscoped, so each injection point gets a newly built plugin. Unlike the user-device module,
	 * onlyActiveTokensAssignable is not set here.
	 */
	@Provides
	VascoTokenService provideVascoTokenServicePlugin(VascoOtpTokenManager manager) {
		return PluginPropertyBuilderInitializer.pluginBuilder(VascoTokenService.VascoTokenServiceBuilder.class)
				.tokenDataProvider(manager.getTokenDataProvider())
				.enableImportedTokens(manager.isEnableImportedTokens())
				.build();
	}

	@Provides
	VascoOtpPersistencyService providePersistencyService(VascoOtpTokenManager manager) {
		return new VascoOtpPersistencyService(manager.getTokenDataProvider());
	}

	@Override
	protected void configure() {
		bind(VascoOtpDeviceManagementService.class).in(RequestScoped.class);
		expose(VascoOtpDeviceManagementService.class);
	}
}
