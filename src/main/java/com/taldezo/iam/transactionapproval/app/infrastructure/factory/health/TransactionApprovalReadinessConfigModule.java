/*
 * Supplies, per request, the optional readiness health check config of the Transaction Approval
 * App. It consults the global active flag and the default context's configuration, and turns every
 * case where that configuration is unavailable into an empty Optional instead of an error.
 */
package com.taldezo.iam.transactionapproval.app.infrastructure.factory.health;

import com.taldezo.iam.common.application.configuration.health.ModuleReadinessConfig;
import com.taldezo.iam.core.misc.util.config.Config;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.taldezo.iam.transactionapproval.app.infrastructure.Configuration;
import com.taldezo.iam.transactionapproval.application.configuration.TransactionApprovalApp;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

/**
 * Exposes the readiness config of the Transaction Approval App, read for each request.
 */
public final class TransactionApprovalReadinessConfigModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    Optional<ModuleReadinessConfig> provideTransactionApprovalModuleReadinessConfig() {
        // Empty while the config is inactive or cannot be read, so only the built-in checks run.
        if (!Config.isActive()) {
            return Optional.empty();
        }
        try {
            // ofNullable covers a missing config, and map yields empty when the app has no
            // readiness endpoint set.
            return Optional.ofNullable(Configuration.get(ConfigurationContext.defaultContext()))
                    .map(TransactionApprovalApp::getReadinessHealthCheckEndpoint);
        } catch (final IllegalStateException e) { // NOSONAR
            // the configuration is not initialized
            return Optional.empty();
        }
    }

    @Override
    protected void configure() {
        // bindings come from the provider methods
    }
}
