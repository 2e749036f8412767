/*
 * Exposes a per-request StringResourceProvider whose resource file prefix comes from the Loginapp
 * language settings.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.common.application.configuration.language.LanguageSettings;
import com.taldezo.iam.core.misc.impl.authen.ConfigStringResourceProvider;
import com.taldezo.iam.core.misc.impl.authen.StringResourceProvider;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public final class LoginappStringResourceProviderModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    StringResourceProvider provideLoginappStringResourceProvider(Loginapp loginapp) {
        LanguageSettings languageSettings = loginapp.getLanguageSettings();
        // Built once per request from the Loginapp resolved for that request, so the prefix
        // follows that request's language settings.
        return new ConfigStringResourceProvider(languageSettings.getResourcesFilePrefix());
    }

    @Override
    protected void configure() {
        // nothing to bind
    }
}
