/*
 * Turns a repository configuration into an accepted SSO ticket repository by dispatching on the
 * config's concrete type. A persistent config yields a repository built from its jooqConfig and a
 * real clock, and an in-memory config yields an in-memory repository tied to the configured tenant
 * id. Any other config type is rejected with a FailureException, and the class itself is a static
 * utility that cannot be instantiated.
 */
package com.taldezo.iam.common.infrastructure.factory;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.misc.time.RealTimeProvider;
import com.taldezo.iam.common.application.configuration.sso.InMemoryAcceptedSsoTicketRepositoryConfig;
import com.taldezo.iam.common.application.configuration.sso.PersistentAcceptedSsoTicketRepositoryConfig;
import com.taldezo.iam.common.domain.service.sso.AcceptedSsoTicketRepository;
import com.taldezo.iam.common.domain.service.sso.PersistentAcceptedSsoTicketRepository;
import com.taldezo.iam.common.infrastructure.sso.InMemoryAcceptedSsoTicketRepository;
import com.taldezo.iam.common.infrastructure.sso.PersistentAcceptedSsoTicketRepositoryImpl;
import com.taldezo.iam.core.application.configuration.AcceptedSsoTicketRepositoryConfig;
import com.taldezo.iam.database.infrastructure.TenantId;

public final class AcceptedSsoTicketRepositoryFactory {

    public static AcceptedSsoTicketRepository createAcceptedSsoTicketRepository(AcceptedSsoTicketRepositoryConfig acceptedSsoTicketRepository) {
        if (acceptedSsoTicketRepository instanceof PersistentAcceptedSsoTicketRepositoryConfig config) {
            return createPersistedAcceptedSsoTicketRepository(config);
        } else if (acceptedSsoTicketRepository instanceof InMemoryAcceptedSsoTicketRepositoryConfig config) {
            return createInMemoryAcceptedSsoTicketRepository(config);
        }

        // Reached only when neither pattern matched; a null config fails both instanceof tests and
        // then throws NullPointerException at getClass() instead of FailureException.
        throw new FailureException(String.format("AcceptedSsoTicketRepository must be %s or %s but was %s.",
                PersistentAcceptedSsoTicketRepositoryConfig.class.getSimpleName(),
                InMemoryAcceptedSsoTicketRepositoryConfig.class.getSimpleName(),
                acceptedSsoTicketRepository.getClass().getSimpleName()));
    }

    private static InMemoryAcceptedSsoTicketRepository createInMemoryAcceptedSsoTicketRepository(InMemoryAcceptedSsoTicketRepositoryConfig config) {
        // The lambda defers reading config.tenantId() until the repository invokes it, rather than
        // reading it once at creation.
        return new InMemoryAcceptedSsoTicketRepository(() -> TenantId.tenantId(config.tenantId()));
    }

    /**
     * Public, unlike the in-memory variant, and returns the narrower persistent repository type,
     * so callers can build a persistent repository directly.
     */
    public static PersistentAcceptedSsoTicketRepository createPersistedAcceptedSsoTicketRepository(PersistentAcceptedSsoTicketRepositoryConfig config) {
        return new PersistentAcceptedSsoTicketRepositoryImpl(config.jooqConfig(), new RealTimeProvider());
    }

    private AcceptedSsoTicketRepositoryFactory() {
        // Throwing here means even a reflective call cannot create an instance.
        throw new AssertionError();
    }
}
