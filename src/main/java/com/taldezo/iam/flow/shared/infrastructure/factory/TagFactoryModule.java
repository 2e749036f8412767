/*
 * Guice private module binding TagFactory to TagFactoryImpl in request scope and exposing it.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.flow.api.application.configuration.tag.TagFactory;
import com.taldezo.iam.flow.infrastructure.TagFactoryImpl;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

/**
 * Creates beans for interface {@link TagFactory} and related services.
 */
public class TagFactoryModule extends PrivateModule {

  @Override
  protected void configure() {
    // Request scoped, so one TagFactory instance serves all injections within a request.
    bind(TagFactory.class).to(TagFactoryImpl.class).in(RequestScoped.class);
    expose(TagFactory.class);
  }
}
