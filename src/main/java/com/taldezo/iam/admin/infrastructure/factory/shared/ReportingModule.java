/*
 * Binds the Reporting interface to DefaultReporting and exposes it. The implementation is created
 * inside this private module, while callers see only the interface.
 */
package com.taldezo.iam.admin.infrastructure.factory.shared;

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
