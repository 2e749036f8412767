/*
 * Supplies the language of the current locale as a string value.
 */
package com.taldezo.iam.flow.shared.domain.model.valueprovider;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.api.domain.model.user.CurrentLocale;
import com.taldezo.iam.common.api.domain.model.valueprovider.ValueProvider;
import com.taldezo.iam.flow.shared.application.configuration.valueprovider.DisplayLanguageStringProviderConfig;

import jakarta.annotation.Nonnull;
import jakarta.inject.Inject;

import lombok.NonNull;

@LogicForConfig(DisplayLanguageStringProviderConfig.class)
public class DisplayLanguageStringProvider implements ValueProvider<String> {

  @NonNull private final CurrentLocale locale;

  @Inject
  public DisplayLanguageStringProvider(@Nonnull final CurrentLocale locale) {
    this.locale = locale;
  }

  @Override
  public String getValue() {
    // The result comes straight from the injected locale, with no fallback or conversion.
    return locale.getLanguage();
  }
}
