/*
 * Guice private module exposing a tag's optional lifetime and idle timeout from
 * TagWafTimeoutConfig through @Provides methods.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.application.configuration.tag.TagWafTimeoutConfig;
import com.taldezo.iam.flow.domain.model.tag.TagIdleTimeoutLength;
import com.taldezo.iam.flow.domain.model.tag.TagLifetimeLength;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * Provides the optional lifetime and idle timeout configured for a tag.
 */
@ModuleForConfig(TagWafTimeoutConfig.class)
public class TagWafTimeoutModule extends PrivateModule {

  @Provides
  @Exposed
  Optional<TagLifetimeLength> provideLifetime(TagWafTimeoutConfig config) {
    // Passed through as an Optional, so consumers decide how to handle an unconfigured lifetime.
    return config.lifetime();
  }

  @Provides
  @Exposed
  Optional<TagIdleTimeoutLength> provideIdleTimeout(TagWafTimeoutConfig config) {
    // The idle timeout is passed through as an Optional in the same way.
    return config.idleTimeout();
  }

  @Override
  protected void configure() {
    /* nothing to do here */
  }
}
