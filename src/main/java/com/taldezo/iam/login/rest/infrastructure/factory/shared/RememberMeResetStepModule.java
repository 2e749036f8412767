/*
 * Wires the remember-me reset step. It exposes the optional credential persister from
 * RememberMeResetStepConfig and the token repository implementation. It keeps that step's database
 * settings private to the module.
 */
package com.taldezo.iam.login.rest.infrastructure.factory.shared;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.core.misc.persistency.CredentialPersister;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.flow.shared.application.configuration.rememberme.RememberMeResetStepConfig;
import com.taldezo.iam.flow.shared.domain.model.rememberme.RememberMeTokenRepository;
import com.taldezo.iam.flow.shared.infrastructure.rememberme.RememberMeTokenRepositoryImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import java.util.Optional;

@ModuleForConfig(RememberMeResetStepConfig.class)
public final class RememberMeResetStepModule extends PrivateModule {

    @Provides
    @Exposed
    Optional<CredentialPersister> provideCredentialPersister(final RememberMeResetStepConfig config) {
        // A null persister in the config becomes an empty Optional rather than a failed injection.
        return Optional.ofNullable(config.getJspCredentialPersister());
    }

    @Provides
    JooqConfig provideJooqConfig(final RememberMeResetStepConfig config) {
        return config.getRepository()
            .jooqConfig();
    }

    @Override
    protected void configure() {
        bind(RememberMeTokenRepository.class).to(RememberMeTokenRepositoryImpl.class);
        // The binding must be exposed because a private module's bindings are otherwise hidden
        // from the rest of the injector.
        expose(RememberMeTokenRepository.class);
    }
}
