/*
 * Exposes the license manager held by the configuration's activator as a request-scoped binding,
 * read again from the injected Configuration in each request.
 */
package com.taldezo.iam.admin.app.infrastructure.factory.prot;

import com.taldezo.iam.admin.application.configuration.Configuration;
import com.taldezo.iam.plugin.framework.application.service.license.LicenseManager;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

public class LicenseManagerModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    LicenseManager provide(Configuration configuration) {
        return configuration.getConfigActivator().getLicenseManger();
    }

    @Override
    protected void configure() {
    }
}
