/*
 * Turns the configured token managers into per-mode Vasco license settings and exposes
 * VascoLicenseService, bound per request. The manager list is read from the Adminapp tokens
 * configuration. provideSettings then keys one VascoLicenseSettings by authentication mode. The
 * list and the map stay private to this module; VascoLicenseService is its only exposed binding.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.application.configuration.tokens.TokenManager;
import com.taldezo.iam.admin.application.configuration.tokens.TokensConfiguration;
import com.taldezo.iam.admin.application.configuration.tokens.vasco.VascoCrontoTokenManager;
import com.taldezo.iam.admin.application.configuration.tokens.vasco.VascoOtpTokenManager;
import com.taldezo.iam.admin.application.service.token.vasco.VascoLicenseService;
import com.taldezo.iam.admin.application.service.token.vasco.VascoLicenseSettings;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.core.misc.impl.token.VascoToken;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VascoLicenseServiceModule extends PrivateModule {

	@RequestScoped
	@Provides
	List<TokenManager> provideTokenManagers(Adminapp adminapp) {
		// checkPresent unwraps the configuration and reports the given message when none is
		// present; no empty list is substituted.
		TokensConfiguration tokensConfiguration = ServiceConfigurationException.checkPresent(
				adminapp.getTokensConfiguration(), "No tokens configuration found");
		return tokensConfiguration.getTokenManagers();
	}

	@RequestScoped
	@Provides
	Map<VascoToken.AuthenticationMode, VascoLicenseSettings> provideSettings(List<TokenManager> tokenManagers) {
		// Manager types other than the two Vasco kinds are skipped, and because put overwrites, a
		// second manager of the same kind replaces the first. Example: [OtpA, X, CrontoB] gives
		// {RESPONSE_ONLY: from OtpA, MASTER_ACTIVATION: from CrontoB}. With no Vasco managers the
		// map is empty.
		Map<VascoToken.AuthenticationMode, VascoLicenseSettings> settings = new HashMap<>();
		for (TokenManager tokenManager : tokenManagers) {
			if (tokenManager instanceof VascoOtpTokenManager) {
				settings.put(VascoToken.AuthenticationMode.RESPONSE_ONLY,
						createVascoOtpSettings((VascoOtpTokenManager) tokenManager));
			} else if (tokenManager instanceof VascoCrontoTokenManager) {
				settings.put(VascoToken.AuthenticationMode.MASTER_ACTIVATION,
						createVascoCrontoSettings((VascoCrontoTokenManager) tokenManager));
			}
		}

		return settings;
	}

	private VascoLicenseSettings createVascoOtpSettings(VascoOtpTokenManager vascoOtpTokenManager) {
		return VascoLicenseSettings.builder().vascoHandler(vascoOtpTokenManager.getVascoHandler())
				.tokenDataProvider(vascoOtpTokenManager.getTokenDataProvider())
				.enableImportedTokens(vascoOtpTokenManager.isEnableImportedTokens()).build();
	}

	private VascoLicenseSettings createVascoCrontoSettings(VascoCrontoTokenManager vascoCrontoTokenManager) {
		// The Cronto variant reads both handler and data provider through the Cronto handler and
		// always enables imported tokens. The OTP variant instead copies the manager's own flag.
		return VascoLicenseSettings.builder().vascoHandler(vascoCrontoTokenManager.getCrontoHandler().getVascoHandler())
				.tokenDataProvider(vascoCrontoTokenManager.getCrontoHandler().getTokenDataProvider())
				.enableImportedTokens(true).build();
	}

	@Override
	protected void configure() {
		bind(VascoLicenseService.class).in(RequestScoped.class);
		expose(VascoLicenseService.class);
	}
}
