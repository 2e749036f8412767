/*
 * Builds a ConfigStringResourceProvider for each request from the resources file prefix in the
 * language settings of the injected TransactionApprovalApp, exposing it as a request-scoped
 * StringResourceProvider.
 */
package com.taldezo.iam.transactionapproval.app.infrastructure.factory;

import com.taldezo.iam.core.misc.impl.authen.ConfigStringResourceProvider;
import com.taldezo.iam.core.misc.impl.authen.StringResourceProvider;
import com.taldezo.iam.transactionapproval.application.configuration.TransactionApprovalApp;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

/**
 * Provides the {@link StringResourceProvider} of the Transaction Approval App, built from the
 * resources file prefix of its language settings.
 */
public final class TransactionApprovalStringResourceProviderModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    StringResourceProvider provideStringResourceProvider(final TransactionApprovalApp config) {
        // A new provider is built for each request, so a changed prefix applies without a restart.
        return new ConfigStringResourceProvider(config.getLanguageSettings().getResourcesFilePrefix());
    }

    @Override
    protected void configure() {
        // bind only the provider !
    }
}
