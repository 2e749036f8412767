/*
 * Exposes the pattern, replacement string and stop flag from the location-transform
 * RegexStringTransformerConfig, so a transformer built inside this injector receives its regex
 * settings directly.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.location.transform.RegexStringTransformerConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.regex.Pattern;

/**
 * Injection module for the regex based string transformer configured by {@link RegexStringTransformerConfig}.
 */
@ModuleForConfig(RegexStringTransformerConfig.class)
public class RegexBasedStringTransformerModule extends PrivateModule {

   @Provides
   @Exposed
   Pattern providePattern (RegexStringTransformerConfig config) {
      return config.getPattern();
   }

   @Provides
   @Exposed
   String provideReplacement (RegexStringTransformerConfig config) {
      return config.getReplacement();
   }
   /**
    * A bare boolean key; any other bare boolean binding in the same injector would collide with
    * it.
    */
   @Provides
   @Exposed
   boolean provideStopAfterSuccessfulTransformation (RegexStringTransformerConfig config) {
      return config.isStopAfterSuccessfulTransformation();
   }
   @Override
   protected void configure() {
      // nothing else to do
   }


}
