/*
 * Counts and deletes one tenant's remember-me token rows that have expired, either by age since
 * creation or, when an idle timeout is configured, by time since the last renewal. Each call
 * builds its conditions from the current time at that moment and gets a fresh jOOQ context through
 * the supplier. Any exception is rethrown as a FailureException with the original as its cause.
 * Deletion runs inside a transaction and removes at most batchSize rows per call, returning the
 * number removed, so a caller can repeat it until it returns zero.
 */
package com.taldezo.iam.servicecontainer.app.infrastructure.rememberme;

import com.taldezo.iam.base.api.domain.model.exception.FailureException;
import com.taldezo.iam.base.infrastructure.db.DbInstantConverter;
import com.taldezo.iam.base.misc.exception.Exceptions;
import com.taldezo.iam.base.misc.time.TimeProvider;
import com.taldezo.iam.core.infrastructure.db.JooqProvider;
import com.taldezo.iam.database.infrastructure.JooqConfig;
import com.taldezo.iam.database.infrastructure.JooqTransaction;
import com.taldezo.iam.database.infrastructure.TenantId;
import com.taldezo.iam.database.infrastructure.generated.schema.Tables;
import com.taldezo.iam.servicecontainer.app.domain.model.task.rememberme.RememberMeTokenCleanupRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.NonNull;

import org.jooq.Condition;
import org.jooq.DSLContext;

public class RememberMeTokenCleanupRepositoryImpl implements RememberMeTokenCleanupRepository {

    private final Supplier<DSLContext> jooqDslProvider;
    private final TenantId tenantId;
    private final TimeProvider timeProvider;
    private final Duration lifeTimeExpiry;
    private final Optional<Duration> idleTimeExpiry;

    public RememberMeTokenCleanupRepositoryImpl(@NonNull final JooqConfig jooqConfig,
            @NonNull final TimeProvider timeProvider,
            @NonNull final Duration lifeTimeExpiry,
            @NonNull final Optional<Duration> idleTimeExpiry) {
        // The lambda defers the provider lookup, so every db() call resolves a DSLContext anew
        // instead of holding one for the object's lifetime.
        jooqDslProvider = () -> JooqProvider.jooqProvider(jooqConfig).db();
        tenantId = jooqConfig.tenantId();

        this.timeProvider = timeProvider;
        this.lifeTimeExpiry = lifeTimeExpiry;
        this.idleTimeExpiry = idleTimeExpiry;
    }

    @Override
    public int deleteExpiredTokens(int batchSize) {
        // The delete runs on the transactional context handed to the lambda, so the limited delete
        // commits or rolls back as one unit.
        return Exceptions.wrapException(
                () -> JooqTransaction.jooqTransaction(db()).executeAndReturn(db -> deleteExpiredTokensInternal(db, batchSize)),
                e -> new FailureException(String.format("Error deleting expired Remember-Me tokens: %s", e.getMessage()), e));
    }

    @Override
    public int getExpiredTokensCount() {
        return Exceptions.wrapException(() -> fetchExpiredTokenCount(db()),
                e -> new FailureException(String.format("Error fetching expired Remember-Me token count: %s", e.getMessage()), e));
    }

    private int deleteExpiredTokensInternal(DSLContext db, int batchSize) {
        // Tenant and expiry conditions are combined with AND, so rows of other tenants are never
        // touched; limit caps the rows removed per call.
        return db.deleteFrom(Tables.REMEMBER_ME_TOKEN)
                .where(tokenIsExpired())
                .and(tenantMatches())
                .limit(batchSize)
                .execute();
    }

    private int fetchExpiredTokenCount(DSLContext db) {
        return db.fetchCount(Tables.REMEMBER_ME_TOKEN,
                tokenIsExpired().and(tenantMatches()));
    }

    private Condition tenantMatches() {
        return Tables.REMEMBER_ME_TOKEN.TENANT_ID.eq(tenantId.tenantId());
    }

    private Condition tokenIsExpired() {
        // With an idle timeout, a token is expired if either condition holds; without one, only
        // its creation age counts.
        return idleTimeExpiry.map(duration -> tokenLifetimeIsExpired().or(tokenIdleTimeIsExpired(duration)))
                .orElseGet(this::tokenLifetimeIsExpired);
    }

    private Condition tokenLifetimeIsExpired() {
        // getSeconds() drops any fraction of a second. Example: now 12:00:00 with a 30-day
        // lifetime gives a cutoff 30 days earlier; the comparison is strict, so a token created
        // exactly at the cutoff survives. The cutoff is compared as nanoseconds since the epoch,
        // the stored format.
        Instant expiredIfCreatedBefore = timeProvider.getCurrentInstant().minusSeconds(lifeTimeExpiry.getSeconds());
        return Tables.REMEMBER_ME_TOKEN.CREATED_AT.lessThan(DbInstantConverter.toNanoSecondsSinceEpoch(expiredIfCreatedBefore));
    }

    private Condition tokenIdleTimeIsExpired(Duration idleExpirationTime) {
        // Same rule as for the lifetime, but applied to RENEWED_AT with the idle duration.
        Instant expiredIfRenewedBefore = timeProvider.getCurrentInstant().minusSeconds(idleExpirationTime.getSeconds());
        return Tables.REMEMBER_ME_TOKEN.RENEWED_AT.lessThan(DbInstantConverter.toNanoSecondsSinceEpoch(expiredIfRenewedBefore));
    }

    private DSLContext db() {
        return jooqDslProvider.get();
    }
}
