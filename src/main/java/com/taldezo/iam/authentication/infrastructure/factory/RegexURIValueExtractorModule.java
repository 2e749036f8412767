/*
 * Exposes the one regex Pattern from RegexURIValueExtractorConfig to the installing injector;
 * configure adds nothing.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.login.application.configuration.location.extract.RegexURIValueExtractorConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.regex.Pattern;

@ModuleForConfig(RegexURIValueExtractorConfig.class)
public class RegexURIValueExtractorModule extends PrivateModule {

  @Provides
  @Exposed
  Pattern providePattern(RegexURIValueExtractorConfig config) {
    return config.getPattern();
  }

  @Override
  protected void configure() {
    //ignore
  }
}
