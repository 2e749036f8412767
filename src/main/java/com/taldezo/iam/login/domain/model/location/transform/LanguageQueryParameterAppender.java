/*
 * Adds or replaces one query parameter on the URI, set to the current user's language and
 * optionally its country. It never vetoes or stops the chain; it always yields a plain value.
 * Settings and locale are fetched through providers on every call, so each transformation sees the
 * values current at that moment.
 */
package com.taldezo.iam.login.domain.model.location.transform;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.domain.service.uri.UrlUtils;
import com.taldezo.iam.common.api.domain.model.location.transform.TransformationResult;
import com.taldezo.iam.common.api.domain.model.location.transform.URITransformer;
import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.login.application.configuration.location.transform.LanguageQueryParameterAppenderConfig;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.net.URI;

import lombok.Builder;

@Builder
@LogicForConfig(LanguageQueryParameterAppenderConfig.class)
public final class LanguageQueryParameterAppender implements URITransformer {

    private final Provider<LanguageQueryParameterAppenderSettings> settings;
    private final Provider<CurrentLocale> currentLocale;

    @Inject
    public LanguageQueryParameterAppender(Provider<LanguageQueryParameterAppenderSettings> settings, Provider<CurrentLocale> currentLocale) {
        this.settings = settings;
        this.currentLocale = currentLocale;
    }

    @Override
    public TransformationResult<URI> transform(URI input) {
        // URI.create throws an unchecked IllegalArgumentException when the rebuilt string is not a
        // valid URI, rather than returning a veto.
        URI result = URI.create(UrlUtils.replaceOrAddParameterInUrl(input.toString(),
                settings.get().parameterName(),
                languageParameter()));
        return TransformationResult.value(result);
    }

    private String languageParameter() {
        String language = currentLocale.get().getLanguage();
        // With language "de" and country "CH" the value is "de_CH". With no country it falls back
        // to the bare "de", and when appendCountry is off the result is also "de".
        if (settings.get().appendCountry()) {
            return currentLocale.get().getCountry()
                    .map(country -> String.join("_", language, country))
                    .orElse(language);
        }
        return language;
    }
}
