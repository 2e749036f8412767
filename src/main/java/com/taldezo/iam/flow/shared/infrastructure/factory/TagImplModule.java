/*
 * Guice private module exposing a tag's name from TagConfigImpl and an initial issued-at time,
 * both through @Provides methods.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.flow.api.domain.model.tag.TagName;
import com.taldezo.iam.flow.application.configuration.tag.TagConfigImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.time.Instant;

/**
 * Creates beans for interface {@link com.taldezo.iam.flow.api.application.configuration.tag.Tag} and related services.
 *
 */
@ModuleForConfig(TagConfigImpl.class)
public class TagImplModule extends PrivateModule {

  @Provides
  @Exposed
  TagName provideTagName(TagConfigImpl config) {
    return config.name();
  }

  @Provides
  @Exposed
  Instant provideInitialIssuedAt() {
    // Unscoped, so the clock is read on each injection. Two consumers created at different moments
    // get different instants.
    return Instant.now();
  }

  @Override
  protected void configure() {
    /* nothing to do here */
  }
}
