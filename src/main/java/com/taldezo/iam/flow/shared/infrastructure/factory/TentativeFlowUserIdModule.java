/*
 * Guice private module that makes TentativeFlowUserId available once per request to the parent
 * injector.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.flow.shared.domain.model.user.TentativeFlowUserId;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

public final class TentativeFlowUserIdModule extends PrivateModule {

  @Override
  protected void configure() {
    // Untargeted binding of the concrete class. Guice constructs it itself and keeps one instance
    // per request.
    bind(TentativeFlowUserId.class).in(RequestScoped.class);
    expose(TentativeFlowUserId.class);
  }

}
