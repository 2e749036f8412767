/*
 * Provides request-scoped status data: the configuration is always reported as present, the active
 * flag comes from Config, and the licensed flag comes from the Configuration singleton.
 */
package com.taldezo.iam.apipolicyservice.app.infrastructure.factory;

import com.taldezo.iam.apipolicyservice.app.infrastructure.Configuration;
import com.taldezo.iam.common.application.configuration.meta.ApplicationsLicensedData;
import com.taldezo.iam.common.application.configuration.meta.ConfigurationMetaData;
import com.taldezo.iam.core.misc.util.config.Config;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

/**
 * Contains dependency injection configuration for the {@link ConfigurationMetaData}
 * and the {@link ApplicationsLicensedData}.
 */
public final class ApiPolicyServiceConfigurationMetaDataModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    ConfigurationMetaData provideConfigurationMetaData() {
        // Built anew for each request, so an activation or deactivation between requests shows up
        // in the next one.
        return ConfigurationMetaData.builder()
                .isPresent(true)
                .isActive(Config.isActive())
                .build();
    }

    @Provides
    @RequestScoped
    @Exposed
    ApplicationsLicensedData provideApplicationsLicensedData() {
        // Reflects whatever setLicensed last stored, which is false until someone calls
        // setLicensed(true).
        return new ApplicationsLicensedData(Configuration.getInstance().isLicensed());
    }

    @Override
    protected void configure() {
        // bind only the provider !
    }

}
