/*
 * Guice private module that supplies a per-request SingleUserLock. It also binds
 * SingleRequestPerUserService to its implementation, with both exposed and request scoped.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.common.domain.service.SingleRequestPerUserService;
import com.taldezo.iam.flow.shared.domain.model.session.SingleUserLock;
import com.taldezo.iam.flow.shared.domain.service.user.SingleRequestPerUserServiceImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

/**
 * Guice module that declares beans for interface {@link
 * SingleRequestPerUserService}.
 *
 */
public final class SingleRequestPerUserServiceModule extends PrivateModule {

  @Provides
  @RequestScoped
  @Exposed
  SingleUserLock provideSingleUserLock() {
    // Request scoping means one new lock per HTTP request, shared by every injection within that
    // request.
    return new SingleUserLock();
  }

  @Override
  protected void configure() {
    // The service is also request scoped, so it lives exactly as long as the lock it can be
    // injected with.
    bind(SingleRequestPerUserService.class).to(SingleRequestPerUserServiceImpl.class).in(RequestScoped.class);
    expose(SingleRequestPerUserService.class);
  }

}
