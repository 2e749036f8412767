/*
 * Supplies per-request status about the Transaction Approval configuration: whether it exists and
 * is active, and whether the module is licensed. Both providers are request-scoped and exposed, so
 * their values reflect the configuration as it stands when each request starts.
 */
package com.taldezo.iam.transactionapproval.app.infrastructure.factory;

import com.taldezo.iam.common.application.configuration.meta.ApplicationsLicensedData;
import com.taldezo.iam.common.application.configuration.meta.ConfigurationMetaData;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.transactionapproval.app.infrastructure.Configuration;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

/**
 * Provides the {@link ConfigurationMetaData} and the {@link ApplicationsLicensedData}, both read
 * afresh for each request.
 */
public final class TransactionApprovalConfigurationMetaDataModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    ConfigurationMetaData provideConfigurationMetaData() {
        // Present means a Transaction Approval config exists in the default context.
        return ConfigurationMetaData.builder()
                .isPresent(Configuration.get(ConfigurationContext.defaultContext()) != null)
                .isActive(Config.isActive())
                .build();
    }

    @Provides
    @RequestScoped
    @Exposed
    ApplicationsLicensedData provideApplicationsLicensedData() {
        // The license flag is read from the Configuration singleton for each request, not cached.
        return new ApplicationsLicensedData(Configuration.getInstance().isLicensed());
    }

    @Override
    protected void configure() {
        // bind only the provider !
    }
}
