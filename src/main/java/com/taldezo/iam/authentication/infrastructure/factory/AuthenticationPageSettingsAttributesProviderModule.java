/*
 * Exposes the list of page settings attribute providers for authentication pages, which holds just
 * the self-unlock flow provider.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.infrastructure.service.ui.AuthenticationPageSettingsAttributesProvider;
import com.taldezo.iam.authentication.infrastructure.service.ui.SelfUnlockFlowPageSettingsAttributeProvider;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.List;

/**
 * Provides a list of {@link AuthenticationPageSettingsAttributesProvider}
 */
public final class AuthenticationPageSettingsAttributesProviderModule extends PrivateModule {

	@Exposed
	@Provides
	List<AuthenticationPageSettingsAttributesProvider> provideAuthenticationPageSettingsAttributesProviders(
		SelfUnlockFlowPageSettingsAttributeProvider selfUnlockFlowPageSettingsAttributeProvider
	) {
		// List.of returns an immutable list, so adding a provider means adding a parameter here
		// and an element to this call.
		return List.of(selfUnlockFlowPageSettingsAttributeProvider);
	}

	@Override
	protected void configure() {

	}
}
