/*
 * Binds Reporting to DefaultReporting and exposes it, so other modules can inject this
 * implementation through the interface.
 */
package com.taldezo.iam.transactionapproval.infrastructure.factory;

import com.taldezo.iam.reporting.api.domain.model.logger.Reporting;
import com.taldezo.iam.reporting.domain.model.DefaultReporting;
import com.google.inject.PrivateModule;

/**
 * Module to provide reporting tools to transaction approval.
 */
public class ReportingModule extends PrivateModule {
  @Override
  protected void configure() {
    bind(Reporting.class).to(DefaultReporting.class);

    expose(Reporting.class);
  }
}
