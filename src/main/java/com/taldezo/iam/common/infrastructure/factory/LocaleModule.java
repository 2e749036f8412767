/*
 * Resolves the locale for each request. The configured locale preferences are exposed in request
 * scope. The current locale is then chosen by matching the request's Accept-Language header
 * against those preferences.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.common.application.locale.LocalePreferenceConfiguration;
import com.taldezo.iam.common.domain.model.locale.LocalePreferences;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.servlet.http.HttpServletRequest;

public class LocaleModule extends PrivateModule {

    @Override
    protected void configure() {
        // nothing to configure
    }

    @Provides
    @RequestScoped
    @Exposed
    LocalePreferences localePreferences(LocalePreferenceConfiguration config) {
        return config.getPreferences();
    }

    @Provides
    @RequestScoped
    @Exposed
    CurrentLocale currentLocale(HttpServletRequest request,
                         LocalePreferences preferences) {
        // The servlet API returns null when the header is absent, and that null is passed
        // unchanged to forAcceptLanguage.
        String acceptLanguage = request.getHeader("Accept-Language");
        return new CurrentLocale( preferences.forAcceptLanguage(acceptLanguage) );
    }
}
