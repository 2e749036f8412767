/*
 * Wires a letter order step as a plain private module. It binds the Airlock2FA user repository and
 * exposes it, and it exposes an optional Airlock2FA user for the current user and an optional
 * activation letter order service. The service's order repository is built privately from the
 * JooqConfig in the step config's Airlock2FA settings, so the chain runs from config to JooqConfig
 * to repository to service.
 */
package com.taldezo.iam.flow.shared.infrastructure.factory.step;

import com.taldezo.iam.base.api.infrastructure.plugin.ModuleForConfig;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.api.domain.model.user.User;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.factor.domain.model.airlock2fa.Airlock2FAUser;
import com.taldezo.iam.factor.domain.service.airlock2fa.Airlock2FAActivationLetterOrderServiceImpl;
import com.taldezo.iam.factor.domain.service.airlock2fa.activation.Airlock2FAActivationLetterOrderService;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAActivationLetterOrderRepository;
import com.taldezo.iam.factor.domain.service.airlock2fa.repository.Airlock2FAUserRepository;
import com.taldezo.iam.factor.infrastructure.repository.airlock2fa.Airlock2FAActivationLetterOrderRepositoryImpl;
import com.taldezo.iam.factor.infrastructure.repository.airlock2fa.Airlock2FAUserRepositoryImpl;
import com.taldezo.iam.flow.shared.application.configuration.airlock2fa.Airlock2FALetterOrderStepConfig;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;

import jakarta.inject.Provider;

import java.util.Optional;

@ModuleForConfig(Airlock2FALetterOrderStepConfig.class)
public final class Airlock2FALetterOrderStepModule extends PrivateModule {

    @Override
    protected void configure() {
        bind(Airlock2FAUserRepository.class).to(Airlock2FAUserRepositoryImpl.class);
        expose(Airlock2FAUserRepository.class);
    }

    @Provides
    @Exposed
    Optional<Airlock2FAUser> provideAirlock2FAUser(Airlock2FAUserRepository repository, User user) {
        // Kept as an Optional, so a user with no Airlock2FA account yields empty here instead of
        // failing injection.
        return repository.findBy(user.getId());
    }

    /**
     * TimeProvider is not bound in this module and must come from an enclosing injector.
     */
    @Provides
    @Exposed
    Optional<Airlock2FAActivationLetterOrderService> provideAirlock2FAActivationLetterOrderService(
            Provider<Airlock2FAActivationLetterOrderRepository> orderRepository,
            Provider<TimeProvider> timeProvider) {
        // Always present. The repository and time provider are passed as Providers, so they are
        // resolved through get() and not when this method runs.
        return Optional.of(
                new Airlock2FAActivationLetterOrderServiceImpl(orderRepository, timeProvider));
    }

    @Provides
    Airlock2FAActivationLetterOrderRepository provideAirlock2FAActivationLetterOrderRepository(JooqConfig jooqConfig) {
        // Not exposed, so outside this module it is reachable only through the service's Provider.
        return new Airlock2FAActivationLetterOrderRepositoryImpl(jooqConfig);
    }

    @Provides
    JooqConfig provideJooqConfig(Airlock2FALetterOrderStepConfig config) {
        // Reads the database configuration from the repository section of the step config's
        // Airlock2FA settings.
        return config.getAirlock2faSettings().getRepository().jooqConfig();
    }
}
