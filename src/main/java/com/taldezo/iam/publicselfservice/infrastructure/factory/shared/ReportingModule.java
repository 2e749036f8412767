/*
 * Binds Reporting to DefaultReporting in a private module and exposes only the interface, so any
 * injector that installs the module can request Reporting.
 */
package com.taldezo.iam.publicselfservice.infrastructure.factory.shared;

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
