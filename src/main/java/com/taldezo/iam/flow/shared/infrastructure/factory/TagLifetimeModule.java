/*
 * Guice private module exposing the TagLifetimeLength read from TagLifetimeConfig through a single
 * @Provides method.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.application.configuration.tag.TagLifetimeConfig;
import com.taldezo.iam.flow.domain.model.tag.TagLifetimeLength;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

/**
 * Creates beans for interface {@link TagLifetimeLength} and related services.
 *
 */
@ModuleForConfig(TagLifetimeConfig.class)
public class TagLifetimeModule extends PrivateModule {

  @Provides
  @Exposed
  TagLifetimeLength provideLifetime(TagLifetimeConfig config) {
    // Returned as the config holds it, with no default or validation here.
    return config.getLifetime();
  }

  @Override
  protected void configure() {
    /* nothing to do here */
  }
}
