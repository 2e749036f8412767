/*
 * Supplies locales through LanguageSettings: the user locale from a string value read at call
 * time, and the default locale by passing no value at all.
 */
package com.taldezo.iam.login.app.application.service;

import com.taldezo.iam.base.api.domain.model.user.UserId;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.common.application.configuration.language.LanguageSettings;
import com.taldezo.iam.common.domain.service.event.LocaleProvider;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.inject.Provider;

import java.util.Locale;

public class LoginappLocaleProvider implements LocaleProvider {


    /**
     * get() is called on every userLocale call, so the value comes from the provider at that
     * moment, not at construction.
     */
    private final Provider<ValueProvider<String>> localString;
    private final LanguageSettings languageSettings;

    @Override
    public Locale userLocale(UserId userId) {
        // userId is not consulted, and getValidLocale decides what locale an unknown or missing
        // value yields.
        return languageSettings.getValidLocale(localString.get().getValue());
    }

    @Override
    public Locale defaultLocale() {
        // Passing null means no requested language, which leaves the choice entirely to
        // LanguageSettings.
        return languageSettings.getValidLocale(null);
    }


    @SuppressFBWarnings(justification = "generated code")
    public LoginappLocaleProvider(Provider<ValueProvider<String>> localString, LanguageSettings languageSettings) {
        this.localString = localString;
        this.languageSettings = languageSettings;
    }
}
