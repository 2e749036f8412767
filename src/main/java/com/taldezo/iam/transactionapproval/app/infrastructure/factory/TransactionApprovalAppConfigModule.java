/*
 * Makes the per-request TransactionApprovalApp injectable: the exposed, request-scoped provider
 * looks the app config up for the ConfigurationContext of the current request, so it is resolved
 * once per request.
 */
package com.taldezo.iam.transactionapproval.app.infrastructure.factory;

import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.transactionapproval.app.infrastructure.Configuration;
import com.taldezo.iam.transactionapproval.application.configuration.TransactionApprovalApp;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

/**
 * Provides the {@link TransactionApprovalApp} of the request's configuration context.
 */
public final class TransactionApprovalAppConfigModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    TransactionApprovalApp provideTransactionApprovalApp(final ConfigurationContext context) {
        // The context is injected; TransactionApprovalConfigurationContextModule exposes the
        // request-scoped ConfigurationContext binding.
        return Configuration.get(context);
    }

    @Override
    protected void configure() {
        // bind only the provider !
    }
}
