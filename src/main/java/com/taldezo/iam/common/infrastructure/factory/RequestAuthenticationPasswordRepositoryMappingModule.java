/*
 * Exposes the Pattern from RequestAuthenticationPasswordRepositoryMappingConfig to code injected
 * within this config's context.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.common.application.configuration.credential.RequestAuthenticationPasswordRepositoryMappingConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.regex.Pattern;

/**
 * Injection module for {@link RequestAuthenticationPasswordRepositoryMappingConfig}, providing its pattern.
 */
@ModuleForConfig(RequestAuthenticationPasswordRepositoryMappingConfig.class)
public final class RequestAuthenticationPasswordRepositoryMappingModule extends PrivateModule {

   @Provides
   @Exposed
   Pattern providePattern(RequestAuthenticationPasswordRepositoryMappingConfig config) {
      // Bound as a bare Pattern key without a qualifier.
      return config.getPattern();
   }

   @Override
   protected void configure() {
      // nothing to do
   }

}
