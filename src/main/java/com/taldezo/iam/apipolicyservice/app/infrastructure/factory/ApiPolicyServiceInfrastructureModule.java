/*
 * Binds the session services for a service that keeps no IAM sessions. Session timeout settings
 * are built per request from fixed values. IamSessionService resolves to an implementation whose
 * every method throws UnsupportedOperationException. SessionService resolves to
 * SessionServiceImpl. Only the exposed bindings are visible outside this private module.
 */
package com.taldezo.iam.apipolicyservice.app.infrastructure.factory;

import com.taldezo.iam.apipolicyservice.application.configuration.ApiPolicyServiceAppConfig;
import com.taldezo.iam.common.domain.model.session.IamSession;
import com.taldezo.iam.common.domain.model.session.ReadOnlyIamSessionData;
import com.taldezo.iam.common.domain.model.session.SessionTimeoutSettings;
import com.taldezo.iam.common.domain.service.SessionService;
import com.taldezo.iam.common.domain.service.session.IamSessionService;
import com.taldezo.iam.common.infrastructure.session.SessionServiceImpl;
import com.google.inject.Exposed;
import com.google.inject.PrivateModule;
import com.google.inject.Provides;
import com.google.inject.TypeLiteral;
import com.google.inject.servlet.RequestScoped;

import java.time.Duration;
import java.util.Optional;

/**
 * Contains dependency injection configuration for infrastructure classes of the API Policy Service App.
 */
public class ApiPolicyServiceInfrastructureModule extends PrivateModule {

    @Provides
    @RequestScoped
    @Exposed
    SessionTimeoutSettings provideSessionTimeoutSettings(
            final ApiPolicyServiceAppConfig apiPolicyAppConfig) {
       // Every request gets the same one-second duration and an empty Optional, whatever config is
       // injected.
       return new SessionTimeoutSettings(Duration.ofSeconds(1), Optional.empty());
    }

    @Override
    protected void configure() {
        // Bound with toInstance, so a single NoIamSessionService instance serves every injection
        // for the injector's lifetime.
        bind(new TypeLiteral<IamSessionService<?>>() { }).toInstance(new NoIamSessionService());
        expose(new TypeLiteral<IamSessionService<?>>() { });

        // SessionServiceImpl stays private to this module, and callers outside it only see the
        // SessionService interface.
        bind(SessionService.class).to(SessionServiceImpl.class);
        // expose the implementation as Session Service
        expose(SessionService.class);
    }

    /**
     * Any attempt to retrieve, create, update, remove or renew a session fails immediately with
     * UnsupportedOperationException.
     */
    private static final class NoIamSessionService implements IamSessionService<IamSession> {
        @Override
        public IamSession retrieveOrCreateSession() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Optional<ReadOnlyIamSessionData> retrieveReadOnlySessionData() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void updateSession(IamSession session) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void removeSession(IamSession session) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void renewSessionNonce(IamSession session) {
            throw new UnsupportedOperationException();
        }
    }
}
