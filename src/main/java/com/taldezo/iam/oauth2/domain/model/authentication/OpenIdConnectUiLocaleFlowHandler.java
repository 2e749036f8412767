/*
 * Turns the ui_locales of an authentication request into a locale. The requested language tags are
 * resolved through the locale preferences, and the resolved locale becomes the current locale and
 * is returned. When the preferences hand back their default locale although the request never
 * asked for it, the current locale is left unchanged and returned instead.
 */
package com.taldezo.iam.oauth2.domain.model.authentication;

import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.common.domain.model.locale.LocalePreferences;
import com.taldezo.iam.oauth2.domain.model.OAuth2Language;
import com.taldezo.iam.oauth2.domain.model.codegrant.OpenIdConnectAuthenticationRequest;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Handles the ui_locales parameter of an {@link OpenIdConnectAuthenticationRequest}.
 */
public final class OpenIdConnectUiLocaleFlowHandler {

    private final LocalePreferences localePreferences;
    private final CurrentLocale currentLocale;

    @Inject
    public OpenIdConnectUiLocaleFlowHandler(LocalePreferences localePreferences, CurrentLocale currentLocale) {
        this.localePreferences = localePreferences;
        this.currentLocale = currentLocale;
    }

    /**
     * Updates the locale from the request and determines it if valid.
     *
     * @param authenticationRequest for retrieving locales
     * @return a valid locale if present
     */
    public Optional<Locale> determineLocaleAndUpdateCurrentLocale(OpenIdConnectAuthenticationRequest
            authenticationRequest) {
        // Converts each requested locale to a language tag string, keeping the request's order for
        // forLanguagesInOrder.
        final List<String> requestedUiLocales = authenticationRequest
                .getUiLocales()
                .stream()
                .map(OAuth2Language::asLanguageTagString)
                .collect(Collectors.toList());

        if (!requestedUiLocales.isEmpty()) {
            final Locale localeFromRequest = localePreferences.forLanguagesInOrder(requestedUiLocales);

            // For example, if the request asks only for ja and the preferences return the default
            // en, no range from ja matches en, so the existing current locale is returned without
            // an update.
            if (isDefaultEqualsRequestedLocale(localeFromRequest) &&
                    !containsLocaleInRequestedLocales(localePreferences.getDefaultLocale(), requestedUiLocales)) {
                // if we got the default locale back, but requested something different, keep the current locale
                return Optional.of(currentLocale.get());
            }
            currentLocale.update(localeFromRequest);

            return Optional.of(localeFromRequest);
        }
        // With no ui_locales, the current locale is neither read nor updated.
        return Optional.empty();
    }

    private boolean isDefaultEqualsRequestedLocale(Locale localeFromRequest) {
        return localeFromRequest.equals(localePreferences.getDefaultLocale());
    }

    private boolean containsLocaleInRequestedLocales(Locale locale, List<String> requestedUiLocales) {
        // Builds one language range per requested tag and runs Locale.lookup against the single
        // candidate locale; a non-null result means some range matches it, and an invalid tag
        // makes the LanguageRange constructor throw IllegalArgumentException.
        List<Locale.LanguageRange> ranges = requestedUiLocales.stream().map(Locale.LanguageRange::new).collect(Collectors.toList());
        return Locale.lookup(ranges, List.of(locale)) != null;
    }
}
