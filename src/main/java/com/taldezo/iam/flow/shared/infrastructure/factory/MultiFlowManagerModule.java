/*
 * Guice private module that binds both MultiFlowManager and FlowSessionManager to
 * MultiFlowManagerImpl, each with request scope and exposed to the parent injector.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.flow.domain.model.session.FlowSessionManager;
import com.taldezo.iam.flow.domain.service.MultiFlowManager;
import com.taldezo.iam.flow.shared.domain.service.MultiFlowManagerImpl;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

/**
 * Creates beans for interface {@link MultiFlowManager} and related services.
 */
public final class MultiFlowManagerModule extends PrivateModule {

  @Override
  protected void configure() {
    // Request scoped, so within a request each injection of this key returns the same manager.
    bind(MultiFlowManager.class).to(MultiFlowManagerImpl.class).in(RequestScoped.class);
    expose(MultiFlowManager.class);

    // The same implementation class also serves the FlowSessionManager key, with its own
    // request-scoped binding.
    bind(FlowSessionManager.class).to(MultiFlowManagerImpl.class).in(RequestScoped.class);
    expose(FlowSessionManager.class);
  }

}
