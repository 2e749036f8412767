/*
 * Stores accepted SSO ticket IDs in process memory, split by the tenant the injected provider
 * returns at call time. The tenant map and the last-cleanup time are static, so every instance in
 * the JVM shares them, and nothing survives a restart. A store may trigger a sweep of expired
 * tickets across all tenants, at most about once every ten seconds; lookups never trigger one.
 */
package com.taldezo.iam.common.infrastructure.sso;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.common.application.configuration.sso.InMemoryAcceptedSsoTicketRepositoryConfig;
import com.taldezo.iam.common.domain.service.sso.AcceptedSsoTicketRepository;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.google.common.annotations.VisibleForTesting;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@LogicForConfig(InMemoryAcceptedSsoTicketRepositoryConfig.class)
public final class InMemoryAcceptedSsoTicketRepository implements AcceptedSsoTicketRepository {
    /**
     * Starts at the epoch, so the first store after the class loads always runs a cleanup.
     */
    private static Instant latestCleanup = Instant.EPOCH;
    private static final Map<TenantId, AcceptedSsoTickets> ACCEPTED_TICKETS = new ConcurrentHashMap<>();
    private final Provider<TenantId> tenantId;

    @Inject
    public InMemoryAcceptedSsoTicketRepository(Provider<TenantId> tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public boolean containsAcceptedTicket(final String ssoTicketId) {
        return ticketsOfCurrentTenant().containsAcceptedTicket(ssoTicketId);
    }

    @Override
    public void storeAcceptedTicket(String ssoTicketId, Instant expirationDate) {
        ticketsOfCurrentTenant().storeAcceptedTicket(ssoTicketId, expirationDate);
        // If a sweep runs, it also sees the ticket just stored, so one that is already expired is
        // dropped at once.
        if (isCleanupDue()) {
            cleanup();
        }
    }

    @VisibleForTesting
    static void clear() {
        ACCEPTED_TICKETS.clear();
    }

    private static void cleanup() {
        // Each tenant's ticket set locks only itself while it is swept, so tenants are cleaned one
        // after another rather than under one global lock.
        latestCleanup = Instant.now();
        for (AcceptedSsoTickets ticketsOfTenant : ACCEPTED_TICKETS.values()) {
            ticketsOfTenant.cleanup();
        }
    }

    private AcceptedSsoTickets ticketsOfCurrentTenant() {
        return ticketsOfTenant(tenantId.get());
    }

    private static AcceptedSsoTickets ticketsOfTenant(TenantId tenantId) {
        // putIfAbsent followed by get yields the single set the map holds for the tenant even when
        // threads race; a new AcceptedSsoTickets is built on each call and discarded when one
        // already exists.
        ACCEPTED_TICKETS.putIfAbsent(tenantId, new AcceptedSsoTickets());
        return ACCEPTED_TICKETS.get(tenantId);
    }

    private static boolean isCleanupDue() {
        // Example: with the last cleanup at time t, a store at exactly t plus 10 seconds does not
        // sweep, while one at t plus 10.001 seconds does.
        return latestCleanup.plusSeconds(10).isBefore(Instant.now());
    }


    @VisibleForTesting
    static void setLastestCleanup(Instant instant) {
        latestCleanup = instant;
    }
}
