/*
 * Exposes the pattern and replacement string from the transform-package
 * RegexStringTransformerConfig, so a regex string transformation built inside this injector
 * receives its settings directly.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.transform.RegexStringTransformerConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.regex.Pattern;

/**
 * Injection module for the regex string transformation configured by {@link RegexStringTransformerConfig}.
 */
@ModuleForConfig(RegexStringTransformerConfig.class)
public final class RegexStringTransformationModule extends PrivateModule {

   /**
    * Bound as bare Pattern and String keys, without qualifiers.
    */
   @Provides
   @Exposed
   Pattern providePattern(RegexStringTransformerConfig config) {
      return config.getPattern();
   }

   @Provides
   @Exposed
   String provideReplacement(RegexStringTransformerConfig config) {
      return config.getReplacement();
   }

   @Override
   protected void configure() {
      // nothing else to do
   }

}
