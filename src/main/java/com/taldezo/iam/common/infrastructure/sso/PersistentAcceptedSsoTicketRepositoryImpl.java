/*
 * Keeps accepted SSO ticket IDs in the ACCEPTED_SSO_TICKETS table through jOOQ, scoped to the
 * tenant taken from the JooqConfig at construction. Expiry is written as nanoseconds since the
 * epoch via DbInstantConverter, and counting and deleting expired rows compare against the
 * TimeProvider's current instant converted the same way. Lookups and inserts filter on or stamp
 * the tenant ID, while the expired-ticket count and delete cover every tenant's rows. Together the
 * count and the batch delete allow expired rows to be purged in chunks of a chosen size.
 */
package com.taldezo.iam.common.infrastructure.sso;

import static com.taldezo.iam.database.infrastructure.generated.schema.Tables.ACCEPTED_SSO_TICKETS;

import com.taldezo.iam.base.api.domain.model.plugin.LogicForConfig;
import com.taldezo.iam.base.infrastructure.db.DbInstantConverter;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.common.application.configuration.sso.PersistentAcceptedSsoTicketRepositoryConfig;
import com.taldezo.iam.common.domain.service.sso.PersistentAcceptedSsoTicketRepository;
import com.taldezo.iam.core.infrastructure.db.JooqProvider;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.elog.api.ELogger;
import com.taldezo.iam.elog.api.ELoggerFactory;

import jakarta.inject.Inject;

import java.time.Instant;

import org.jooq.DSLContext;

@LogicForConfig(PersistentAcceptedSsoTicketRepositoryConfig.class)
public final class PersistentAcceptedSsoTicketRepositoryImpl implements PersistentAcceptedSsoTicketRepository {
    private static final ELogger LOG = ELoggerFactory.getLogger(PersistentAcceptedSsoTicketRepositoryImpl.class);

    private final DSLContext jooqDslProvider;
    /**
     * Fixed once per instance, so an instance serves only the tenant its JooqConfig named.
     */
    private final TenantId tenantId;
    private final TimeProvider timeProvider;

    @Inject
    public PersistentAcceptedSsoTicketRepositoryImpl(JooqConfig jooqConfig, TimeProvider timeProvider) {
        this.jooqDslProvider = JooqProvider.jooqProvider(jooqConfig).db();
        this.tenantId = jooqConfig.tenantId();
        this.timeProvider = timeProvider;
    }

    @Override
    public boolean containsAcceptedTicket(String ssoTicketId) {
        // fetchExists asks the database only whether a matching row exists, without loading it; an
        // ID stored under another tenant does not match, and an expired row still matches until it
        // is deleted.
        return jooqDslProvider.fetchExists(
                jooqDslProvider.selectFrom(ACCEPTED_SSO_TICKETS)
                        .where(ACCEPTED_SSO_TICKETS.TICKET_ID.eq(ssoTicketId)
                                .and(ACCEPTED_SSO_TICKETS.TENANT_ID.eq(tenantId.tenantId())))
        );
    }

    @Override
    public void storeAcceptedTicket(String ssoTicketId, Instant expirationDate) {
        // The expiry is converted to nanoseconds so it compares on the same scale as the cutoff
        // used when counting and deleting.
        jooqDslProvider.insertInto(ACCEPTED_SSO_TICKETS)
                .columns(ACCEPTED_SSO_TICKETS.TICKET_ID,
                        ACCEPTED_SSO_TICKETS.EXPIRES_AT,
                        ACCEPTED_SSO_TICKETS.TENANT_ID)
                .values(ssoTicketId,
                        DbInstantConverter.toNanoSecondsSinceEpoch(expirationDate),
                        tenantId.tenantId())
                .execute();
        LOG.debug("Stored accepted SSO ticket with ID: \"" + ssoTicketId +  "\"");
    }

    @Override
    public int countExpiredSsoTickets() {
        // Rows whose expiry equals the current instant count as expired, matching the delete
        // condition below.
        return jooqDslProvider.fetchCount(ACCEPTED_SSO_TICKETS,
                ACCEPTED_SSO_TICKETS.EXPIRES_AT.lessOrEqual(DbInstantConverter.toNanoSecondsSinceEpoch(timeProvider.getCurrentInstant()))
        );
    }

    @Override
    public int removeExpiredSsoTicketsBatch(int batchSize) {
        // The cutoff is read again from timeProvider, so it can be later than the one used by a
        // preceding count and may remove a few more rows.
        int numDeleted = jooqDslProvider.deleteFrom(ACCEPTED_SSO_TICKETS)
                .where(ACCEPTED_SSO_TICKETS.EXPIRES_AT.lessOrEqual(DbInstantConverter.toNanoSecondsSinceEpoch(timeProvider.getCurrentInstant())))
                .limit(batchSize)
                .execute();
        LOG.debug("Deleted " + numDeleted + " expired SSO tickets from the database.");
        // Equal to batchSize when the limit was reached, for example 500 deleted with a batch size
        // of 500, meaning more expired rows may remain.
        return numDeleted;
    }
}
