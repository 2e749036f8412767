/*
 * Exposes a request-scoped LocalePreferenceConfiguration built from the request's Loginapp
 * language settings.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.common.application.configuration.language.LanguageSettings;
import com.taldezo.iam.common.application.locale.LocalePreferenceConfiguration;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public final class LoginappLocalePreferenceModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    LocalePreferenceConfiguration provide(Loginapp loginapp) {
        // Only the default language and the valid languages are carried over; no other language
        // setting is used here.
        LanguageSettings languageSettings = loginapp.getLanguageSettings();
        return new LocalePreferenceConfiguration(
            languageSettings.getDefaultLanguage(),
            languageSettings.getValidLanguages());
    }

    @Override
    protected void configure() {
        // nothing
    }
}
