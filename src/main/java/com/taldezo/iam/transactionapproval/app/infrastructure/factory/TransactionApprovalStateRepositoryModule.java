/*
 * Derives per-request session settings and the state repository from the injected
 * TransactionApprovalApp config. Both bindings are request-scoped and exposed, so a config change
 * takes effect with the next request.
 */
package com.taldezo.iam.transactionapproval.app.infrastructure.factory;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.domain.model.session.SessionTimeoutSettings;
import com.taldezo.iam.common.domain.service.state.StateRepository;
import com.taldezo.iam.transactionapproval.application.configuration.TransactionApprovalApp;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import java.util.Optional;

/**
 * Provides the state repository and the session timeouts of the Transaction Approval App, used by
 * its flow based session repository.
 */
public final class TransactionApprovalStateRepositoryModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    SessionTimeoutSettings provideSessionTimeoutSettings(final TransactionApprovalApp config) {
        // The idle timeout is taken as is; the lifetime is wrapped in Optional.of, so it is always
        // present, and a null lifetime would throw a NullPointerException.
        return new SessionTimeoutSettings(config.getSessionIdleTimeout(), Optional.of(config.getSessionLifetime()));
    }

    @Provides
    @RequestScoped
    @Exposed
    StateRepository provideStateRepository(final TransactionApprovalApp config, final PluginConfigToLogic toLogic) {
        // The configured state repository plugin config is turned into its logic instance by
        // PluginConfigToLogic.
        return toLogic.getLogic(config.getStateRepository());
    }

    @Override
    protected void configure() {
        // bind only the providers !
    }
}
