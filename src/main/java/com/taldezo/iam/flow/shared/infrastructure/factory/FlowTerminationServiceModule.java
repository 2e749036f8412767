/*
 * Guice private module that wires the flow-termination services and exposes them to the parent
 * injector. FlowTerminationServiceImpl implements both LogoutService and FlowTerminationService,
 * and FlowExitServiceImpl implements FlowExitService. Bindings in a PrivateModule are hidden
 * unless exposed, so every binding here is paired with an expose call.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.common.application.service.user.LogoutService;
import com.taldezo.iam.flow.application.service.flow.FlowTerminationService;
import com.taldezo.iam.flow.domain.service.FlowExitService;
import com.taldezo.iam.flow.shared.application.service.FlowTerminationServiceImpl;
import com.taldezo.iam.flow.shared.domain.service.FlowExitServiceImpl;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

/**
 * Guice module that creates beans for interface {@link FlowTerminationService} and related services.
 */
public final class FlowTerminationServiceModule extends PrivateModule {

  @Override
  protected void configure() {
    // This binding carries no scope. The request scope set two lines below applies only to the
    // FlowTerminationService key, not to LogoutService.
    bind(LogoutService.class).to(FlowTerminationServiceImpl.class);
    expose(LogoutService.class);

    // Request scoped, so within one HTTP request every injection of FlowTerminationService yields
    // the same instance.
    bind(FlowTerminationService.class).to(FlowTerminationServiceImpl.class).in(RequestScoped.class);
    expose(FlowTerminationService.class);

    bind(FlowExitService.class).to(FlowExitServiceImpl.class);
    expose(FlowExitService.class);
  }
}
