/*
 * Produces a translated string. Each call reads the value map once and uses it twice: first to
 * fill the parameters of the translation key, then to fill the parameters of the translated text.
 * The locale comes from another provider's string value, and a key with no translation ends the
 * call with a FailureException.
 */
package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.misc.message.ParameterizedString;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.core.misc.impl.authen.StringResourceProvider;
import com.taldezo.iam.core.misc.util.LanguageUtils;
import com.taldezo.iam.flow.shared.api.domain.model.valueprovider.ValueMapProvider;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.TranslationValueProviderConfig;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import java.util.Locale;
import java.util.Map;

import lombok.Builder;
import lombok.NonNull;

@Builder
@LogicForConfig(TranslationValueProviderConfig.class)
public class TranslationValueProvider implements ValueProvider<String> {

    @NonNull private final ParameterizedString parameterizedTranslationKey;
    @NonNull private final StringResourceProvider stringResourceProvider;
    @NonNull private final ValueMapProvider valueMapProvider;
    @NonNull private final ValueProvider<String> localeProvider;

    @Inject
    public TranslationValueProvider(@NonNull ParameterizedString parameterizedTranslationKey, @Nonnull StringResourceProvider stringResourceProvider, @Nonnull ValueMapProvider valueMapProvider, @Nonnull ValueProvider<String> localeProvider) {
        this.parameterizedTranslationKey = parameterizedTranslationKey;
        this.valueMapProvider = valueMapProvider;
        this.stringResourceProvider = stringResourceProvider;
        this.localeProvider = localeProvider;
    }

    @Override
    public String getValue() {
        // Reading the map a single time means the key and the text are filled from the same
        // values, even if the map provider would return something different on a second call.
        Map<String, Object> values = valueMapProvider.provideValueMap();
        String formattedTranslationKey = parameterizedTranslationKey.replaceParameters(values);
        Locale locale = LanguageUtils.getLocale(localeProvider.getValue());
        // translateResourceKey returns an Optional. When it is empty, the exception message names
        // the key after substitution rather than the parameterized form, which shows exactly which
        // lookup failed.
        return ParameterizedString.parameterizedString(stringResourceProvider
                .translateResourceKey(locale, formattedTranslationKey)
                .orElseThrow(() -> new FailureException("No translation found for key '%s'".formatted(formattedTranslationKey))))
                .replaceParameters(values);
    }
}
