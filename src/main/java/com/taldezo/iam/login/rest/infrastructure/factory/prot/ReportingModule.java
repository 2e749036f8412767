/*
 * Binds Reporting to DefaultReporting and exposes only the interface. Because no scope is given,
 * Guice creates a new DefaultReporting for each injection.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.prot;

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
