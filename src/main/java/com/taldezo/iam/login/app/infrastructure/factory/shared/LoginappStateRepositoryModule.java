/*
 * Exposes per-request session timeouts and the state repository for the login app. The repository
 * config is chosen by an overridable method, since the class is not final. If the default-context
 * configuration uses a session context retention policy, the default context's repository is used.
 * Otherwise the repository comes from the Loginapp injected for the request.
 */
package com.taldezo.iam.login.app.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.api.application.configuration.state.StateRepositoryConfig;
import com.taldezo.iam.common.domain.model.session.SessionTimeoutSettings;
import com.taldezo.iam.common.domain.service.state.StateRepository;
import com.taldezo.iam.flow.shared.application.configuration.context.policy.SessionContextRetentionPolicy;
import com.taldezo.iam.login.app.misc.configuration.Loginapp;
import com.taldezo.iam.plugin.api.config.ConfigurationContext;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.servlet.RequestScoped;

import jakarta.inject.Provider;

import java.util.Optional;

public class LoginappStateRepositoryModule extends PrivateModule {

    @Provides
    @Exposed
    @RequestScoped
    SessionTimeoutSettings provideSessionTimeoutSettings(Loginapp loginapp) {
        // Optional.of throws on null, so the configured session lifetime must never be null; the
        // idle timeout is passed as is.
        return new SessionTimeoutSettings(loginapp.getSessionIdleTimeout(), Optional.of(loginapp.getSessionLifetime()));
    }

    @Provides
    @Exposed
    @RequestScoped
    StateRepository provideStateRepository(Provider<Loginapp> loginapp, PluginConfigToLogic toLogic) {
        // Receives a Provider, so the request's Loginapp is resolved only when the fallback branch
        // needs it.
        return toLogic.getLogic(getStateRepositoryConfig(loginapp));
    }

    protected StateRepositoryConfig getStateRepositoryConfig(Provider<Loginapp> loginapp) {
        // The policy is read from the default-context configuration, not from the request's
        // Loginapp, so every request takes the same branch.
        if (Loginapp.get(ConfigurationContext.defaultContext())
                .getContextRetentionPolicy() instanceof SessionContextRetentionPolicy) {
            return Loginapp.get(ConfigurationContext.defaultContext()).getStateRepository();
        }
        // Fallback for any other retention policy: use the repository configured on the request's
        // Loginapp.
        return loginapp.get().getStateRepository();
    }

    @Override
    protected void configure() {
        // nothing to bind
    }
}
