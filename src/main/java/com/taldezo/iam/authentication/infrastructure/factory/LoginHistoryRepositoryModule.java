/*
 * Chooses the login history repository from the optional target-applications config, falling back
 * to a no-op repository.
 */
package com.taldezo.iam.authentication.infrastructure.factory;

import com.taldezo.iam.authentication.application.configuration.targetapp.TargetApplicationsConfig;
import com.taldezo.iam.base.api.infrastructure.plugin.PluginConfigToLogic;
import com.taldezo.iam.common.domain.model.loginhistory.LoginHistoryRepository;
import com.taldezo.iam.common.infrastructure.loginhistory.NoLoginHistoryRepository;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

/**
 * Set up login history repository.
 */
public final class LoginHistoryRepositoryModule extends PrivateModule {

    @Exposed
    @Provides
    LoginHistoryRepository getLoginHistoryRepository(Optional<TargetApplicationsConfig> authConfig, PluginConfigToLogic toLogic) {
        // The fallback applies when the config is absent or has no repository configured, so the
        // exposed binding always resolves to some repository. orElseGet creates the fallback only
        // in that case.
        return authConfig
            .flatMap(TargetApplicationsConfig::getLoginHistoryRepository)
            .map(toLogic::<LoginHistoryRepository>getLogic)
            .orElseGet(NoLoginHistoryRepository::new);
    }

    @Override
    protected void configure() {
        // no-op
    }
}
