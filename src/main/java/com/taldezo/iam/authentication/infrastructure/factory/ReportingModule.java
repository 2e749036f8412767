/*
 * Binds Reporting to DefaultReporting and exposes that binding, so Reporting injection points in
 * the installing injector get this implementation.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.reporting.api.domain.model.logger.Reporting;
import com.taldezo.iam.reporting.domain.model.DefaultReporting;
import com.google.inject.PrivateModule;

public class ReportingModule extends PrivateModule {

  @Override
  protected void configure() {
    bind(Reporting.class).to(DefaultReporting.class);
    expose(Reporting.class);
  }
}
