/*
 * Exposes LogoutDisclaimerSkipService and, for each request, an optional marker that says the
 * caller asked to skip the logout disclaimer through the skipDisclaimer query parameter.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.infrastructure.service.ui.LogoutDisclaimerSkipService;
import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.ui.application.configuration.ShowLogoutDisclaimerPageConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

@ModuleForConfig(ShowLogoutDisclaimerPageConfig.class)
public class ShowLogoutDisclaimerPageModule extends PrivateModule {

	@Exposed
	@Provides
	Optional<LogoutDisclaimerSkipService.SkipDisclaimerQueryParameter> skipLogoutDisclaimer(HttpServletRequest request) {
		// Boolean.parseBoolean is true only for "true", in any letter case. A missing parameter
		// (null), "1" or "yes" all give false, so the disclaimer is then not skipped.
		var skip = Boolean.parseBoolean(request.getParameter("skipDisclaimer"));
		return skip ? Optional.of(new LogoutDisclaimerSkipService.SkipDisclaimerQueryParameter()) : Optional.empty();
	}

	@Override
	protected void configure() {
		// An untargeted binding is needed so that expose() has something in this private module to
		// publish.
		bind(LogoutDisclaimerSkipService.class);
		expose(LogoutDisclaimerSkipService.class);
	}
}
