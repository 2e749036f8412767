/*
 * Derives the locale preference configuration from the admin app's language settings once per
 * request and exposes it, giving other modules the default language and the valid languages as one
 * object.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.shared;

import com.taldezo.iam.admin.application.configuration.Adminapp;
import com.taldezo.iam.admin.application.configuration.AdminappLanguageSettings;
import com.taldezo.iam.common.application.locale.LocalePreferenceConfiguration;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public class AdminappLocalePreferenceModule extends PrivateModule {

	@Override
	protected void configure() {

	}

	@Provides
	@RequestScoped
	@Exposed
	LocalePreferenceConfiguration provide(Adminapp adminapp) {
		AdminappLanguageSettings languageSettings = adminapp.getLanguageSettings();
		// Both values come from the same AdminappLanguageSettings instance read on the line above.
		return new LocalePreferenceConfiguration(languageSettings.getDefaultLanguage(), languageSettings.getValidLanguages());
	}
}
