/*
 * Resolves the Vasco OTP token manager from the tokens configuration on each request. It exposes
 * that manager together with its VascoHandler, so other modules can inject either one.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.application.configuration.tokens.TokenManager;
import com.taldezo.iam.admin.application.configuration.tokens.TokensConfiguration;
import com.taldezo.iam.admin.application.configuration.tokens.vasco.VascoOtpTokenManager;
import com.taldezo.iam.base.api.domain.model.exception.ServiceConfigurationException;
import com.taldezo.iam.core.misc.util.vasco.VascoHandler;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.List;
import java.util.Optional;

public final class VascoOtpTokenManagerModule extends PrivateModule {

	@RequestScoped
	@Provides
	@Exposed
	VascoOtpTokenManager provideTokenManager(Adminapp adminapp) {
		// One message serves both failures; when the whole tokens configuration is missing it gets
		// a prefix naming that cause.
		String errorMessage = "Vasco OTP Token Manager is required when configuring a Vasco OTP Token Controller";
		TokensConfiguration tokensConfiguration = ServiceConfigurationException.checkPresent(
				adminapp.getTokensConfiguration(), "No tokens configuration found. " + errorMessage);
		List<TokenManager> tokenManagers = tokensConfiguration.getTokenManagers();
		// Only the first matching manager is used: with [CrontoM, OtpA, OtpB] the result is OtpA
		// and OtpB is ignored.
		Optional<VascoOtpTokenManager> vascoOtpTokenManager = tokenManagers
				.stream()
				.filter(VascoOtpTokenManager.class::isInstance)
				.map(VascoOtpTokenManager.class::cast)
				.findFirst();
		return ServiceConfigurationException.checkPresent(vascoOtpTokenManager, errorMessage);
	}

	@RequestScoped
	@Provides
	@Exposed
	VascoHandler provideVascoHandler(VascoOtpTokenManager vascoOtpTokenManager) {
		// Taken from the request's manager, so it is recomputed along with it for every request.
		return vascoOtpTokenManager.getVascoHandler();
	}

	@Override
	protected void configure() {
	}
}
