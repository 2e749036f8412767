/*
 * Binds FlowHistory to its implementation in request scope and exposes it, so all injections
 * within one request share one history.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory;

import com.taldezo.iam.flow.shared.domain.model.session.FlowHistory;
import com.taldezo.iam.flow.shared.domain.model.session.FlowHistoryImpl;
import com.google.inject.PrivateModule;
import com.google.inject.servlet.RequestScoped;

public class FlowHistoryModule extends PrivateModule {

  @Override
  protected void configure() {
    bind(FlowHistory.class).to(FlowHistoryImpl.class).in(RequestScoped.class);
    expose(FlowHistory.class);
  }

}
