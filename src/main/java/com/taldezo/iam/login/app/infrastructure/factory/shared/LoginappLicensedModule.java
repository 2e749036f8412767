/*
 * Exposes, per request, an ApplicationsLicensedData carrying the licence flag read from the
 * Configuration singleton.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.common.application.configuration.meta.ApplicationsLicensedData;
import com.taldezo.iam.login.app.misc.config.Configuration;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public final class LoginappLicensedModule extends PrivateModule {

    @Provides
    @Exposed
    @RequestScoped
    ApplicationsLicensedData provideApplicationsLicensedData() {
        // The flag is read anew each time a request needs it, so a changed value in Configuration
        // shows up on the next request.
        return new ApplicationsLicensedData(Configuration.getInstance().isLicensed());
    }

    @Override
    protected void configure() {
        // nothing
    }
}
